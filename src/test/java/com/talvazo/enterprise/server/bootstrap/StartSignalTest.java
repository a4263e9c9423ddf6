/*
 * Checks that JvmInfoUtil.logPID rewrites the pid file with this JVM's pid, that the
 * started-signal file name follows the pid in that file, and that SystemStartedListener creates
 * the signal after start and deletes it before stop. A second test checks how
 * ArgumentHelper.argsToMap turns command-line options into a map.
 */
package com.talvazo.enterprise.server.bootstrap;

import com.talvazo.enterprise.appserver.common.util.ArgumentHelper;
import com.talvazo.enterprise.appserver.common.util.JvmInfoUtil;
import com.talvazo.enterprise.appserver.common.util.ServerSignal;
import com.talvazo.enterprise.webtier.core.SystemStartedListener;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.core.StandardServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartSignalTest {

    @Test
    void startedSignalIsWrittenForThePidInThePidFileAndRemovedOnStop(@TempDir File base) throws Exception {
        File pidFile = new File(base, "conf/.pid");
        Files.createDirectories(pidFile.getParentFile().toPath());
        // The pid file first holds 1 and a signal file is made for that pid, so after logPID
        // changes the pid a different, not yet existing signal file is expected.
        Files.write(pidFile.toPath(), "1".getBytes());
        File stale = ServerSignal.getStartedSignalFile(pidFile);
        stale.createNewFile();

        JvmInfoUtil.logPID(pidFile.getAbsolutePath());
        assertEquals(String.valueOf(ProcessHandle.current().pid()), Files.readString(pidFile.toPath()));
        File signal = ServerSignal.getStartedSignalFile(pidFile);
        assertNotEquals(stale, signal);
        assertFalse(signal.exists());

        StandardServer server = new StandardServer();
        server.setPort(-1);
        // The listener works from this base, where conf/.pid was written, so its signal file is
        // the one computed above.
        server.setCatalinaBase(base);
        SystemStartedListener listener = new SystemStartedListener();
        // AFTER_START creates the signal file and BEFORE_STOP removes it.
        listener.lifecycleEvent(new LifecycleEvent(server, Lifecycle.AFTER_START_EVENT, null));
        assertTrue(signal.isFile());
        listener.lifecycleEvent(new LifecycleEvent(server, Lifecycle.BEFORE_STOP_EVENT, null));
        assertFalse(signal.exists());
    }

    @Test
    void optionsKeepTheirDashesAndTakeTheNextArgumentOrTheirOwnValue() {
        // "start" is positional and left out; --timeout takes the next argument; --debug, followed
        // by another option, and -v, the last argument, get "true"; --name=a=b splits at the first
        // '=' into a=b.
        Map<String, String> map = ArgumentHelper.argsToMap(
            new String[] {"start", "--timeout", "5000", "--debug", "--name=a=b", "-v"});
        assertEquals(Map.of("--timeout", "5000", "--debug", "true", "--name", "a=b", "-v", "true"), map);
    }
}
