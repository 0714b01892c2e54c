package io.github.pelrovia.starling;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/// # The game folder
/// The tree of game files that [GameFolderProvider] shows. Document ids are
/// gamepaths: `starling` for the root and `starling/…` below it.
///
/// When the player has granted a folder, that folder is the root and all of it
/// is visible. Otherwise the app's own files folder is the root, and only the
/// player's files ([PLAYER_FILES] and [LOGS]) are visible at its top.
///
/// Every gamepath is checked in [file]: it has to be `starling` or
/// `starling/…`, no part can be empty, `.` or `..`, and no symbolic link can be
/// met on the way.
final class GameFolder {

    /// The root's document id, and the first part of every gamepath.
    static final String ROOT = "starling";

    /// How many names [create] tries before giving up.
    private static final int NAME_TRIES = 1000;

    /// What may be seen at the top of our own folder: the game's saves, packs
    /// and settings.
    private static final List<String> PLAYER_FILES = Arrays.asList("saves", "backups", "resourcepacks",
            "datapacks", "shaderpacks", "horizon-mods", "screenshots", "servers.dat", "horizon-mods.txt",
            "horizon-graphics.txt", "horizon-extras.txt", "horizon-controller.txt", "horizon-player.txt",
            "horizon.txt", "touch-layout.json", "options.txt");

    /// The log folders, visible as well.
    private static final List<String> LOGS = Arrays.asList("logs", "crash-reports");

    /// Created on the first listing of our own folder's root, whether or not
    /// anything went in yet.
    private static final String[] FOLDERS = { "saves", "resourcepacks", "shaderpacks", "horizon-mods" };

    private final File root;

    /// True when the root is the app's own folder: then only [PLAYER_FILES] and
    /// [LOGS] are visible at its top, and nothing new can be made there.
    private final boolean ownFiles;

    GameFolder(File root, boolean ownFiles) {
        this.root = root;
        this.ownFiles = ownFiles;
    }

    /// The folder on disk behind `starling`.
    File root() {
        return root;
    }

    /// The granted folder when there is one and it is a directory, unless only
    /// our own folder has an `options.txt`; our own folder otherwise.
    static GameFolder choose(File filesDir, String grantedPath) {
        if (grantedPath != null) {
            File granted = new File(grantedPath);
            // The granted folder is used unless our own folder has an `options.txt` and the
            // granted one does not. A directory with no `options.txt` is still accepted when
            // neither folder has one.
            boolean accepted = new File(granted, "options.txt").exists()
                    || !new File(filesDir, "options.txt").exists();
            if (granted.isDirectory() && accepted) return new GameFolder(granted, false);
        }
        return new GameFolder(filesDir, true);
    }

    /// Nothing that is empty, `.`, `..`, spells a path or carries a NUL, and at
    /// most 255 UTF-8 bytes, the file system's limit.
    private static boolean validName(String name) {
        return !name.isEmpty()
                && !".".equals(name)
                && !"..".equals(name)
                && name.indexOf('/') < 0
                && name.indexOf('\\') < 0
                && name.indexOf('\0') < 0
                && name.getBytes(StandardCharsets.UTF_8).length <= 255;
    }

    /// A gamepath's file, or [FileNotFoundException]. Each part is checked for a
    /// valid name, and each file on the way for being a symbolic link.
    File file(String path) throws FileNotFoundException {
        if (!ROOT.equals(path) && !path.startsWith(ROOT + "/")) {
            throw new FileNotFoundException("Not in the game folder: " + path);
        }
        File file = root;
        // The root is checked too, so a root that is itself a symbolic link refuses every
        // gamepath.
        refuseLink(file, path);
        if (ROOT.equals(path)) return file;

        // The -1 keeps trailing empty parts, so `starling/saves/` splits to ["saves", ""] and
        // `starling//x` to ["", "x"]. Both are then refused by [validName].
        String[] segments = path.substring((ROOT + "/").length()).split("/", -1);
        // Only the first part is matched against the visible names; anything beneath a visible
        // entry is visible.
        if (ownFiles && !PLAYER_FILES.contains(segments[0]) && !LOGS.contains(segments[0])) {
            throw new FileNotFoundException("Not in the game folder: " + path);
        }
        for (String segment : segments) {
            if (!validName(segment)) throw new FileNotFoundException("Not in the game folder: " + path);

            file = new File(file, segment);
            // Every step is tested, so a link anywhere on the way is refused, not only at the end.
            refuseLink(file, path);
        }
        return file;
    }

    private static void refuseLink(File file, String path) throws FileNotFoundException {
        // This does not follow links, and it is false for a missing file, so the targets of
        // [create] and [rename] pass.
        if (Files.isSymbolicLink(file.toPath())) {
            throw new FileNotFoundException("Not in the game folder: " + path);
        }
    }

    /// The gamepath of a file in the tree, or null when it is not here or not
    /// visible.
    String idOf(File file) {
        final String rootPath, filePath;
        try {
            // Canonical paths resolve links, so a file reached through one maps to where it really
            // lies. [file] then refuses it if the link lies within the tree.
            rootPath = root.getCanonicalPath();
            filePath = file.getCanonicalPath();
        } catch (IOException e) {
            return null;
        }

        // The separator keeps a sibling such as `/data/files2` from matching the root
        // `/data/files`.
        if (filePath.equals(rootPath) || filePath.startsWith(rootPath + File.separator)) {
            // With root `/data/files`, `/data/files/saves/w` gives `starling/saves/w`.
            final String path = ROOT + filePath.substring(rootPath.length()).replace(File.separatorChar, '/');
            try {
                file(path);
                return path;
            } catch (FileNotFoundException ignored) {}
        }
        return null;
    }

    static String parent(String path) {
        // Only for paths below the root: `starling/saves/w` gives `starling/saves`. `starling` has
        // no '/'.
        return path.substring(0, path.lastIndexOf('/'));
    }

    /// The gamepaths of the visible files and folders in `path`, or
    /// [FileNotFoundException] when it cannot be listed.
    List<String> children(String path) throws IOException {
        final File dir = file(path);

        if (ownFiles && ROOT.equals(path)) {
            // Made before listing so they appear at once. A failed mkdirs is ignored.
            for (String name : FOLDERS) new File(root, name).mkdirs();
        }

        final String[] names = dir.list();
        // list() gives null when `dir` is no directory or cannot be read.
        if (names == null) throw new FileNotFoundException(path);

        final List<String> children = new ArrayList<>();
        for (String name : names) {
            final String child = path + "/" + name;
            try {
                // [file] drops hidden top-level names and links, and the type test drops anything
                // that is neither a plain file nor a folder.
                final File childFile = file(child);
                if (childFile.isDirectory() || childFile.isFile()) children.add(child);
            } catch (FileNotFoundException ignored) {}
        }
        return children;
    }

    /// The root, and in our own folder everything at its top, cannot be renamed
    /// or deleted.
    boolean fixed(String path) {
        // One '/' means a top-level entry such as `starling/saves`. `&&` binds before `||`.
        return ROOT.equals(path) || ownFiles && path.indexOf('/') == path.lastIndexOf('/');
    }

    /// Whether new files can be made in `path`: everywhere but the root of our
    /// own folder.
    boolean takesNew(String path) {
        return !ownFiles || !ROOT.equals(path);
    }

    /// Puts a file or folder under `parent`, under a numbered name if `name` is
    /// taken. Returns the gamepath that holds it, or [IOException] if `name` is
    /// no name or no free one is found.
    String create(String parent, String name, boolean directory) throws IOException {
        final File dir = file(parent);
        if (!takesNew(parent) || !validName(name) || !dir.isDirectory()) {
            throw new IOException("Cannot make " + name + " in " + parent);
        }

        // `dot > 0` keeps a leading-dot name whole. `world.zip` tries `world (1).zip`, `a.tar.gz`
        // tries `a.tar (1).gz`, `.nomedia` tries `.nomedia (1)`.
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 0; i < NAME_TRIES; i++) {
            final String candidate = i == 0 ? name : base + " (" + i + ")" + ext;
            // Longer numbers only make longer names, so the search stops and reports no free name.
            if (!validName(candidate)) break; // the numbered name grew too long

            File file = new File(dir, candidate);
            // Both fail rather than overwrite when the name exists, so an existing file is never
            // replaced.
            final boolean made = directory ? file.mkdir() : file.createNewFile();
            if (made) return parent + "/" + candidate;
            // NOFOLLOW_LINKS counts a dangling link as a taken name.
            if (!Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                // it failed for another reason than the name being taken
                throw new IOException("Cannot make " + name + " in " + parent);
            }
        }
        throw new IOException("No free name for " + name + " in " + parent);
    }

    /// Moves `path`'s file to `name` in the same folder. Returns the gamepath
    /// that holds it.
    String rename(String path, String name) throws IOException {
        if (fixed(path) || !validName(name)) throw new IOException("Cannot rename " + path + " to " + name);

        final String renamed = parent(path) + "/" + name;
        // [file] checks the new name as well, and without REPLACE_EXISTING the move fails if
        // `renamed` exists.
        Files.move(file(path).toPath(), file(renamed).toPath());
        return renamed;
    }

    /// `path` gone, with everything beneath it.
    void delete(String path) throws IOException {
        if (fixed(path)) throw new IOException("Cannot delete " + path);

        // Links are not followed: a link inside is deleted itself through visitFile, never what it
        // points to.
        Files.walkFileTree(file(path).toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException error) throws IOException {
                // A folder whose listing failed is kept, and the walk stops with that error.
                if (error != null) throw error;
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /// Is `descendant` strictly inside `ancestor`, plainly by path.
    boolean isChild(String ancestor, String descendant) {
        try {
            file(ancestor);
            file(descendant);
        } catch (FileNotFoundException ignored) {
            return false;
        }
        // The '/' keeps `starling/save` from counting as a parent of `starling/saves`.
        return descendant.startsWith(ancestor + "/");
    }

    /// The gamepaths from `toplevel` (default: `starling`) down to `descendant`
    /// inclusive, one for each level.
    List<String> path(String toplevel, String descendant) throws FileNotFoundException {
        if (toplevel == null) toplevel = ROOT;

        file(descendant);
        if (!toplevel.equals(descendant) && !isChild(toplevel, descendant)) {
            throw new FileNotFoundException(descendant + " is not in " + toplevel);
        }

        List<String> path = new ArrayList<>();
        path.add(toplevel);
        // From `starling` to `starling/saves/w` this gives `starling`, `starling/saves`,
        // `starling/saves/w`. The search starts past the '/' that follows `toplevel`. A `toplevel`
        // equal to `descendant` gives one entry.
        int i = toplevel.length();
        while (i < descendant.length()) {
            i = descendant.indexOf('/', i + 1);
            if (i < 0) i = descendant.length();
            path.add(descendant.substring(0, i));
        }
        return path;
    }
}
