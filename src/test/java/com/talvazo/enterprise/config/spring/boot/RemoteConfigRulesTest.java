/*
 * Checks the rules the remote configuration follows, without starting a web server. One test
 * builds NacosConfigProvider directly from a ConfigProviderFactory over a single map property
 * source and compares the text it fetches. Another runs RemoteConfigContextInitializer on a bare
 * GenericApplicationContext against a ZooKeeper node and reads the environment it fills. The third
 * starts a child JVM whose environment variables name a different provider, server and node than
 * its property source does. The Nacos and ZooKeeper servers come from RemoteServers and are shared
 * by every test in the JVM.
 */
package com.talvazo.enterprise.config.spring.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talvazo.enterprise.config.spring.boot.listener.RemoteConfigContextInitializer;
import com.talvazo.enterprise.config.spring.boot.provider.ConfigProviderFactory;
import com.talvazo.enterprise.config.spring.boot.provider.NacosConfigProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;

/**
 * Rules behind the remote configuration: the Nacos data id, YAML or properties parsing by extension, and the
 * environment variables that override the settings.
 */
class RemoteConfigRulesTest {

    /**
     * Provider given by class name as text, the form the settings carry.
     */
    private static final String ZK_PROVIDER = "com.talvazo.enterprise.config.spring.boot.provider.ZooKeeperConfigProvider";

    @Test
    void nacosDataIdIsPrefixOrApplicationNameThenProfileThenExtension() throws Exception {
        // One data id per candidate name in the same group, so the returned text shows which name
        // the provider built.
        RemoteServers.nacos().publish("rules-pre-dev.yaml", "DEFAULT_GROUP", "x=prefix");
        RemoteServers.nacos().publish("rules-app-dev.yaml", "DEFAULT_GROUP", "x=name");
        // Copied into a HashMap so a prefix can be added for the second lookup; the Map.of result
        // cannot be changed.
        Map<String, Object> settings = new HashMap<>(Map.of(
                "spring.cloud.nacos.config.server-addr", RemoteServers.nacos().getServerAddr(),
                "spring.application.name", "rules-app", "spring.profiles.active", "dev",
                "spring.cloud.nacos.config.file-extension", "yaml"));
        // Without a prefix the data id is rules-app, then -dev from the profile, then .yaml, i.e.
        // rules-app-dev.yaml, whose text is "x=name".
        assertEquals("x=name", new NacosConfigProvider(factory(settings)).getConfigText());
        // With a prefix set the provider asks for rules-pre-dev.yaml instead, so the prefix takes
        // the place of the application name.
        settings.put("spring.cloud.nacos.config.prefix", "rules-pre");
        assertEquals("x=prefix", new NacosConfigProvider(factory(settings)).getConfigText());
    }

    @Test
    void yamlOnlyForLowerCaseYmlOrYaml() throws Exception {
        // Nested YAML: read as YAML it flattens to a.b=1.
        RemoteServers.zkWrite("/rules/nested", "a:\n  b: 1\n");
        assertEquals("1", initialize("yaml").getProperty("a.b"));
        // Upper-case "YML" is not taken as YAML, so the text is read as properties: the line "  b:
        // 1" gives key b with value 1 and there is no a.b.
        ConfigurableEnvironment upper = initialize("YML");
        assertNull(upper.getProperty("a.b"));
        assertEquals("1", upper.getProperty("b"));
    }

    @Test
    void environmentVariablesOverrideProviderClassAndZooKeeperSettings(@TempDir Path dir) throws Exception {
        // The node the environment variables point at, unlike the /none node and unreachable
        // server in Child's settings.
        RemoteServers.zkWrite("/rules/env", "x=from-env-node");
        // Environment variables can only be given to a new process, so the check runs in a child
        // JVM with this JVM's class path.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Child.class.getName());
        pb.environment().put("CONFIG_PROVIDER_CLASS", ZK_PROVIDER);
        pb.environment().put("ZK_SERVER_CONNECT_STRING", RemoteServers.zk().getConnectString());
        // Node given without its leading slash.
        pb.environment().put("ZK_CONFIG_NODE", "rules/env");
        // Output and errors go to one file, read after the child has exited.
        Process process = pb.redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start();
        process.waitFor();
        String out = new String(Files.readAllBytes(dir.resolve("out")), StandardCharsets.UTF_8);
        // The child's output is the failure message, so a stack trace from the child shows when
        // the exit code is not 0.
        assertEquals(0, process.exitValue(), out);
        // Takes the first line starting with "x="; if there is none, the whole output is compared
        // so the failure shows it.
        assertEquals("x=from-env-node", out.lines().filter(l -> l.startsWith("x=")).findFirst().orElse(out));
    }

    /**
     * Settings that name another provider, server and node than the environment does.
     */
    public static class Child {
        public static void main(String[] args) {
            GenericApplicationContext context = new GenericApplicationContext();
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("local", Map.of(
                    "server.bes.spring.boot.config-provider.class", NacosConfigProvider.class.getName(),
                    "spring.cloud.zookeeper.connect-string", "127.0.0.1:1", "spring.cloud.zookeeper.node", "/none",
                    "spring.cloud.zookeeper.timeout", "5")));
            new RemoteConfigContextInitializer().initialize(context);
            System.out.println("x=" + context.getEnvironment().getProperty("x"));
            // Ends the child even though the provider's client stays open, and gives the parent
            // the 0 exit code it checks.
            System.exit(0);
        }
    }

    /**
     * The local map source is added first, so the initializer finds the ZooKeeper provider, the
     * shared server, node /rules/nested and the given file-extension there; the environment it
     * filled is returned.
     */
    private static ConfigurableEnvironment initialize(String extension) throws Exception {
        GenericApplicationContext context = new GenericApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("local", Map.of(
                "server.bes.spring.boot.config-provider.class", ZK_PROVIDER,
                "spring.cloud.zookeeper.connect-string", RemoteServers.zk().getConnectString(),
                "spring.cloud.zookeeper.node", "/rules/nested", "spring.cloud.zookeeper.file-extension", extension)));
        new RemoteConfigContextInitializer().initialize(context);
        return context.getEnvironment();
    }

    /**
     * Each call wraps the current settings in a new one-source MutablePropertySources, so a
     * factory built after the map changes sees the new entry.
     */
    private static ConfigProviderFactory factory(Map<String, Object> settings) {
        MutablePropertySources sources = new MutablePropertySources();
        sources.addFirst(new MapPropertySource("local", settings));
        return new ConfigProviderFactory(sources);
    }
}
