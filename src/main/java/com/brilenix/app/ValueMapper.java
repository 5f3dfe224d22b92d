package com.brilenix.app;

import java.util.Arrays;

public final class ValueMapper implements e4.l_2 {
    public final int kind;

    public ValueMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object b(Object obj) {
        switch (this.kind) {
            case 0:
                f4.e_2.e((String) obj, "it");
                // Ignores the term and returns the same clause, one per search term.
                return "lower(_display_name) LIKE ?";
            case 1:
                // Formats a byte as two lowercase hex digits: 10 gives "0a", and -1 gives "ff"
                // because negative bytes format as unsigned.
                return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) obj}, 1));
            case 2:
                return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) obj}, 1));
            case 3:
                f4.e_2.e(obj, "it");
                i4.a_2 defaultRandom = i4.e_2.a;
                // The range is 65536 to 2147483647 inclusive: the upper bound 2147418112 - 1 +
                // 65536 equals Integer.MAX_VALUE, so the sum never overflows.
                return i4.e_2.a.a().nextInt(2147418112) + 65536;
            default:
                X3.a_2 element = (X3.a_2) obj;
                // Elements of any other type map to null.
                if (element instanceof o4.b_2) {
                    return (o4.b_2) element;
                }
                return null;
        }
    }
}
