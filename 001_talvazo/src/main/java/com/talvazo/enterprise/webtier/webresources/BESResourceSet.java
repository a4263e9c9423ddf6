/*
 * Turns one deployment directory into a list of Catalina resource sets: a DirResourceSet over the
 * directory itself, then one set for each qualifying child entry. Which children qualify depends
 * on a system property read once at class load. When it is true, each subdirectory becomes another
 * DirResourceSet and plain files are skipped. Otherwise each regular file with a listed extension
 * becomes a WarResourceSet and subdirectories are skipped. Every created set copies this object's
 * mount point, internal path and read-only flag as they stand when getWarResourceSets runs, so the
 * setters must be called before it.
 */
package com.talvazo.enterprise.webtier.webresources;

import com.talvazo.enterprise.appserver.common.util.FileUtils;
import com.talvazo.enterprise.appserver.common.util.StringUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.res.StringManager;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.WebResourceSet;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.WarResourceSet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BESResourceSet extends EmptyResourceSet {
    private static final Log log = LogFactory.getLog(BESResourceSet.class);
    protected static final StringManager sm = StringManager.getManager(BESResourceSet.class);

    /**
     * Boolean.getBoolean is true only when the property holds "true", ignoring case; as a static
     * final it is fixed for the life of the class, so setting the property later has no effect.
     */
    private static final boolean SUPPORT_OPENAS = Boolean.getBoolean("com.talvazo.enterprise.web.compatibleOpenas");
    // 属性
    private String base;
    private String webAppMount;
    private String extension;
    private String internalPath;
    private boolean readOnly;

    /**
     * Both constructors apply the same defaults: archives ending in .war or .car, mounted at the
     * web application root with internal path "/", and read-only.
     */
    public BESResourceSet() {
        setExtension(".war,.car");
        setWebAppMount("/");
        setInternalPath("/");
        setReadOnly(true);
    }

    /**
     * Passes the root to the parent; otherwise identical to the no-argument constructor.
     */
    public BESResourceSet(WebResourceRoot root) {
        super(root);
        setExtension(".war,.car");
        setWebAppMount("/");
        setInternalPath("/");
        setReadOnly(true);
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

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getInternalPath() {
        return internalPath;
    }

    public void setInternalPath(String internalPath) {
        this.internalPath = internalPath;
    }

    public boolean getReadOnly() {
        return readOnly;
    }

    /**
     * Stores the flag in this class's own field, which getReadOnly returns and every set created
     * below copies.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * 获取文件集合
     *
     * @return List<WebResourceSet> 结果
     */
    public List<WebResourceSet> getWarResourceSets() {
        List<WebResourceSet> result = new ArrayList<>();
        File baseFile = new File(getBase());
        // When base is not a directory the error is logged and an empty list is returned, so the
        // caller gets not even the DirResourceSet for base itself.
        if (!FileUtils.safeIsDirectory(baseFile)) {
            log.error(sm.getString("standardRoot.invalidPath", getBase()));
            return result;
        }
        // 解压模式
        DirResourceSet dirResourceSet = new DirResourceSet();
        dirResourceSet.setBase(baseFile.getAbsolutePath());
        dirResourceSet.setWebAppMount(getWebAppMount());
        dirResourceSet.setInternalPath(getInternalPath());
        dirResourceSet.setReadOnly(getReadOnly());
        // Added first, so the set over base comes before every set found among its children.
        result.add(dirResourceSet);
        result.addAll(getResourceSetsInternal(baseFile));
        return result;
    }

    private List<WebResourceSet> getResourceSetsInternal(File baseFile) {
        List<WebResourceSet> result = new ArrayList<>();
        if (!FileUtils.safeIsDirectory(baseFile)) {
            log.error(sm.getString("standardRoot.invalidPath", getBase()));
            return result;
        }

        // Children are visited in the order listFiles returns them, which is not specified, so the
        // order of the added sets can vary between runs.
        File[] files = baseFile.listFiles();
        for (File f : files) {
            // 兼容模式下子目录作为资源集，否则只取指定后缀的文件
            if (SUPPORT_OPENAS && f.isDirectory()) {
                DirResourceSet dirResourceSet = new DirResourceSet();
                dirResourceSet.setBase(f.getAbsolutePath());
                dirResourceSet.setWebAppMount(getWebAppMount());
                dirResourceSet.setInternalPath(getInternalPath());
                dirResourceSet.setReadOnly(getReadOnly());
                result.add(dirResourceSet);
            } else if (!SUPPORT_OPENAS && f.isFile()) {
                boolean ok = false; // 是否支持的后缀
                // The extension string is parsed with a comma separator for every file, and a name
                // matches if it ends with any piece, case-sensitively. Example: with ".war,.car",
                // "shop.car" matches, while "shop.jar" and "SHOP.WAR" do not.
                Set<String> extensions = StringUtils.parseStringSet(this.extension, ",");
                for (String extension : extensions) {
                    if (f.getName().endsWith(extension)) {
                        ok = true;
                        break;
                    }
                }
                if (ok) {
                    // Each matching archive becomes its own WarResourceSet, mounted at the same
                    // webAppMount as the directory set.
                    WarResourceSet warResourceSet = new WarResourceSet();
                    warResourceSet.setBase(f.getAbsolutePath());
                    warResourceSet.setWebAppMount(getWebAppMount());
                    warResourceSet.setInternalPath(getInternalPath());
                    warResourceSet.setReadOnly(getReadOnly());
                    result.add(warResourceSet);
                }

            }
        }

        return result;
    }

}
