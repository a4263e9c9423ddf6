package com.talvazo.enterprise.webtier.util.mbeanserver;

import javax.management.MBeanServer;
import javax.management.MBeanServerBuilder;
import javax.management.MBeanServerDelegate;

/*
 *   *The MBeanServerBuilder which creates customization MBeanServer by wrapping platform 
 *   *MBeanServer with customization MBeanServer.
 *   *Custom MBeanServer implmentations can override per-method.   
 */
public class BesCustomMBeanServerBuilder extends MBeanServerBuilder{

    /**
     * Wraps the default MBeanServer in BesJmxAliasInterceptor, returning outer unchanged when it
     * is already wrapped so the interceptor is never stacked twice.
     */
    @Override
    public MBeanServer newMBeanServer(String defaultDomain, MBeanServer outer,
            MBeanServerDelegate delegate)
    {
        //Avoid re-adding an already added interceptor
        if(outer instanceof BesJmxAliasInterceptor) {
            return outer;
        }
        MBeanServer platformMBeanServer = super.newMBeanServer(defaultDomain, outer, delegate);
        return new BesJmxAliasInterceptor(platformMBeanServer);
    }

}
