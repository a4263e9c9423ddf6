/*
 * Supplies default module-log-level children for the log-service element through
 * MultipleElementsInjector. The seven entries are identified by module-name, and each one is added
 * after the real children are parsed only when no existing child has that module-name. Each entry
 * sets a level and a semicolon-separated list of logger names.
 */
package com.talvazo.enterprise.config.miniparser.injectors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogServiceInjector extends MultipleElementsInjector {

    @Override
    protected String getTagName() {
        return "module-log-level";
    }

    @Override
    protected String getUniqueAttributeName() {
        // An existing child with module-name "web" suppresses the whole default web entry;
        // defaults are not merged into an element that is already there.
        return "module-name";
    }

    @Override
    protected List<Map<String, String>> getAttributes() {
        // Builds a new list on every call; its order is the order in which missing entries are
        // appended.
        List<Map<String, String>> logs = new ArrayList<>();

        Map<String, String> core = new HashMap<>();
        core.put("module-name", "core");
        core.put("level", "INFO");
        // All logger names go into a single attribute string, separated by semicolons.
        core.put("logger-names", "com.talvazo.enterprise.appserver.admin.launcher;com.talvazo.enterprise.appserver.startup;com.talvazo.patch;com.talvazo.appserv.lic");
        logs.add(core);

        Map<String, String> configuration = new HashMap<>();
        configuration.put("module-name", "configuration");
        configuration.put("level", "INFO");
        configuration.put("logger-names", "com.talvazo.enterprise.config;com.talvazo.enterprise.remoting;com.talvazo.enterprise.appserver.serverbeans");
        logs.add(configuration);



        Map<String, String> web = new HashMap<>();
        web.put("module-name", "web");
        web.put("level", "INFO");
        web.put("logger-names", "com.talvazo.enterprise.server.builder;com.talvazo.enterprise.web;com.talvazo.enterprise.webtier;org.apache.el;com.talvazo.enterprise.naming;com.talvazo.enterprise.jasper;com.talvazo.web.sm");
        logs.add(web);

        Map<String, String> deployment = new HashMap<>();
        deployment.put("module-name", "deployment");
        deployment.put("level", "INFO");
        deployment.put("logger-names", "com.talvazo.enterprise.appserv.deployment");
        logs.add(deployment);

        Map<String, String> jdbc = new HashMap<>();
        jdbc.put("module-name", "jdbc");
        jdbc.put("level", "INFO");
        jdbc.put("logger-names", "com.talvazo.enterprise.gjc");
        logs.add(jdbc);

        Map<String, String> jmx = new HashMap<>();
        jmx.put("module-name", "jmx");
        jmx.put("level", "INFO");
        jmx.put("logger-names", "com.talvazo.enterprise.admin.mbeanserver");
        logs.add(jmx);

        Map<String, String> gmssl = new HashMap<>();
        gmssl.put("module-name", "gmssl");
        // This last entry is the only one at WARNING; the other six use INFO.
        gmssl.put("level", "WARNING");
        gmssl.put("logger-names", "com.talvazo.enterprise.cipher.jsse");
        logs.add(gmssl);

        return logs;
    }

    @Override
    public String supportNavigatorPath() {
        return "server/log-service";
    }
}
