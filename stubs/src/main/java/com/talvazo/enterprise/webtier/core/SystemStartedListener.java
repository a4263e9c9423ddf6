// Stands in for the forked web tier's SystemStartedListener (upstream has none), a server listener. Once the server
// has started it writes the started signal beside the pid file (conf/.pid under the server's base directory), which
// the start command waits for, and answers the stop command on the admin port (server adminport/stop) by shutting
// the standalone server down. The signal is removed when the server stops.
package com.talvazo.enterprise.webtier.core;

import java.io.File;
import java.io.IOException;

import com.talvazo.enterprise.appserver.common.util.ServerSignal;
import com.talvazo.enterprise.config.provider.ConfigProviderGlobals;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Server;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class SystemStartedListener implements LifecycleListener {

    private static final Log log = LogFactory.getLog(SystemStartedListener.class);

    public static final String PID_FILE = "conf/.pid";

    private File startedSignalFile;

    @Override
    public void lifecycleEvent(LifecycleEvent event) {
        if (!(event.getLifecycle() instanceof Server)) {
            return;
        }
        Server server = (Server) event.getLifecycle();
        if (Lifecycle.AFTER_START_EVENT.equals(event.getType())) {
            awaitStopCommand(server);
            signalStarted(server);
        } else if (Lifecycle.BEFORE_STOP_EVENT.equals(event.getType()) && startedSignalFile != null) {
            startedSignalFile.delete();
            startedSignalFile = null;
        }
    }

    private void signalStarted(Server server) {
        File pidFile = new File(server.getCatalinaBase(), PID_FILE);
        if (!pidFile.isFile()) {
            return;
        }
        try {
            File signal = ServerSignal.getStartedSignalFile(pidFile);
            if (signal.createNewFile() || signal.isFile()) {
                startedSignalFile = signal;
            }
        } catch (IOException e) {
            log.error("Could not write the started signal beside " + pidFile, e);
        }
    }

    /**
     * Listens on the admin port, unless it is -1 or -2, and shuts the server down when the stop command comes.
     */
    private void awaitStopCommand(Server server) {
        if (server.getPortWithOffset() < 0) {
            return;
        }
        Thread thread = new Thread(() -> {
            server.await();
            if (server.getState() == LifecycleState.STARTED) {
                log.info("Stop command received on port " + server.getPortWithOffset());
                ConfigProviderGlobals.shutdown();
            }
        }, "admin-port-" + server.getPortWithOffset());
        thread.setDaemon(true);
        thread.start();
    }
}
