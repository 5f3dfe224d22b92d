/*
 * Groups empty nested classes by resource kind, from layouts to XML. None of the classes declares
 * any members.
 */
package com.brilenix.app;

public final class ResourceIds {

    public static final class layout {
    }

    public static final class drawable {
    }

    public static final class id {
    }

    public static final class mipmap {
    }

    public static final class color {
    }

    public static final class raw {
    }

    public static final class string {
    }

    public static final class style {
    }

    public static final class xml {
    }

}
