/*
 * Looks up parts of the server configuration tree, which is taken from the global "rootConfig"
 * item. These parts are web modules by name or by virtual server, virtual servers, session
 * managers, the hot-deploy element, the deployment directory and the GM SSL switch. Each lookup
 * starts from getServer and returns null, or an empty list, when the root or any intermediate
 * element is missing, so callers must handle absent results. Web modules are read from the
 * "web-module" children of each "applications" element. Virtual servers, session managers and HTTP
 * listeners are read from "web-container".
 */
package com.talvazo.enterprise.webtier.util;

import com.talvazo.enterprise.appserver.common.util.StringUtils;
import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.miniparser.SystemPropertyValueTranslator;
import com.talvazo.enterprise.config.provider.ConfigProviderGlobals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeploymentContextUtils {
	/**
	 * Returns null when no module matches. Modules whose name StringUtils.ok rejects are skipped.
	 */
	public static DomTemplate getWebModule(String webModuleName) {
		DomTemplate server = getServer();
		if (server == null) {
			return null;
		}
		DomTemplate target = null;
		List<DomTemplate> applications = server.getElements("applications");
		if (applications == null) {
			return target;
		}

		for (DomTemplate app : applications) {
			List<DomTemplate> webModules = app.getElements("web-module");
			if (webModules == null) {
				continue;
			}
			for (DomTemplate webModule : webModules) {
				String name = webModule.getAttribute("name");
				if (!StringUtils.ok(name)) {
					continue;
				}
				if (name.equals(webModuleName)) {
					target = webModule;
					// The break leaves only the inner loop. A matching module in a later
					// applications element therefore replaces an earlier match.
					break;
				}
			}
		}
		return target;
	}

	/**
	 * Collects, in document order, every module whose virtual-server attribute equals vsName
	 * exactly, with case counted. The populated case is a new ArrayList. When the root or the
	 * applications elements are missing, the result is the immutable Collections.emptyList, so
	 * callers must not add to it.
	 */
	public static List<DomTemplate> getWebModules(String vsName) {
		DomTemplate server = getServer();
		if (server == null) {
			return Collections.emptyList();
		}
		List<DomTemplate> applications = server.getElements("applications");
		if (applications == null) {
			return Collections.emptyList();
		}
		List<DomTemplate> webModules1 = new ArrayList<DomTemplate>();
		for (DomTemplate app : applications) {
			List<DomTemplate> webModules = app.getElements("web-module");
			if (webModules == null) {
				continue;
			}
			for (DomTemplate webModule : webModules) {
				String appVirtualServerName = webModule.getAttribute("virtual-server");
				if (!StringUtils.ok(appVirtualServerName)) {
					continue;
				}
				if (appVirtualServerName.equals(vsName)) {
					webModules1.add(webModule);
				}
			}
		}
		return webModules1;
	}

	public static File getApplicationLocation() {
		DomTemplate server = getServer();
		if (server == null) {
			return null;
		}
		// defaults to ${com.talvazo.instanceRoot}/deployments
		String name = "${com.talvazo.instanceRoot}/deployments";
		// Only the first "applications" element is consulted here, through getElement. Its
		// location attribute replaces the default unless it is blank.
		DomTemplate applications = server.getElement("applications");
		if (applications != null && !StringUtils.isBlank(applications.getAttribute("location"))) {
			name = applications.getAttribute("location");
		}
		// The default "${com.talvazo.instanceRoot}/deployments" only resolves once that system
		// property is set.
		name = SystemPropertyValueTranslator.getInstance().getTranslatedValue(name);
		// For example, "${com.talvazo.instanceRoot}/deployments" with that property set to
		// /srv/inst resolves to /srv/inst/deployments. The directory is created if absent, and the
		// result of mkdirs is not checked.
		File file = new File(name);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * Returns null when the module is not found. Otherwise the module's session-manager attribute
	 * is looked up with getSessionManager.
	 */
	public static DomTemplate getWebModuleSessionManager(String webModuleName) {
		DomTemplate webModule = DeploymentContextUtils.getWebModule(webModuleName);
		if (webModule == null) {
			return null;
		}
		String managerName = webModule.getAttribute("session-manager");
		return getSessionManager(managerName);
	}

	public static DomTemplate getHotDeployConfig() {
		DomTemplate server = getServer();
		if (server == null) {
			return null;
		}
		return server.getElement("hotdeploy-config");
	}

	public static DomTemplate getVirtualServer(String virtualServer) {
		DomTemplate webContainer = getWebContainer();
		if (webContainer == null) {
			return null;
		}
		DomTemplate vs = null;
		List<DomTemplate> virtualServers = webContainer.getElements("virtual-server");
		if (virtualServers == null) {
			return vs;
		}
		for (DomTemplate v : virtualServers) {
			String name = v.getAttribute("name");
			if (!StringUtils.ok(name)) {
				continue;
			}
			// The break makes the first virtual server with a matching name win.
			if (name.equals(virtualServer)) {
				vs = v;
				break;
			}
		}
		return vs;
	}

	public static DomTemplate getSessionManager(String sessionManager) {
		DomTemplate webContainer = getWebContainer();
		if (webContainer == null) {
			return null;
		}
		DomTemplate sm = null;
		DomTemplate managers = webContainer.getElement("session-managers");
		if (managers == null) {
			return sm;
		}
		List<DomTemplate> sessionManagers = managers.getElements("session-manager");
		if (sessionManagers == null) {
			return sm;
		}
		for (DomTemplate m : sessionManagers) {
			String name = m.getAttribute("name");
			if (!StringUtils.ok(name)) {
				continue;
			}
			// There is no break, so when several managers share a name, the last one in the list
			// is returned.
			if (name.equals(sessionManager)) {
				sm = m;
			}
		}
		return sm;
	}

	private static DomTemplate getWebContainer() {
		DomTemplate server = getServer();
		if (server == null) {
			return null;
		}
		return server.getElement("web-container");
	}

	private static DomTemplate getServer() {
		// Returns null when the "rootConfig" global item is not set, which every other lookup here
		// checks for.
		DomTemplate server = (DomTemplate) ConfigProviderGlobals.getGlobalItem("rootConfig");
		return server;
	}
	

	/**
	 * Whether GM SSL is enabled, either by system property or by an enabled,
	 * security-enabled http-listener that has gmssl-enabled set.
	 **/
	public static boolean isEnabledGmssl() {
 		// When this system property is set, it decides alone. For example, "false" disables GM SSL
 		// even if a listener has gmssl-enabled="true".
 		String gmsslProperty = System.getProperty("com.talvazo.enterprise.gmssl.enabled");
		if (gmsslProperty != null){
			return Boolean.parseBoolean(gmsslProperty);
		}
		boolean isEnabled = false;
		DomTemplate server = getServer();
		if (server == null) {
			return isEnabled;
		}
		DomTemplate webContainer = server.getElement("web-container");
		if (webContainer == null) {
			return isEnabled;
		}
		List<DomTemplate> httpListeners = webContainer.getElements("http-listener");
		if (httpListeners == null) {
			return isEnabled;
		}
		for (DomTemplate dom : httpListeners) {
			// A listener counts only if its enabled, security-enabled and gmssl-enabled attributes
			// all parse as true. The first such listener ends the search.
			if(Boolean.parseBoolean(dom.getAttribute("enabled"))){
				if(Boolean.parseBoolean(dom.getAttribute("security-enabled")) && Boolean.parseBoolean(dom.getAttribute("gmssl-enabled"))){
					isEnabled = true;
					break;
				}
			}
		}
		return isEnabled;
	}
}
