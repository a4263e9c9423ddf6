/*
 * Walks each existing class path entry, descending into directories, and reads the manifest of
 * every .jar found to detect different jars that claim the same vendor id and title. check drives
 * traverseFile and getJarInfos, which fill two static maps: the last jar read for each
 * "vendorId-title" key, and the clashing file names for that key. If any clash is recorded, check
 * throws one Exception listing the names, grouped by key; any other failure during the scan ends
 * it silently.
 */
package com.talvazo.enterprise.appserver.common.util;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class EmbeddedClassPreventUtil {

    /**
     * Holds the most recently read jar for each key. Both maps are static and are not cleared
     * here, so a second check call starts with what earlier calls stored.
     */
    private static Map<String, JarInfo> jarInfos = new HashMap<String, JarInfo>();
    /**
     * Uses the same key as jarInfos; each set gathers the paths of every jar found under that key.
     */
    private static Map<String, HashSet<String>> conflictJars = new HashMap<String, HashSet<String>>();

    public static void check() throws Exception {
        StringBuilder conflictJarsInfo;

        try {
            String classpaths = System.getProperty("java.class.path");
            if ((classpaths == null) || (classpaths.isEmpty())) {
                return;
            }

            for (String path : classpaths.split(File.pathSeparator)) {
                File file = new File(path);
                if (!file.exists()) {
                    continue;
                }
                traverseFile(file);
            }

            if (conflictJars.size() == 0) {
                return;
            }

            conflictJarsInfo = new StringBuilder();
            conflictJarsInfo.append("The following jar files conflict, please confirm:")
                    .append(System.lineSeparator());

            // Each key's paths are written one per line, with a blank line after each group.
            Set<String> JarKeySet = conflictJars.keySet();
            for (String jarName : JarKeySet) {
                HashSet<String> jarTempList = conflictJars.get(jarName);
                for (String jarTemp : jarTempList) {
                    conflictJarsInfo.append(jarTemp).append(System.lineSeparator());
                }
                conflictJarsInfo.append(System.lineSeparator());
            }
        } catch (Exception exception) {
            //如果获取class path有异常，则忽略当期那异常
            return;
        }

        // Thrown outside the try so that the catch above, which swallows scan failures, cannot
        // swallow the report.
        if (conflictJarsInfo != null) {
            throw new Exception(conflictJarsInfo.toString());
        }
    }

    private static void traverseFile(File file) throws Exception {
        // Recursing means jars placed inside a class path directory are checked as well as those
        // listed directly.
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                traverseFile(f);
            }
        } else {
            if (!file.getName().endsWith(".jar")) {
                return;
            }
            getJarInfos(file);
        }
    }

    private static void getJarInfos(File file) throws Exception {
        try (JarFile jar = new JarFile(file)) {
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
            // Keeps the map's own key objects whose names match, so the lookups below use those
            // exact keys.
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

            //排除JDK自带的jar包
            if ((groupId != null && groupId.equals("com.sun"))
                    || (artifactId != null && artifactId.equals("Java Runtime Environment"))) {
                return;
            }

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

            // A jar lacking either the vendor id or the title is never keyed, so it is never
            // reported.
            if (groupId == null || artifactId == null) {
                return;
            }

            // For vendor id "org.example" and title "lib", the key is "org.example-lib".
            String key = groupId + "-" + artifactId;
            if (jarInfos.containsKey(key)) {
                //如果早先版本的jar已经保持的jar包集合中
                HashSet<String> conflictJar = conflictJars.get(key);
                if (conflictJar == null) {
                    conflictJar = new HashSet<>();
                }
                String existJarName = jarInfos.get(key).getJarFile().getName();
                // The same path reached twice is not a conflict; two different paths under one key
                // put both names in the set.
                if (!existJarName.equals(jar.getName())) {
                    conflictJar.add(jar.getName());
                    conflictJar.add(existJarName);
                    conflictJars.put(key, conflictJar);
                }
            }

            // The newest jar replaces the stored one, so a third jar on a key is compared with the
            // second; a.jar, b.jar and c.jar give {a.jar, b.jar, c.jar}.
            jarInfos.put(key, jarInfo);
        }
    }
}
