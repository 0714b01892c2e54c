// Stand-in for the game server's SharedConstants: the version that the server reports.
package net.minecraft;

public final class SharedConstants {
    /** The stand-in's own data version. */
    private static final int DATA_VERSION = 1;
    private static WorldVersion current;

    public record DataVersion(int version) {}

    public record WorldVersion(DataVersion dataVersion) {}

    public static void tryDetectVersion() {
        if (current == null) current = new WorldVersion(new DataVersion(DATA_VERSION));
    }

    public static WorldVersion getCurrentVersion() {
        if (current == null) throw new IllegalStateException("Version not detected yet");
        return current;
    }
}
