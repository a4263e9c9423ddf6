/*
 * For each listener in the group map that also has a connector, builds a ThreadPoolGroupExecutor
 * from the group's configuration. It fills that executor with one WorkThreadExecutor per
 * thread-pool reference, keyed by priority. It then removes the connector's previous executor from
 * the service, installs the group executor on the protocol handler by reflection and registers it
 * with the service. A reference naming the listener's configured "thread-pool" reuses the
 * connector's current executor. Other references get a new executor built from the matching
 * BesThreadPool and named after group, pool, priority and port. Nothing happens when the map is
 * empty or grouping is disabled.
 */
package com.talvazo.enterprise.web;

import com.talvazo.enterprise.config.miniparser.DomTemplate;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import com.talvazo.enterprise.server.autoconfig.BesThreadPool;
import com.talvazo.enterprise.server.autoconfig.BesThreadPoolGroup;
import com.talvazo.enterprise.server.builder.ConfigHelper;
import org.apache.tomcat.util.IntrospectionUtils;
import org.apache.catalina.Executor;
import com.talvazo.enterprise.webtier.core.WorkThreadExecutor;
import com.talvazo.enterprise.webtier.core.task.ThreadPoolGroupExecutor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CustomizeConnectorThreadPoolGroup {

    protected static final Log logger = LogFactory.getLog(CustomizeConnectorThreadPoolGroup.class);

    public static void customize(Embedded bes,  Map<String, BesThreadPoolGroup> besExecutorGroupMap, List<BesThreadPool> threadPools, boolean enableExecutorGroup) {

        if(besExecutorGroupMap.isEmpty()){
            return;
        }

        if(!enableExecutorGroup){
            return;
        }

        DomTemplate[] httpListeners;

        try {
            httpListeners =
                    ConfigHelper.getDomTemplate().getElement("web-container").
                            getElements("http-listener").
                            toArray(new DomTemplate[0]);
        } catch (Exception e) {
            // Only a message is thrown; the parse exception is not attached as the cause.
            throw new RuntimeException("Failed to parse http-listener!");
        }

        for(String listenerName : besExecutorGroupMap.keySet()){
            // Listener names with no connector in the connector map are skipped silently.
            if(!bes.getConnectorMap().containsKey(listenerName)){
                continue;
            }
            String defaultExecutor = null;
            // The loop does not stop at a match, so with duplicate names the last listener's
            // "thread-pool" wins. With no match the value stays null.
            for(DomTemplate httpListener : httpListeners){
                if(httpListener.getAttribute("name").equals(listenerName)){
                    defaultExecutor = httpListener.getAttribute("thread-pool");
                }
            }

            BESCoyoteConnector connector = bes.getConnectorMap().get(listenerName);
            BesThreadPoolGroup threadPoolGroup = besExecutorGroupMap.get(listenerName);

            ThreadPoolGroupExecutor threadPoolGroupExecutor = new ThreadPoolGroupExecutor();
            threadPoolGroupExecutor.setConfig(threadPoolGroup.convertToThreadPoolGroupConfig());
            for(BesThreadPoolGroup.ThreadPoolRef threadPoolRef : threadPoolGroup.getThreadPoolRef()){
                // Newly built executors are checked to be WorkThreadExecutor inside
                // createRefExecutor. The default reference returns the connector's executor as it
                // stands.
                Executor executor = createRefExecutor(threadPools, threadPoolRef, threadPoolGroup, defaultExecutor, connector);
                threadPoolGroupExecutor.addWorkExecutor(threadPoolRef.getPriority(), (WorkThreadExecutor) executor);
            }

            // The old executor is taken off the service before the swap. If a default reference
            // reused it, the group executor still holds it.
            if(connector.getProtocolHandler().getExecutor() instanceof WorkThreadExecutor){
                WorkThreadExecutor workThreadExecutor = (WorkThreadExecutor)(connector.getProtocolHandler().getExecutor());
                bes.getService().removeExecutor(workThreadExecutor);
            }else if(connector.getProtocolHandler().getExecutor() instanceof ThreadPoolGroupExecutor){
                ThreadPoolGroupExecutor groupExecutor = (ThreadPoolGroupExecutor)(connector.getProtocolHandler().getExecutor());
                bes.getService().removeExecutor(groupExecutor);
            }


            // The protocol handler's setExecutor is found by reflection. If it is missing, the
            // handler keeps its old executor, yet the group executor is still added to the
            // service.
            Method m = IntrospectionUtils.findMethod(connector.getProtocolHandler().getClass(), "setExecutor", new Class[]{java.util.concurrent.Executor.class});
            if(m != null) {
                try {
                    m.invoke(connector.getProtocolHandler(), threadPoolGroupExecutor);
                } catch (IllegalAccessException | InvocationTargetException ex) {
                   // Invocation failures are only logged, and the loop continues with the next
                   // listener.
                   logger.warn("Failed to set executor for http listener:" + ex.getMessage(), ex);
                }
            }

            bes.getService().addExecutor(threadPoolGroupExecutor);
        }
    }

    /**
     * Objects.equals treats two nulls as equal. A reference with no executor name on a listener
     * with no "thread-pool" attribute therefore reuses the connector's executor.
     */
    private static Executor createRefExecutor(List<BesThreadPool> threadPools, BesThreadPoolGroup.ThreadPoolRef refExecutor, BesThreadPoolGroup threadPoolGroup, String defaultExecutorName, BESCoyoteConnector connector){
        Executor executor;
        if(!Objects.equals(refExecutor.getExecutor(), defaultExecutorName)){
            BesThreadPool threadPool = null;
            // With duplicate pool names the last matching pool is used.
            for(BesThreadPool pool : threadPools){
                if(pool.getName().equals(refExecutor.getExecutor())){
                    threadPool = pool;
                }
            }

            if(threadPool == null){
                throw new RuntimeException(String.format("The thread-pool %s used by thread-pool-ref %s is not exit!", refExecutor.getExecutor(), threadPoolGroup.getName()));
            }
            executor = threadPool.createExecutor();

            if(!(executor instanceof WorkThreadExecutor)){
                throw new RuntimeException("Thread pool Group only support type com.talvazo.enterprise.webtier.core.WorkThreadExecutor");
            }else {
                ((WorkThreadExecutor)executor).setThreadPoolName(threadPool.getName());
                // For example, pool "http-pool" in group "g1" at priority 2 on port 8080 gives
                // "g1-http-pool-p2-8080", and its thread names start with "g1-http-pool-p2-8080-".
                String realTpName = getThreadGroupThreadName(threadPool.getName(), threadPoolGroup.getName(), refExecutor.getPriority(), connector.getPort());
                ((WorkThreadExecutor)executor).setName(realTpName);
                ((WorkThreadExecutor)executor).setThreadPoolName(threadPool.getName());
                ((WorkThreadExecutor)executor).setNamePrefix(realTpName + "-");
            }
        }else{
            // The connector's current executor is shared, not copied.
            executor = (Executor) connector.getProtocolHandler().getExecutor();
        }

        return executor;
    }

    /**
     * Joins group, pool, "p" plus priority, and port with hyphens. A null Integer shows up as the
     * text "null".
     */
    private static String getThreadGroupThreadName(String threadPoolName, String groupName, Integer priority, Integer port){
        StringBuilder sb = new StringBuilder();
        sb.append(groupName);
        sb.append("-").append(threadPoolName);
        String subfix = "p" + priority;
        sb.append("-").append(subfix);
        sb.append("-").append(port);
        return sb.toString();
    }
}
