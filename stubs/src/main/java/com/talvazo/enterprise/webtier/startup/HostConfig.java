// Stands in for the forked web tier's HostConfig, the hot deployer of a virtual server: upstream HostConfig, whose
// modules are the server's own contexts (DefaultContext configured by BESContextConfig, so that bes-web.xml and
// the hotdeploy-config settings apply), and which on request writes a status file beside each module it deploys
// from the hot-deploy directory: <module>.deployed, or <module>.failed when the module did not start.
package com.talvazo.enterprise.webtier.startup;

import java.io.File;
import java.io.IOException;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.util.ContextName;

public class HostConfig extends org.apache.catalina.startup.HostConfig {

    public static final String CONTEXT_CLASS = "com.talvazo.enterprise.webtier.core.DefaultContext";

    public static final String CONFIG_CLASS = "com.talvazo.enterprise.webtier.startup.BESContextConfig";

    private boolean statusFileCreatable;

    public void setStatusFileCreatable(boolean statusFileCreatable) {
        this.statusFileCreatable = statusFileCreatable;
    }

    @Override
    public void lifecycleEvent(LifecycleEvent event) {
        if (event.getLifecycle() instanceof StandardHost) {
            StandardHost host = (StandardHost) event.getLifecycle();
            host.setContextClass(CONTEXT_CLASS);
            host.setConfigClass(CONFIG_CLASS);
        }
        super.lifecycleEvent(event);
    }

    @Override
    protected void deployWAR(ContextName cn, File war) {
        super.deployWAR(cn, war);
        writeStatus(cn, war);
    }

    @Override
    protected void deployDirectory(ContextName cn, File dir) {
        super.deployDirectory(cn, dir);
        writeStatus(cn, dir);
    }

    private void writeStatus(ContextName cn, File app) {
        if (!statusFileCreatable) {
            return;
        }
        Container child = host.findChild(cn.getName());
        boolean deployed = child instanceof Context && ((Context) child).getState().isAvailable();
        File ok = new File(app.getPath() + ".deployed");
        File failed = new File(app.getPath() + ".failed");
        try {
            (deployed ? failed : ok).delete();
            (deployed ? ok : failed).createNewFile();
        } catch (IOException e) {
            // the status file is only a hint for the operator
        }
    }
}
