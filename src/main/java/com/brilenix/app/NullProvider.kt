/*
 * Provides a no-argument function object that returns null on every call.
 */
package com.brilenix.app

private class NullProvider : () -> Any? {

    override fun invoke(): Any? {
        return null
    }
}
