package com.talvazo.enterprise.webtier.webresources;

import com.talvazo.enterprise.appserver.common.util.FileUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.res.StringManager;
import org.apache.catalina.WebResourceSet;
import org.apache.catalina.webresources.JarResourceSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

/**
 * 目录下Jar包集合
 *
 */
public class DirJarsResourceSet extends EmptyResourceSet {
    /**
     * Collects one JarResourceSet per valid .jar file directly inside base; subdirectories are not
     * searched.
     */
    private static final Log log = LogFactory.getLog(DirJarsResourceSet.class);
    protected static final StringManager sm = StringManager.getManager(DirJarsResourceSet.class);

    // 属性
    private String base;
    private String webAppMount;
    private String internalPath;

    public DirJarsResourceSet() {
        setWebAppMount("/");
        setInternalPath("/");
    }

    // ------------------------------------------------------------- Properties

    /**
     * @return the absolute path to the resource directory.
     */
    public String getBase() {
        return base;
    }


    /**
     * Set the absolute path to the resource directory.
     *
     * @param base The new path to the resource directory
     */
    public void setBase(String base) {
        this.base = base;
    }


    /**
     * @return the web application root
     */
    public String getWebAppMount() {
        return webAppMount;
    }


    /**
     * Set the web application root for this resources.
     *
     * @param webAppMount The path within the web application at which this
     *                    resource set should be mounted
     */
    public void setWebAppMount(String webAppMount) {
        this.webAppMount = webAppMount;
    }


    public String getInternalPath() {
        return internalPath;
    }

    public void setInternalPath(String internalPath) {
        this.internalPath = internalPath;
    }

    /**
     * 获取jar包文件集合
     *
     * @return List<WebResourceSet>
     */
    public List<WebResourceSet> getDirJarsResource() {
        List<WebResourceSet> result = new ArrayList<>();
        File baseFile = new File(getBase());
        // A missing or non-directory base yields an empty list, logged only at error level.
        if (!FileUtils.safeIsDirectory(baseFile)) {
            if (log.isErrorEnabled()) {
                log.error(sm.getString("standardRoot.invalidPath", getBase()));
            }
            return result;
        }
        // listFiles returns null on an I/O error, which this loop does not guard against.
        File[] files = baseFile.listFiles();
        for (File file : files) {
            // Name check runs before isJar, so only .jar files are opened; a corrupt jar is logged
            // and skipped instead of failing the scan.
            if (file.isFile() && file.getName().endsWith(".jar") && isJar(file)) {
                JarResourceSet jarResourceSet = new JarResourceSet();
                jarResourceSet.setBase(file.getAbsolutePath());
                jarResourceSet.setWebAppMount(getWebAppMount());
                jarResourceSet.setInternalPath(getInternalPath());
                result.add(jarResourceSet);
            }
        }
        return result;
    }

    /**
     * 判断是否一个jar文件
     *
     * @param file jar文件
     * @return 判断结果
     */
    protected boolean isJar(File file) {
        // Opens with verification on and multi-release support for the running version; success
        // alone proves the file is a readable jar, and the file is closed immediately.
        try (JarFile jarFile = new JarFile(file, true, 1, Runtime.version())) {
            return true;
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error(e);
            }
            return false;
        }
    }

}
