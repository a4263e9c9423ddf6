/*
 * Moves, deletes and unpacks files on disk, and the methods share no state. A failed move or check
 * becomes false, deletion reports whether the file is gone, and unpacking throws IOException.
 */
package com.talvazo.enterprise.appserver.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

    /**
     * Moves from to to, replacing an existing to; false when that fails.
     */
    public static boolean renameFile(File from, File to) {
        try {
            // With REPLACE_EXISTING a plain file at to is overwritten, but a non-empty directory
            // there still makes the move fail and the method return false.
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Whether f is a directory, false when it cannot be checked.
     */
    public static boolean safeIsDirectory(File f) {
        try {
            return f != null && f.isDirectory();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Deletes f and, for a directory, everything below it. True when f is gone.
     */
    public static boolean whack(File f) {
        // A symlinked directory is not descended into, so only the link itself is removed. An
        // unreadable directory lists null, and its children are skipped.
        File[] children = f.isDirectory() && !Files.isSymbolicLink(f.toPath()) ? f.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                whack(child);
            }
        }
        // If the delete call fails but the file is already missing, the method still returns true.
        return f.delete() || !f.exists();
    }

    public static boolean deleteDir(File dir) {
        return whack(dir);
    }

    /**
     * Extracts the zip (jar, war) archive into the directory outputPath.
     */
    public static void decompress(File archive, String outputPath) throws IOException {
        Path target = new File(outputPath).getCanonicalFile().toPath();
        try (ZipFile zip = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Normalizing folds ".." segments, so an entry like "../x" resolves outside target
                // and fails the startsWith check. That aborts the whole extraction, and files
                // written before it stay on disk.
                Path out = target.resolve(entry.getName()).normalize();
                if (!out.startsWith(target)) {
                    throw new IOException("Entry " + entry.getName() + " lies outside " + outputPath);
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parent directories are created here because an archive may list a file
                    // before its directory entry.
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
