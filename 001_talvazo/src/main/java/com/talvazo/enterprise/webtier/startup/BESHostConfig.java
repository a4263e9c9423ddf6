/*
 * Listens for a Host's lifecycle events and, on "start", deploys every enabled web module whose
 * virtual-server attribute equals the host's name. Each module becomes a DefaultContext configured
 * from the module's attributes, with a BESContextConfig listener and any property elements copied
 * onto it, and is then added as a child of the host. When the transaction service is enabled, each
 * context also gets a transaction naming entry and, if that class can be loaded, a cleanup valve.
 * A module that fails to be added is logged, and the remaining modules are still deployed.
 */
package com.talvazo.enterprise.webtier.startup;

import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.miniparser.SystemPropertyValueTranslator;
import com.talvazo.enterprise.context.ContextHolder;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import com.talvazo.enterprise.web.util.BeanInspectUtils;
import org.apache.tomcat.util.ExceptionUtils;
import org.apache.tomcat.util.descriptor.web.ContextTransaction;
import org.apache.tomcat.util.res.StringManager;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Valve;
import com.talvazo.enterprise.webtier.core.DefaultContext;
import com.talvazo.enterprise.webtier.util.DeploymentContextUtils;

import java.util.List;

/**
 * Deploys the enabled web modules configured for a Host when it starts.
 */
public class BESHostConfig implements LifecycleListener {

	// ----------------------------------------------------- Instance Variables

	/**
	 * The logger
	 */
	private static final Log log = LogFactory.getLog(BESHostConfig.class);

	/**
	 * The string manager for this package.
	 */
	private static final StringManager sm = StringManager.getManager(BESHostConfig.class);

	/**
	 * The Host we are associated with.
	 */
	protected Host host = null;

	// --------------------------------------------------------- Public Methods

	/**
	 * Process a <code>LifecycleEvent</code>, and call the appropriate lifecycle
	 * methods for this event type.
	 *
	 * @param event
	 *            The lifecycle event that has occurred
	 */
	@Override
	public void lifecycleEvent(LifecycleEvent event) {
		// Identify the host we are associated with
		try {
			// The host field is reassigned on every event. If the listener is attached to a
			// lifecycle that is not a Host, the cast fails, the error is logged and the event is
			// ignored.
			host = (Host) event.getLifecycle();
		} catch (ClassCastException e) {
			log.error(sm.getString("hostConfig.cce", event.getLifecycle()), e);
			return;
		}

		// Only the "start" event triggers deployment. Any other event only refreshes the host
		// reference.
		if (event.getType().equals("start")) {
			start();	
		}
	}
	
	/**
	 * A missing transaction-service element counts as disabled. Boolean.parseBoolean returns false
	 * for null or for any text other than "true" in any case.
	 */
	private boolean isTxEnabled() {
		com.talvazo.enterprise.config.miniparser.DomTemplate transactionService = ContextHolder.currentContext()
				.getConfigBean().getElement("transaction-service");
		if (transactionService == null) {
			return false;
		}
		return Boolean.parseBoolean(transactionService.getAttribute("enabled"));
	}

	protected void deployApps() {
		// The result is an empty list, not null, when nothing is configured, so the loop simply
		// does nothing.
		List<DomTemplate> webModules = DeploymentContextUtils.getWebModules(host.getName());

		for (DomTemplate webModule : webModules) {
			// A module with no enabled attribute, or a value other than "true", is skipped.
			if (!Boolean.parseBoolean(webModule.getAttribute("enabled"))) {
				continue;
			}
			String location = webModule.getAttribute("location");
			location = SystemPropertyValueTranslator.getInstance().getTranslatedValue(location);
			// startTime is set only when info logging is on, and the finish message has the same
			// guard. So the elapsed time, for example 1450 - 1000 = 450 ms, is always measured
			// from a real start time.
			long startTime = 0L;
			if (log.isInfoEnabled()) {
				startTime = System.currentTimeMillis();
				log.info(sm.getString("hostConfig.deployWar", location));
			}
			DefaultContext context = new DefaultContext();
			context.setName(webModule.getAttribute("name"));
			context.setPath(webModule.getAttribute("context-root"));
			context.setDelegate(Boolean.parseBoolean(webModule.getAttribute("delegate")));
			context.setJakartaConverter((webModule.getAttribute("jakarta-converter")));
			context.setDocBase(location);
			context.setWebappVersion(webModule.getAttribute("version"));
			context.setJspPreCompile(Boolean.parseBoolean(webModule.getAttribute("jsp-precompile")));
			BESContextConfig contextConfig = new BESContextConfig();
			// The listener is registered before addChild, so it is already in place for the
			// lifecycle events that follow.
			context.addLifecycleListener(contextConfig);

			// The configuration is read again for every module, not once per deployment.
			if (isTxEnabled()) {
				// java:comp/UserTransaction of the module resolves to the server's transaction manager
				ContextTransaction transaction = new ContextTransaction();
				transaction.setProperty("factory", "com.talvazo.enterprise.transaction.TransactionObjectFactory");
				context.getNamingResources().setTransaction(transaction);
				// if transaction is enabled, add the context cleanup valve when it is available
				try {
					// The valve is loaded reflectively. If the class is absent, only a warning is
					// logged and the context deploys without the valve.
					Valve valve = (Valve) Class.forName("com.talvazo.enterprise.valves.BesContextCleanupValve")
							.newInstance();
					context.getPipeline().addValve(valve);
				} catch (ClassNotFoundException | InstantiationException | IllegalAccessException cnfE) {
					log.warn(cnfE.getMessage(), cnfE);
				}
			}
			 // A null result means the module has no property elements, so nothing is copied.
			 if(webModule.getElements("property") != null){
           	  BeanInspectUtils.transmitProperties(context, webModule.getElements("property"));
		     }

			try {
				host.addChild(context);
			} catch (Throwable t) {
				// handleThrowable rethrows only fatal errors. Anything else is logged, so the next
				// module is still deployed.
				ExceptionUtils.handleThrowable(t);
				log.error(sm.getString("hostConfig.deployWar.error", location), t);
			}

			if (log.isInfoEnabled()) {
				log.info(sm.getString("hostConfig.deployWar.finished", location,
						Long.valueOf(System.currentTimeMillis() - startTime)));
			}
		}
	}

	/**
	 * Process a "start" event for this Host.
	 */
	public void start() {

		if (log.isDebugEnabled()) {
			log.debug(sm.getString("hostConfig.start"));
		}
		
		deployApps();
	}

}
