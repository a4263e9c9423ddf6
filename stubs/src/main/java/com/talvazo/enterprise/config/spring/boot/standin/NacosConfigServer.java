/*
 * Stands in for a Nacos config server, which has no served build. It listens on 127.0.0.1 and speaks
 * the HTTP config endpoints that nacos-client 1.4.8 calls: GET /nacos/v1/cs/configs (get a config,
 * 404 when absent), POST /nacos/v1/cs/configs (publish one) and POST /nacos/v1/cs/configs/listener
 * (long poll: answers the listened ids whose content differs from the MD5 the client sent, at once
 * or when one changes, else empty after the client's Long-Pulling-Timeout). Configs live in memory.
 */
package com.talvazo.enterprise.config.spring.boot.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NacosConfigServer implements AutoCloseable {

    private static final String WORD = "\u0002";
    private static final String LINE = "\u0001";

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, String> configs = new ConcurrentHashMap<>();

    /**
     * Starts on the given port of 127.0.0.1; port 0 takes a free port.
     */
    public NacosConfigServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "nacos-config-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/nacos/v1/cs/configs", this::handle);
        server.start();
    }

    /**
     * Example: "127.0.0.1:41234", the form spring.cloud.nacos.config.server-addr takes.
     */
    public String getServerAddr() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Sets (or with null removes) the content of a config of the public namespace and wakes the long polls.
     */
    public void publish(String dataId, String group, String content) {
        publish(dataId, group, null, content);
    }

    public void publish(String dataId, String group, String tenant, String content) {
        String key = key(dataId, group, tenant);
        synchronized (configs) {
            if (content == null) {
                configs.remove(key);
            } else {
                configs.put(key, content);
            }
            configs.notifyAll();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.endsWith("/listener") && "POST".equals(method)) {
            long hold = Long.parseLong(header(exchange, "Long-Pulling-Timeout", "30000"));
            boolean noHangup = "true".equals(header(exchange, "Long-Pulling-Timeout-No-Hangup", "false"));
            String changed = listen(params.getOrDefault("Listening-Configs", ""), noHangup ? 0 : hold - 500);
            send(exchange, 200, URLEncoder.encode(changed, StandardCharsets.UTF_8));
        } else if ("GET".equals(method)) {
            String content = configs.get(key(params.get("dataId"), params.get("group"), params.get("tenant")));
            send(exchange, content == null ? 404 : 200, content == null ? "config data not exist" : content);
        } else if ("POST".equals(method)) {
            publish(params.get("dataId"), params.get("group"), params.get("tenant"), params.get("content"));
            send(exchange, 200, "true");
        } else {
            send(exchange, 405, "");
        }
    }

    private String listen(String listening, long holdMillis) {
        long end = System.currentTimeMillis() + holdMillis;
        synchronized (configs) {
            while (true) {
                String changed = changed(listening);
                long left = end - System.currentTimeMillis();
                if (!changed.isEmpty() || left <= 0) {
                    return changed;
                }
                try {
                    configs.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return changed;
                }
            }
        }
    }

    /**
     * Each listened line is dataId^2group^2md5[^2tenant]^1; a changed one is answered as dataId^2group[^2tenant]^1.
     */
    private String changed(String listening) {
        StringBuilder sb = new StringBuilder();
        for (String line : listening.split(LINE)) {
            String[] f = line.split(WORD, -1);
            if (f.length < 3) {
                continue;
            }
            String tenant = f.length > 3 ? f[3] : null;
            if (!md5(configs.get(key(f[0], f[1], tenant))).equals(f[2])) {
                sb.append(f[0]).append(WORD).append(f[1]);
                if (tenant != null) {
                    sb.append(WORD).append(tenant);
                }
                sb.append(LINE);
            }
        }
        return sb.toString();
    }

    private static String key(String dataId, String group, String tenant) {
        String g = group == null || group.isBlank() ? "DEFAULT_GROUP" : group;
        return dataId + WORD + g + WORD + (tenant == null ? "" : tenant);
    }

    private static String md5(String content) {
        if (content == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parse(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String header(HttpExchange exchange, String name, String defaultValue) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? defaultValue : value;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        synchronized (configs) {
            configs.notifyAll();
        }
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Runs until killed: java ... NacosConfigServer [port]. Configs are published with
     * curl -d dataId=ID -d group=GROUP --data-urlencode content@FILE http://ADDR/nacos/v1/cs/configs
     */
    public static void main(String[] args) throws IOException {
        NacosConfigServer s = new NacosConfigServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Nacos config server at " + s.getServerAddr());
    }
}
