/*
 * Builds a Spring Boot–style archive whose BOOT-INF/lib holds small jars that carry only a
 * manifest. It then calls ClassPreventUtil.check reflectively through ArchiveLoader. That loader
 * defines this package's classes from their bytecode itself and answers a lookup of the empty
 * resource name with the archive's BOOT-INF/classes URL. Given that root, check is expected to
 * report nested jars whose manifests share vendor id and title. Given a null root, check must
 * return without throwing. Each ArchiveLoader defines its own copy of the classes.
 */
package com.talvazo.enterprise.springboot.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jar check over an application archive (nested jars as Spring Boot packs them), with the check's
 * classes loaded afresh from an archive-launched class loader.
 */
class ClassPreventUtilTest {

    @Test
    void jarsWithTheSameVendorIdAndTitleConflict(@TempDir Path dir) throws Exception {
        Path archive = dir.resolve("app.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(archive.toFile()))) {
            // a-1.0 and a-2.0 share vendor id org.example and title a, so they form the expected
            // conflict. b-1.0 has the same vendor id but another title. c-1.0 has title a but no
            // vendor id, and the test expects it not to be reported.
            nested(out, "a-1.0.jar", "org.example", "a");
            nested(out, "a-2.0.jar", "org.example", "a");
            nested(out, "b-1.0.jar", "org.example", "b");
            nested(out, "c-1.0.jar", null, "a");
        }
        // A nested jar: URL pointing into the archive's classes directory, handed out as the
        // loader's root resource.
        URL classes = new URL("jar:" + archive.toUri() + "!/BOOT-INF/classes!/");
        // invoke wraps whatever check throws in InvocationTargetException, so the message is read
        // from its cause.
        Exception conflict = assertThrows(InvocationTargetException.class, () -> new ArchiveLoader(classes)
                .loadClass(ClassPreventUtil.class.getName()).getMethod("check").invoke(null));
        String message = conflict.getCause().getMessage();
        assertTrue(message.startsWith("The following jar files conflict, please confirm:"), message);
        assertTrue(message.contains("a-1.0.jar") && message.contains("a-2.0.jar"), message);
        assertFalse(message.contains("b-1.0.jar") || message.contains("c-1.0.jar"), message);
    }

    @Test
    void classPathOfPlainJarsHasNothingToCheck() throws Exception {
        // With a null root URL the empty-name lookup yields null; the only expectation is that
        // check returns without throwing.
        new ArchiveLoader(null).loadClass(ClassPreventUtil.class.getName()).getMethod("check").invoke(null);
    }

    /**
     * Writes a jar holding only a manifest with the given title and, when not null, the vendor id,
     * as entry BOOT-INF/lib/name.
     */
    private static void nested(JarOutputStream out, String name, String vendorId, String title) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (vendorId != null) {
            manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VENDOR_ID, vendorId);
        }
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, title);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing writes out the manifest; the resulting bytes are a complete jar.
        new JarOutputStream(bytes, manifest).close();
        byte[] jar = bytes.toByteArray();
        ZipEntry entry = new ZipEntry("BOOT-INF/lib/" + name);
        // Nested jars are stored uncompressed, as Spring Boot lays them out, and ZipOutputStream
        // needs the size and CRC of a STORED entry before putNextEntry.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(jar.length);
        CRC32 crc = new CRC32();
        crc.update(jar);
        entry.setCrc(crc.getValue());
        out.putNextEntry(entry);
        out.write(jar);
        out.closeEntry();
    }

    /** Loads this package's classes itself and answers the root resource with the archive's classes. */
    private static final class ArchiveLoader extends ClassLoader {
        /**
         * URL returned for the empty resource name; null in the plain-classpath case.
         */
        private final URL classes;

        ArchiveLoader(URL classes) {
            // The test's own loader is the parent, and every class not defined here is delegated
            // to it.
            super(ClassPreventUtilTest.class.getClassLoader());
            this.classes = classes;
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Only classes of the util package are defined here, and names ending in "Test" are
            // excluded. ClassPreventUtilTest itself therefore comes from the parent, while
            // ClassPreventUtil is defined afresh.
            if (!name.startsWith(ClassPreventUtil.class.getPackageName() + ".") || name.endsWith("Test")) {
                return super.loadClass(name, resolve);
            }
            // findLoadedClass stops a second defineClass of the same name, which would throw
            // LinkageError.
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                // The bytecode is read through the parent's resources, so the bytes are the same
                // but the defining loader is this one.
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] code = in.readAllBytes();
                    loaded = defineClass(name, code, 0, code.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            return loaded;
        }

        @Override
        public URL getResource(String name) {
            // Only the empty name, the root lookup, is redirected; every other name follows the
            // normal lookup.
            return name.isEmpty() ? classes : super.getResource(name);
        }
    }
}
