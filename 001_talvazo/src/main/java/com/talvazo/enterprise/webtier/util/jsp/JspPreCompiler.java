/*
 * Precompiles a web application's JSPs with the webapp's class loader installed as the thread's
 * context class loader. compile() asks getUriroot for the source root, unpacking a .jar or .war
 * docBase into a temp directory first. It asks getOutputDir for the target, trying the jsp
 * servlet's scratchdir init parameter, then the servlet context temp dir, then the context work
 * path. It configures the compiler from the deployment parameters and records every failure on the
 * DeploymentContext instead of throwing. The finally block deletes the unpacked temp directory and
 * restores the original class loader, so bind must precede the try and unbind must run on every
 * exit path.
 */
package com.talvazo.enterprise.webtier.util.jsp;

import com.talvazo.enterprise.appserver.common.util.FileUtils;
import com.talvazo.enterprise.deployment.DeploymentContext;
import com.talvazo.enterprise.deployment.DeploymentParameters;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.res.StringManager;
import org.apache.catalina.Wrapper;
import com.talvazo.enterprise.webtier.core.DefaultContext;
import com.talvazo.enterprise.webtier.core.DefaultHost;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class JspPreCompiler {

    protected static final StringManager sm =
            StringManager.getManager(JspPreCompiler.class);

    private static final String JSP_OUTPUT_PACKAGE = "org.apache.jsp";

    private static final String JSP_SERVLET_NAME = "jsp";

    private static final String JSP_SCRATCHDIR_INITPARAM_NAME = "scratchdir";

    private static final Log log = LogFactory.getLog(JspPreCompiler.class);

    /**
     * Supplies the docBase, class loader, host, jsp servlet and work path; deployContext supplies
     * validation flags and collects the exceptions.
     */
    private DefaultContext standardContext;

    private DeploymentContext deployContext;

    public JspPreCompiler(final DefaultContext standardContext,
                          final DeploymentContext deployContext) {
        this.standardContext = standardContext;
        this.deployContext = deployContext;
    }

    public void compile() {
        // Created and bound outside the try, so a null webapp loader makes bind throw
        // IllegalArgumentException straight out of compile, with nothing to unbind.
        final ThreadContextClassLoaderBinder binder = new ThreadContextClassLoaderBinder();
        // change current threads class loader to ClassLoader of given context
        final ClassLoader webappClassLoader = standardContext
                .getLoader()
                .getClassLoader();
        binder.bind(webappClassLoader);
        // Starts as "" rather than null so the finally block skips temp cleanup when a failure
        // happens before getUriroot returns.
        String uriroot = "";
        try {
            final BESASJspC jspc = new BESASJspC();
            jspc.setDefaultContext(standardContext);
            uriroot = getUriroot(standardContext);
            // Null means the docBase does not exist or could not be resolved; the finally block
            // still runs and unbinds the loader.
            if (uriroot == null) {
                return;
            }

            final String outputDir = getOutputDir(standardContext);
            if (outputDir == null) {
                return;
            }

            final DeploymentParameters deployParams = deployContext
                    .getDeploymentParameters();
            jspc.setUriroot(uriroot);
            jspc.setOutputDir(outputDir);
            jspc.setPackage(JSP_OUTPUT_PACKAGE);
            jspc.setVerbose(1);
            jspc.setCompile(true);
            jspc.setValidateTld(deployParams.isValidateTld());
            jspc.setValidateXml(deployParams.isValidateXml());

            jspc.execute();

            // 获取编译异常信息
            final List<Throwable> compileFailedThrowables = jspc.getCompileFailedThrowables();
            if (!compileFailedThrowables.isEmpty()) {
                for (Throwable t : compileFailedThrowables) {
                    deployContext.addException(t);
                }
            }

        } catch (final Throwable e) {
            // Any Throwable, including the RuntimeException from getCanonicalPath or a
            // ClassCastException on the host, is logged and recorded, not propagated.
            log.warn(sm.getString("jspPreCompiler.compileFailed"), e);
            deployContext.addException(e);
        } finally {
            // 删除解压jar|war包时产生的临时目录
            if (uriroot != null && !"".equals(uriroot)) {
                // Rebuilds the path getUriroot unpacks into: for docBase shop.war, uriroot is
                // tmpdir/bes/shop, whose name maps back to the same directory. A directory docBase
                // named shop gives the same path, and whatever exists there is deleted.
                final String tmpOutputPath = new File(
                        new File(System.getProperty("java.io.tmpdir"), "bes"),
                        new File(uriroot).getName()).getAbsolutePath();
                if (new File(tmpOutputPath).exists()) {
                    FileUtils.deleteDir(new File(tmpOutputPath));
                }
            }
            // unbind the new class loader and set bound loader to threads
            // context classloader
            binder.unbind();
        }
    }

    /**
     * Resolves a relative docBase against the parent host's appBase, which requires the parent to
     * be a DefaultHost. Returns null when the file is missing or an IOException occurs.
     */
    private String getUriroot(final DefaultContext standardContext) {
        final String contextDocBase = standardContext.getDocBase();
        File contextDocBaseFile = new File(contextDocBase);
        /**
         * 相对路径的docBase基于主机的appBase解析
         */
        if (!contextDocBaseFile.isAbsolute()) {
            final File hostAppBaseFile = ((DefaultHost) standardContext.getParent()).getAppBaseFile();
            contextDocBaseFile = new File(hostAppBaseFile, contextDocBase);
        }
        try {
            if (!contextDocBaseFile.exists()) {
                return null;
            }

            final String docBaseName = contextDocBaseFile.getName();
            // Only a regular file with these suffixes is unpacked; a directory named x.war takes
            // the canonical-path branch.
            if (contextDocBaseFile.isFile()
                    && (docBaseName.endsWith(".jar") || docBaseName
                    .endsWith(".war"))) {
                // Drops the four-character suffix, for example app.jar becomes app, giving
                // tmpdir/bes/app as the unpack target.
                final String tmpDocBaseName = docBaseName.substring(0, docBaseName
                        .length() - 4);
                final String tmpOutputPath = new File(
                        new File(System.getProperty("java.io.tmpdir"), "bes"),
                        tmpDocBaseName).getAbsolutePath();

                // The unpacked tree becomes the JSP source root; compile's finally block deletes
                // it afterwards.
                FileUtils.decompress(contextDocBaseFile, tmpOutputPath);
                return tmpOutputPath;
            } else {
                // The canonical form resolves relative segments and symbolic links before the path
                // reaches the compiler.
                return contextDocBaseFile.getCanonicalPath();
            }
        } catch (final IOException e) {
            log.warn(sm.getString("jspPreCompiler.getURIRootError"), e);
            return null;
        }
    }

    /**
     * Never returns null: it yields a canonical path or throws from getCanonicalPath.
     */
    private String getOutputDir(final DefaultContext standardContext) {
        // Retrieve JSP scratch dir
        final Wrapper jspServlet = (Wrapper) standardContext
                .findChild(JSP_SERVLET_NAME);
        if (jspServlet != null) {
            final String scratchdir = jspServlet
                    .findInitParameter(JSP_SCRATCHDIR_INITPARAM_NAME);
            // An empty scratchdir counts as unset; a relative one is resolved against the process
            // working directory.
            if (scratchdir != null && !scratchdir.isEmpty()) {
                return getCanonicalPath(new File(scratchdir));
            }

            // This servlet context attribute is only consulted when a jsp servlet child exists;
            // otherwise the context work path is used directly.
            File tempDir = (File) standardContext
                    .getServletContext()
                    .getAttribute("jakarta.servlet.context.tempdir");
            if (tempDir != null) {
                return getCanonicalPath(tempDir);
            }
        }

        /*
         * 生成jsp字节码的路径
         */
        final String workPath = standardContext.getWorkPath();
        return getCanonicalPath(new File(workPath));
    }

    /**
     * Turns the checked IOException into a RuntimeException, which compile's catch then records on
     * the deployment context.
     */
    private String getCanonicalPath(final File file) {
        try {
            return file.getCanonicalPath();
        } catch (final IOException e) {
            throw new RuntimeException(
                    "Cannot get the canonical path of "
                            + "working directory of DefaultContext.", e);
        }
    }

    /**
     * Single-use helper that swaps the current thread's context class loader and remembers the
     * previous one. Bind and unbind must run on the same thread.
     */
    private class ThreadContextClassLoaderBinder {

        private ClassLoader originalClassLoader;

        private boolean bound;

        public ThreadContextClassLoaderBinder() {
        }

        /**
         * Rejects null before touching thread state; returns the loader that was installed before.
         */
        public ClassLoader bind(final ClassLoader classLoader) {
            if (classLoader == null) {
                throw new IllegalArgumentException(
                        "The classLoader to be bound cannot be null.");
            }
            final Thread currentThread = Thread.currentThread();
            originalClassLoader = currentThread.getContextClassLoader();
            currentThread.setContextClassLoader(classLoader);
            bound = true;
            return originalClassLoader;
        }

        public ClassLoader unbind() {
            // Throws when bind was never called; a null original loader is restored as null.
            if (!bound) {
                throw new IllegalStateException(
                        "Current binder hadn't been bound to any threads.");
            }
            final Thread currentThread = Thread.currentThread();
            final ClassLoader classLoader = currentThread
                    .getContextClassLoader();
            // The bound flag is never reset, so a second unbind restores the saved loader again.
            currentThread.setContextClassLoader(originalClassLoader);
            return classLoader;
        }
    }

}
