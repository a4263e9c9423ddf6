/*
 * Scans the running Spring Boot archive for nested jars and reports jars whose manifests name the
 * same product. check() finds the outer jar file, then checkJar() recurses into every nested jar
 * and hands each one to getJarInfos(). getJarInfos() reads the manifest and records results in two
 * static maps shared across calls: jarInfos holds the last jar seen per product key, and
 * conflictJars holds clashing file names. If any clashes exist, check() throws an Exception
 * listing them; any failure while locating or reading the jar makes it return quietly.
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

import org.springframework.boot.loader.jar.JarFile;

/**
 * 主要用于检查当前运行的SpringBoot系统中，是否存在jar包版本冲突的情况.
 *
 */
public class ClassPreventUtil {

    private static Map<String, JarInfo> jarInfos = new HashMap<String, JarInfo>();
    private static Map<String, HashSet<String>> conflictJars = new HashMap<String, HashSet<String>>();

    public static void check() throws Exception {
        String conflictJarList = null;

        try {
            // The root resource path looks like "file:/app/demo.jar!/BOOT-INF/classes!/";
            // splitting at "!" keeps "file:/app/demo.jar".
            String parentJarPath = ClassPreventUtil.class.getClassLoader().getResource("")
                    .getPath().split("!")[0];

            // Only the file name is kept, so "file:/app/demo.jar" becomes "./demo.jar", which is
            // resolved against the working directory.
            if (parentJarPath.startsWith("file:/")) {
                String[] paths = parentJarPath.split("/");

                //截取最后的文件名
                parentJarPath = "./" + paths[paths.length - 1];
            }

            try (JarFile jar = new JarFile(new File(parentJarPath))) {
                //检查所有依赖包
                checkJar(jar);
            }

            // With no clashes recorded, check() returns without throwing.
            if (conflictJars.size() == 0) {
                return;
            }
            conflictJarList = "The following jar files conflict, please confirm:\n";
            Set<String> jarKeySet = conflictJars.keySet();
            for (String jarName : jarKeySet) {
                HashSet<String> jarTempList = conflictJars.get(jarName);
                for (String jarTemp : jarTempList) {
                    conflictJarList = conflictJarList + jarTemp + "\n";
                }
                // A blank line separates each product's group of clashing jar names.
                conflictJarList = conflictJarList + "\n";
            }
        } catch (Exception exception) {
            //如果获取jar文件有异常，则忽略当期那异常
            return;
        }

        if (conflictJarList != null) {
            throw new Exception(conflictJarList);
        }
    }

    /**
     * 检查该包下的所有依赖包中是否存在同一产品的不同版本包.
     * 例如 org.springframework:version 0.0.1 与 org.springframework:version 0.0.2
     */
    public static void checkJar(JarFile jar) throws Exception {
        // Opened nested jars are collected here so the finally block can close them even if
        // recursion or manifest reading throws.
        List<JarFile> depJars = new ArrayList<JarFile>();
        try {
            Enumeration<JarEntry> innerFiles = jar.entries();
            while (innerFiles.hasMoreElements()) {
                JarEntry jarEntryTemp = innerFiles.nextElement();
                if (jarEntryTemp.getName().endsWith(".jar")) {
                    depJars.add(jar.getNestedJarFile(jarEntryTemp));
                }
            }
            // Recursion runs before this level's own jars are registered, so deeper jars enter
            // jarInfos first. The jar passed in is never registered itself; only its nested jars
            // are.
            for (JarFile jarFileTemp : depJars) {
                checkJar(jarFileTemp);
            }
            for (JarFile depjar : depJars) {
                getJarInfos(depjar);
            }
        } finally {
            for (JarFile depjar : depJars) {
                depjar.close();
            }
        }
    }

    /**
     * 读取jar包中的配置信息并存入.
     *
     * @param jar jar包
     * @throws Exception jar包中的描述信息获取失败
     */
    private static void getJarInfos(JarFile jar) throws Exception {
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
        // Attribute keys are compared by exact string form; a missing attribute leaves its key
        // null.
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

        // Jars without both a vendor id and a title are ignored. The version is stored but never
        // compared.
        if (groupId == null || artifactId == null) {
            return;
        }
        // For example, vendor id "org.example" and title "lib" give the key "org.example-lib".
        String key = groupId + "-" + artifactId;
        if (jarInfos.containsKey(key)) {
            //如果早先版本的jar已经保持的jar包集合中
            HashSet<String> conflictJar = conflictJars.get(key);
            if (conflictJar == null) {
                conflictJar = new HashSet<String>();
            }
            String existJarName = jarInfos.get(key).getJarFile().getName();
            // A clash is two different file names under one key, such as lib-1.0.jar and
            // lib-2.0.jar. Seeing the same file name again is not a clash.
            if (!existJarName.equals(jar.getName())) {
                conflictJar.add(jar.getName());
                conflictJar.add(existJarName);
                conflictJars.put(key, conflictJar);
            }
        }
        // The newest jar replaces the stored one, so later jars are compared against the last one
        // seen for that key.
        jarInfos.put(key, jarInfo);
    }
}
