/*
 * Maps a value to a result chosen by kind: a fixed SQL selection, hex formatting of a byte, a
 * random integer, or a coroutine context filter.
 */
package com.brilenix.app;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.ThreadContextElement;

import kotlin.random.Random;

import kotlin.jvm.functions.Function1;

public final class ValueMapper implements Function1 {
    public final int kind;

    public ValueMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                // The input is ignored; the ? placeholder takes its argument when the query is
                // bound.
                return "lower(_display_name) LIKE ?";
            case 1:
                // A byte becomes two lowercase hex digits, with negative bytes read as unsigned:
                // 10 gives 0a and -1 gives ff.
                return String.format("%02x", (Byte) value);
            case 2:
                return String.format("%02x", (Byte) value);
            case 3:
                // nextInt(2147418112) yields 0 through 2147418111, so the result runs from 65536
                // to Integer.MAX_VALUE.
                return Random.Default.nextInt(2147418112) + 65536;
            default:
                CoroutineContext.Element element = (CoroutineContext.Element) value;
                // Elements of any other type map to null.
                if (element instanceof ThreadContextElement) {
                    return (ThreadContextElement) element;
                }
                return null;
        }
    }
}
