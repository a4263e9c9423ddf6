package com.talvazo.enterprise.appserver.common.util;

import java.util.jar.JarFile;

/**
 * The manifest identity of one jar on the class path: vendor id, title and
 * version, with the jar they were read from.
 */
public class JarInfo {
    private String groupId;
    private String artifactId;
    private String version;
    private JarFile jarFile;

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public JarFile getJarFile() {
        return jarFile;
    }

    public void setJarFile(JarFile jarFile) {
        this.jarFile = jarFile;
    }
}
