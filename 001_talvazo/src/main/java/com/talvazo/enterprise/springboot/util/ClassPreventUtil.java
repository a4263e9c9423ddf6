/*
 * Finds nested dependency archives inside the running application's outer archive, reads each
 * one's manifest, and throws an exception naming archives that share the same
 * Implementation-Vendor-Id and Implementation-Title. check locates and opens the outer archive.
 * checkJar walks nested archives depth first and passes each to getJarInfos. getJarInfos records
 * archives in the static jarInfos map and collects clashing names in conflictJars. Both maps are
 * static and never cleared, so repeated check calls keep earlier results.
 */
package com.talvazo.enterprise.springboot.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.Manifest;

public class ClassPreventUtil {
    /**
     * Keyed by "vendorId-title". Each key holds the most recently seen archive, because later
     * archives overwrite earlier ones.
     */
    private static Map<String, JarInfo> jarInfos = new HashMap<>();
    /**
     * Uses the same keys as jarInfos; each set holds the names of every archive that clashed under
     * that key, and the set keeps names unique.
     */
    private static Map<String, HashSet<String>> conflictJars = new HashMap<>();

    public static void check() throws Exception {
        // The text before the first "!" in the resource URL is the outer archive; its path follows
        // the scheme, so the archive is found whatever the working directory. A class path of plain
        // jars has no root resource and no application archive to check.
        java.net.URL root = ClassPreventUtil.class.getClassLoader().getResource("");
        if (root == null) {
            return;
        }
        // For example, the path "file:/app/demo.jar!/BOOT-INF/classes!/" keeps only
        // "file:/app/demo.jar".
        String parentJarPath = root.getPath().split("!")[0];
        if (parentJarPath.startsWith("file:/")) {
            String[] paths = parentJarPath.split("/");
            // Only the scheme is removed and the leading slash stays, so "file:/app/demo.jar"
            // becomes "/app/demo.jar".
            parentJarPath = parentJarPath.substring("file:".length());
        } else if (parentJarPath.startsWith("nested:/")) {
            String[] paths = parentJarPath.split("/");
            parentJarPath = parentJarPath.substring("nested:".length());
        }
        // This is the reflective wrapper in this package; closing it in finally runs even when
        // checkJar throws.
        JarFile jar = new JarFile(new File(parentJarPath));
        try {
            checkJar(jar);
        } finally {
            jar.close();
        }
        // When there are no clashes the method returns normally; otherwise the exception below is
        // how callers learn of them.
        if (conflictJars.isEmpty()) {
            return;
        }
        Set<String> JarskeySet = conflictJars.keySet();
        StringBuilder conflictMessage = new StringBuilder();
        conflictMessage.append("The following jar files conflict, please confirm:");
        conflictMessage.append(System.lineSeparator());
        for (String jarName : JarskeySet) {
            HashSet<String> jarTempList = conflictJars.get(jarName);
            if (jarTempList != null) {
                // Each clashing group is written one name per line, with a blank line after the
                // group.
                for (String jarTemp : jarTempList) {
                    conflictMessage.append(jarTemp).append(System.lineSeparator());
                }
                conflictMessage.append(System.lineSeparator());
            }
        }
        throw new Exception(conflictMessage.toString());
    }

    /**
     * Only the archives nested in jar are read for manifests, never jar itself. Their own nested
     * archives are checked first, so the deepest levels are recorded before shallower ones.
     */
    public static void checkJar(JarFile jar) {
        Enumeration<JarEntry> innerFiles = jar.entries();
        // entries returns null when the wrapped loader object could not be created or the
        // reflective call failed, so such an archive is skipped.
        if (innerFiles != null) {
            List<JarFile> depJars = new ArrayList<>();
            while (innerFiles.hasMoreElements()) {
                JarEntry jarEntryTemp = innerFiles.nextElement();
                if (jarEntryTemp.getName().endsWith(".jar")) {
                    JarFile nestedJarFile = jar.getNestedJarFile(jarEntryTemp);
                    // A null result means neither loader strategy could open the entry, and that
                    // entry is ignored.
                    if (null != nestedJarFile) {
                        depJars.add(nestedJarFile);
                    }
                }
            }
            // All nested archives at this level stay open until every recursive check and manifest
            // read is done, then the finally block closes them.
            try {
                for (JarFile jarFileTemp : depJars) {
                    checkJar(jarFileTemp);
                }
                for (JarFile depJar : depJars) {
                    getJarInfos(depJar);
                }
            } finally {
                for (JarFile depJar : depJars) {
                    depJar.close();
                }
            }
        }
    }

    /**
     * Archives without a manifest, or without a vendor id or title, are never put in jarInfos and
     * so can never be reported as conflicting.
     */
    private static void getJarInfos(JarFile jar) {
        JarInfo jarInfo = new JarInfo();
        Manifest manifest = jar.getManifest();
        if (manifest == null) {
            return;
        }
        Attributes attributes = jar.getManifest().getMainAttributes();
        Set<Object> set = attributes.keySet();
        Object groupIdKey = null;
        Object artifactIdKey = null;
        Object versionKey = null;
        // Manifest keys are attribute-name objects, so they are matched through their string form.
        for (Object o : set) {
            if ("Implementation-Vendor-Id".equals(o.toString())) {
                groupIdKey = o;
            }
            if ("Implementation-Title".equals(o.toString())) {
                artifactIdKey = o;
            }
            if ("Implementation-Version".equals(o.toString())) {
                versionKey = o;
            }
        }
        Object groupId = attributes.get(groupIdKey);
        Object artifactId = attributes.get(artifactIdKey);
        Object version = attributes.get(versionKey);
        if (groupId != null) {
            jarInfo.setGroupId(groupId.toString());
        }
        if (artifactId != null) {
            jarInfo.setArtifactId(artifactId.toString());
        }
        if (version != null) {
            jarInfo.setVersion(version.toString());
        }
        jarInfo.setJarFile(jar);
        if (groupId != null && artifactId != null) {
            // For example, vendor id "org.example" and title "core" give the key
            // "org.example-core"; the version plays no part in the key.
            String key = groupId + "-" + artifactId;
            if (jarInfos.containsKey(key)) {
                HashSet<String> conflictJar = conflictJars.get(key);
                if (conflictJar == null) {
                    conflictJar = new HashSet<>();
                }
                String existJarName = jarInfos.get(key).getJarFile().getName();
                // An archive whose name equals the stored one is not a clash; only different names
                // under the same key are recorded.
                if (!(existJarName.equals(jar.getName()))) {
                    conflictJar.add(jar.getName());
                    conflictJar.add(existJarName);
                    conflictJars.put(key, conflictJar);
                }
            }
            // Stored after the comparison, so with A, B and C sharing a key, B is compared with A
            // and C with B, and the set ends up holding all three names.
            jarInfos.put(key, jarInfo);
        }
    }
}
