package io.github.pelrovia.starling;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Which build with native mods the game starts with, if any.

    A build is used only while "current" names it, it was made for the given token, and it was
    staged against this install. Each start that uses it is counted, and started() clears the
    count; a build that reaches the count limit, or fails to load, is set aside with a notice. */
final class NativeMods {
    /** The library file inside a build's folder. */
    static final String LIBRARY = "libhorizon_android.so";

    /** The file in a build's folder naming the install it was staged against. */
    private static final String APK = "apk";

    /** Starts a build gets without coming up before it is set aside. */
    private static final int TRIES = 2;

    /** An https address with a host name and optional port, case-insensitive. */
    private static final java.util.regex.Pattern BUILD_SERVER_ADDRESS =
        java.util.regex.Pattern.compile("https://[a-z0-9]([a-z0-9.-]{0,251}[a-z0-9])?(:[0-9]{1,5})?/?",
            java.util.regex.Pattern.CASE_INSENSITIVE);

    private NativeMods() {}

    private static java.io.File dir(Context context) {
        return new java.io.File(context.getFilesDir(), "native");
    }

    /** The chosen build's library, or null to start without one. */
    static java.io.File chosen(Context context, String token) {
        java.io.File dir = dir(context);
        String id = read(new java.io.File(dir, "current"));
        // The id must name a direct, non-hidden child of the native folder, so ".." or "a/b" can
        // never select a build.
        if (id == null || id.isEmpty() || id.contains("/") || id.startsWith(".")) return null;

        java.io.File build = new java.io.File(dir, id);
        java.io.File library = new java.io.File(build, LIBRARY);
        if (!library.isFile()) return null;
        // A null token never matches. The stored token is trimmed when read.
        if (token == null || !token.equals(read(new java.io.File(build, "for")))) return null;

        /* The build must have been staged against this install's last update. */
        String stamp = stamp(context);
        if (stamp == null || !stamp.equals(read(new java.io.File(build, APK)))) return null;

        java.io.File starts = new java.io.File(dir, "starts");
        int tried = 0;
        // A missing or unreadable count reads as "null", which fails to parse and leaves 0.
        try { tried = Integer.parseInt(String.valueOf(read(starts))); }
        catch (NumberFormatException none) { /* first start */ }
        // With TRIES at 2, start 1 writes 1 and start 2 writes 2. If neither reached started(),
        // start 3 sees 2 and sets the build aside.
        if (tried >= TRIES) {
            setAside(dir, "The build with native mods closed twice before it showed, so Starling started without it.");
            return null;
        }
        // The count is written before the library loads, so a start that dies while loading still
        // counts.
        write(starts, Integer.toString(tried + 1));
        return library;
    }

    /** Identifies this install by its last-update time. Null when the package cannot be
        looked up. */
    static String stamp(Context context) {
        try {
            return Long.toString(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).lastUpdateTime);
        } catch (PackageManager.NameNotFoundException unexpected) {
            return null;
        }
    }

    /** Clears the start count once a start has come up. */
    static void started(Context context) {
        new java.io.File(dir(context), "starts").delete();
    }

    /** The permissions a staged build's mods ask for, read from build.json beside the library:
        permission → the ids of the mods that want it. Empty when the record is missing or
        unreadable. */
    static java.util.Map<String, java.util.List<String>> permissions(java.io.File staged) {
        java.util.Map<String, java.util.List<String>> wanted = new java.util.LinkedHashMap<>();
        // staged is the library file, so build.json is read from the same folder.
        String record = read(new java.io.File(staged.getParentFile(), "build.json"));
        if (record == null) return wanted;
        try {
            org.json.JSONArray mods = new org.json.JSONObject(record).optJSONArray("mods");
            for (int i = 0; mods != null && i < mods.length(); i++) {
                org.json.JSONObject mod = mods.optJSONObject(i);
                org.json.JSONArray permissions = mod == null ? null : mod.optJSONArray("permissions");
                for (int j = 0; permissions != null && j < permissions.length(); j++) {
                    String permission = permissions.optString(j);
                    // Permissions keep the order they are first seen in. A mod that lists the same
                    // permission twice appears twice in its list.
                    if (!wanted.containsKey(permission)) wanted.put(permission, new java.util.ArrayList<>());
                    // A mod without an id is recorded as an empty string.
                    wanted.get(permission).add(mod.optString("id"));
                }
            }
        } catch (org.json.JSONException malformed) {
            /* Treated as whatever was read before the error. */
        }
        return wanted;
    }

    /** Whether she turned the staged build's permission ask away. */
    static boolean permissionsDeclined(java.io.File staged) {
        // Only whether the file exists matters; its content is empty.
        return new java.io.File(staged.getParentFile(), "permissions-declined").exists();
    }

    /** Remembers that she turned the staged build's permission ask away. */
    static void declinePermissions(java.io.File staged) {
        write(new java.io.File(staged.getParentFile(), "permissions-declined"), "");
    }

    /** The build could not be loaded: it is set aside, with a notice saying why. */
    static void failed(Context context, String why) {
        setAside(dir(context), "The build with native mods could not be loaded (" + why + "), so Starling started without it.");
    }

    /** Whether the trimmed text is a well-formed https build server address. */
    static boolean isBuildServer(String token) {
        // The text is trimmed before matching, so surrounding spaces are accepted. Any path after
        // the host and port fails the match.
        return BUILD_SERVER_ADDRESS.matcher(token.trim()).matches();
    }

    /** Saves the build server address, or forgets it when null. */
    static void chooseBuildServer(Context context, String address) {
        java.io.File saved = new java.io.File(dir(context), "build-server");
        // The address is stored trimmed, the same text isBuildServer matched.
        if (address == null) saved.delete(); else write(saved, address.trim());
    }

    private static void setAside(java.io.File dir, String why) {
        // Removing "current" is what makes chosen() return null from then on. The notice stays
        // behind with the reason.
        new java.io.File(dir, "current").delete();
        new java.io.File(dir, "starts").delete();
        write(new java.io.File(dir, "notice"), why);
    }

    private static String read(java.io.File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8).trim();
        } catch (IOException unreadable) {
            return null;
        }
    }

    private static void write(java.io.File file, String value) {
        try {
            // This creates the native folder on the first write.
            file.getParentFile().mkdirs();
            java.nio.file.Files.write(file.toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException unwritable) {
            /* Nothing is recorded; the next launch decides again. */
        }
    }
}
