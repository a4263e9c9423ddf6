/*
 * Tracks objects opened during a web or EJB call on the current thread and closes any still open
 * when that call ends. Each pre-invoke hook pushes a new ResourceContext onto a per-thread stack.
 * addExternalResoure records objects in the context on top of that stack. The matching post-invoke
 * hook pops that context and closes its objects through reflection. Detection is off unless system
 * properties turn it on, and they are read once when the singleton is built.
 */
package com.talvazo.enterprise.appserver.common.resource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExternalResoureManager {
    private static final Logger log = Logger.getLogger(ExternalResoureManager.class.getName());

    private static ExternalResoureManager extResoureMgr = new ExternalResoureManager();

    /**
     * Each thread has its own stack, created lazily by the first pre-invoke hook on that thread,
     * so contexts of concurrent calls never mix.
     */
    private static ThreadLocal<ArrayListStack> threadLocalContext = new ThreadLocal<ArrayListStack>();

    /**
     * CLOSE_VAL and ISCLOSE_VAL are the method names closeResource looks up by reflection on each
     * tracked object.
     */
    public final static String CLOSE_VAL = "close";
    public final static String ISCLOSE_VAL = "isClosed";

    private boolean detectExternalResource = true;
    private boolean ejbDetected = true;

    private static final String LEAK_DETECT = "com.talvazo.resource.leakDetect";
    private static final String LEAK_EJB_DETECT = "com.talvazo.resource.ejb.leakDetect";

    public static ExternalResoureManager getInstance() {
        return extResoureMgr;
    }

    private ExternalResoureManager() {
        // Boolean.valueOf gives true only for "true", ignoring case, so an absent or other value
        // leaves detection off and overrides the field initializers.
        detectExternalResource = Boolean.valueOf(System.getProperty(LEAK_DETECT, "false"));
        ejbDetected = Boolean.valueOf(System.getProperty(LEAK_EJB_DETECT, "false"));
    }

    public void ejbPreInvoke() {
        if(!detectExternalResource) {
            return;
        }
        // EJB tracking needs both properties set to true, while web tracking needs only the first.
        if(!ejbDetected) {
            return;
        }
        ResourceContext resourceContext = new ResourceContext();
        ArrayListStack resourceContextStack = threadLocalContext.get();
        if (null == resourceContextStack) {
            resourceContextStack = new ArrayListStack();
            threadLocalContext.set(resourceContextStack);
        }
        resourceContextStack.push(resourceContext);
    }

    public void ejbPostInvoke() {
        if(!detectExternalResource) {
            return;
        }
        if(!ejbDetected) {
            return;
        }
        ArrayListStack resourceContextStack = threadLocalContext.get();
        // Each post-invoke pops exactly one context, so pre and post calls must be paired; an
        // empty stack yields null and nothing is cleaned.
        ResourceContext resourceContext = (ResourceContext)resourceContextStack.pop();
        if (null != resourceContext) {
            resourceContext.cleanupResources();
        }
    }

    public void webPreInvoke() {
        // The shared-resource hook runs before the flag check, so it is called even when leak
        // detection is off.
        SharableResourceManager.getInstance().webPreInvoke();
        if(!detectExternalResource) {
            return;
        }
        ArrayListStack resourceContextStack = threadLocalContext.get();
        if (null == resourceContextStack) {
            resourceContextStack = new ArrayListStack();
            threadLocalContext.set(resourceContextStack);
        }
        // Each web call pushes its own context, which the matching webPostInvoke pops, so nested
        // calls are cleaned up separately, innermost first.
        ResourceContext resourceContext = new ResourceContext();
        resourceContextStack.push(resourceContext);
    }

    public void webPostInvoke() {
        SharableResourceManager.getInstance().webPostInvoke();
        if(!detectExternalResource) {
            return;
        }
        ArrayListStack resourceContextStack = threadLocalContext.get();
        ResourceContext resourceContext = (ResourceContext)resourceContextStack.pop();
        if (null != resourceContext) {
            resourceContext.cleanupResources();
        }
    }

    public  void addExternalResoure(Object extResource) {
        if(!detectExternalResource) {
            return;
        }

        // A resource added on a thread with no active pre-invoke, or with an empty stack, is not
        // tracked.
        ArrayListStack beanContextStack = threadLocalContext.get();
        if (null != beanContextStack) {
            // Only the innermost active call owns the resource, so it is closed when that call's
            // post-invoke runs.
            ResourceContext resourceContext = (ResourceContext)beanContextStack.peek();
            if (null != resourceContext) {
                resourceContext.addResource(extResource);
            }
        }
    }

    class ResourceContext {
        private List<Object> resources = new ArrayList<Object>(1);

        public void addResource(Object extResoure) {
            resources.add(extResoure);
        }

        public void cleanupResources() {
            Iterator<Object> it = resources.iterator();
            while (it.hasNext()) {
                Object resourceWrapper = it.next();
                // Each entry is removed before closing, so the context is left empty after
                // cleanup.
                it.remove();
                closeResource(resourceWrapper);
            }
        }

        private void closeResource(Object extResource) {
            boolean closeInvoked = false;
            try {
                Method isClosedMethod = extResource.getClass().getMethod(ISCLOSE_VAL);
                // If isClosed is missing, throws, or returns something other than a Boolean,
                // closeInvoked stays false and a close is attempted.
                closeInvoked = (boolean)isClosedMethod.invoke(extResource);
            } catch (Throwable ignore) {}
            if(!closeInvoked) {
                try {
                    // close(String) is tried first with a message. For an object with only
                    // close(), getMethod throws NoSuchMethodException, and the no-argument branch
                    // closes it instead. If both fail, only a warning is logged.
                    Method closeMethod = extResource.getClass().getMethod(CLOSE_VAL, String.class);
                    closeMethod.setAccessible(true);
                    closeMethod.invoke(extResource, "Resource closed by web post resource leak Detect.");
                    if ( log.isLoggable(Level.WARNING) ) {
                        log.warning("Resource ("+extResource.hashCode()+") does not released normally, " + 
                                    "and released it by web post resource leak Detect again successfully!");
                    }
                } catch (Throwable ex) {
                    try {
                        Method closeMethod = extResource.getClass().getMethod(CLOSE_VAL);
                        closeMethod.setAccessible(true);
                        closeMethod.invoke(extResource);
                        if ( log.isLoggable(Level.WARNING) ) {
                            log.warning("Resource ("+extResource.hashCode()+") does not released normally, " +
                                        "and released it by web post resource leak Detect again successfully!");
                        }
                    } catch (Throwable t) {
                        if ( log.isLoggable(Level.WARNING) ) {
                            log.warning("Resource ("+extResource.hashCode()+") does not released normally, and failed to release it again!");
                        }
                    }
                }
            }
        }

    }

    /**
     * Uses the end of the list as the top; pop and peek return null on an empty stack instead of
     * throwing.
     */
    class ArrayListStack extends ArrayList {
        public ArrayListStack(int size) {
            super(size);
        }

        public ArrayListStack() {
            super();
        }

        public void push(Object obj) {
            super.add(obj);
        }

        public Object pop() {
            int sz = super.size();
            // With three entries, sz is 3 and index 2, the last pushed, is removed.
            return sz > 0 ? super.remove(sz - 1) : null;
        }

        public boolean empty() {
            return (super.size() == 0);
        }

        public Object peek() {
            int sz = size();
            return sz > 0 ? super.get(sz - 1) : null;
        }
    }


}
