/*
 * Assembles and runs the application server on top of the inherited Catalina startup. load()
 * records the PID, rewrites the configuration through CryptoPersistence when needed, builds the
 * Server from the root config and initialises it. start() starts the Server and then blocks.
 * Shutdown is split across two threads that share the shutdown and stoped flags. A caller of
 * stop() or shutdown() sets shutdown, wakes the thread blocked in start() and polls until the
 * Server reports DESTROYED. The woken thread stops the container, gracefully or not, waits for
 * stoped and exits the JVM. load() has to run before start(), which reads the Server and
 * gracefulShutdown that load() sets.
 */
package com.talvazo.enterprise.server.builder;

import com.talvazo.enterprise.appserver.common.util.JvmInfoUtil;
import com.talvazo.enterprise.appserver.common.util.ServerLayoutConstants;
import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.provider.ConfigProviderGlobals;
import com.talvazo.enterprise.config.provider.ShutdownHolder;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import com.talvazo.enterprise.web.util.net.AbstractEndpoint;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Server;
import com.talvazo.enterprise.webtier.gracefulshutdown.GracefulShutdown;
import org.apache.catalina.startup.Bootstrap;
import com.talvazo.enterprise.webtier.startup.Catalina;

import java.io.File;

/**
 * Web module装配
 *
 */
public class BesWebModule extends Catalina implements ShutdownHolder {
    private static final Log log = LogFactory.getLog(BesWebModule.class);
    /**
     * Read once when the class loads; when true, start() tells the endpoint that all applications
     * have started once the container is up.
     */
    private static final boolean lazyBind=Boolean.getBoolean("com.talvazo.enterprise.web.lazyBind");
    /**
     * Both paths are relative and get resolved against the Catalina base by configFile() and
     * pidFile().
     */
    private String serverConfigFile = "conf/" + ServerLayoutConstants.CONFIG_FILENAME;
    private String pidFile = "conf/.pid";
    private boolean shutdown = false;
    /**
     * Set only by doRealShutdown once the Server is DESTROYED; volatile because doShutdown polls
     * it from the other thread.
     */
    private volatile boolean stoped = false;
    /**
     * Null until load() resolves it; it is unboxed in awaitForShutdown.
     */
    private Boolean gracefulShutdown;

    /**
     * 使用指定的参数加载server.
     */
    public void load(String args[]) {
        // The arguments are ignored, so loading always uses the defaults.
        load();
    }

    /**
     * 使用默认的选项加载server.
     */
    public void load() {
        long t1 = System.nanoTime();

        //output pid info
        File _pidFile = pidFile();
        JvmInfoUtil.logPID(_pidFile.getAbsolutePath());

        //initDir
        initDirs();

        // 初始化naming
        initNaming();

        try {
            // Fetched before the globals are cleared a few lines below.
            DomTemplate rootConfig = (DomTemplate) ConfigProviderGlobals.getGlobalItem("rootConfig");
            // The file is rewritten only when some element carries attributes needing encryption;
            // any failure becomes the RuntimeException below and aborts loading.
            CryptoPersistence cryptoPersistence = new CryptoPersistence(rootConfig, serverConfigFile);
            cryptoPersistence.persistence();
            ConfigProviderGlobals.clear();

            // 获取server.config中server的属性信息，在tomcat容器的头部创建
            ConfigProviderGlobals.setShutdownHolder(this);
            String gracefulShutdownAtrribute = rootConfig.getAttribute("graceful-shutdown");
            // The system property, when set, overrides the graceful-shutdown attribute. If both
            // are absent, parseBoolean(null) yields false and shutdown is immediate.
            String gracefulShutdownValue = System.getProperty("com.talvazo.enterprise.server.gracefulShutdown", gracefulShutdownAtrribute);
            this.gracefulShutdown = Boolean.parseBoolean(gracefulShutdownValue);

            WebModuleBuilder builder = new WebModuleBuilder();
            builder.setClassLoader(this.parentClassLoader);
            builder.setBcsClassLoader(this.getBcsClassLoader());
            this.server = builder.buildWebContainer(rootConfig);

        } catch (Exception e) {
            log.warn("Failure to start server!", e);
            throw new RuntimeException(e);
        }

        getServer().setCatalina(this);
        getServer().setCatalinaHome(Bootstrap.getCatalinaHomeFile());
        getServer().setCatalinaBase(Bootstrap.getCatalinaBaseFile());
        initStreams();

        // 初始化tomcat容器
        try {
            getServer().init();
        } catch (LifecycleException e) {
            // By default an init failure is only logged and load() returns normally; setting this
            // property turns it into an Error.
            if (Boolean.getBoolean("com.talvazo.enterprise.startup.EXIT_ON_INIT_FAILURE")) {
                throw new Error(e);
            } else {
                log.error("Catalina.start", e);
            }
        }

        long t2 = System.nanoTime();

        if (log.isInfoEnabled()) {
            // Nanoseconds divided by 1,000,000 give milliseconds, e.g. 2,500,000,000 ns logs 2500
            // ms.
            log.info("Application server initialization complete in " + ((t2 - t1) / 1000000) + " ms");
        }
    }

    // 启动tomcat容器
    public void start() {
        // Turns off the parent's own waiting so super.start() returns and this class's await()
        // does the blocking instead.
        super.setAwait(false);
        super.start();
        
        if(lazyBind){
        	AbstractEndpoint.notifyAllAppsStarted();
        }
        // Returns only by ending the JVM, because doShutdown finishes with System.exit.
        awaitForShutdown();
    }

    protected void initStreams() {
        // 直接沿用父类的流初始化
        super.initStreams();
    }

    // 监听shutdown事件
    private void awaitForShutdown() {
        // 等待停止事件阻塞以下代码，收到停止捕获后结束阻塞并执行，调用具体停止方法
        await();

        if (gracefulShutdown) {
            // doShutdown is handed to GracefulShutdown as a callback instead of being called
            // directly.
            new GracefulShutdown(getServer()).shutDownGracefully(this::doShutdown);
        } else {
            doShutdown();
        }
    }

    private void doShutdown() {
        // Always true when reached through await(), which returns only after shutdown is set.
        if (shutdown) {
            super.stop();// tomcat容器停止
        }
        // Exit waits until the thread in doRealShutdown sees the DESTROYED state and sets stoped.
        while (!stoped) { 
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        System.exit(0);
    }

    //阻塞当前线程，监听退出信号
    public void await() {
        synchronized (this) {
            // The loop covers spurious wakeups, and interrupts are swallowed, so only the shutdown
            // flag ends the wait.
            while (!shutdown) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    // 触发停止流程，等待容器销毁
    public void stop() {
        doRealShutdown();
    } 

    protected File configFile() {
        File file = new File(serverConfigFile);
        // Example: a relative path conf/x becomes <catalina base>/conf/x; absolute paths are kept
        // as given.
        if (!file.isAbsolute()) {
            file = new File(Bootstrap.getCatalinaBase(), serverConfigFile);
        }
        return file;
    }

    protected String absoluteConfigFile(String configFile) {
        File file = new File(configFile);
        if (!file.isAbsolute()) {
            file = new File(Bootstrap.getCatalinaBase(), configFile);
        }
        return file.getAbsolutePath();
    }

    protected File pidFile() {
        File file = new File(pidFile);
        if (!file.isAbsolute()) {
            file = new File(Bootstrap.getCatalinaBase(), pidFile);
        }
        return file;
    }

    public String getConfigFile() {
        return this.serverConfigFile;
    }

    public void shutdown() {
        // Same as stop(): both block the caller until the Server is destroyed.
        doRealShutdown();
    }

    private void doRealShutdown() { 
        synchronized (this) {
            // The flag is set under the monitor await() waits on, so the wakeup cannot be missed;
            // notify wakes a thread blocked there.
            shutdown = true;
            notify();
        }
        // Polls every 100 ms until the Server reaches DESTROYED; interrupts are ignored.
        while (!stoped) {
            try {
                Server server = this.getServer();
                LifecycleState state = server.getState();
                if (state.equals(LifecycleState.DESTROYED)) {
                    stoped = true;
                    break;
                }
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }
}
