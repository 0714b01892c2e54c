// Stand-in for the serialization library's OptionalDynamic: a map entry that may be missing.
package com.mojang.serialization;

public final class OptionalDynamic<T> {
    private final Dynamic<T> found;

    OptionalDynamic(Dynamic<T> found) {
        this.found = found;
    }

    /** The entry's text, or fallback when it is missing or no string. */
    public String asString(String fallback) {
        return found != null && found.ops().read(found.getValue()) instanceof String text ? text : fallback;
    }
}
