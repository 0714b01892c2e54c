// Stand-in for the data-fixer library's DataFixUtils: schema keys pack a version with its subversion.
package com.mojang.datafixers;

public final class DataFixUtils {
    private DataFixUtils() {}

    public static int makeKey(int version) {
        return makeKey(version, 0);
    }

    public static int makeKey(int version, int subVersion) {
        return version * 10 + subVersion;
    }
}
