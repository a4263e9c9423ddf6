/*
 * Stands in for the license server of license-manager mode (com.talvazo.appserv.lic.manager),
 * which is not available. It listens on 127.0.0.1 and answers every request with a refusal:
 * {"success":false,"data":false,"errorMessage":...}. It never grants a license.
 */
package com.talvazo.appserv.lic.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class RefusingLicenseServer implements AutoCloseable {

    private static final byte[] REFUSAL =
            "{\"success\":false,\"data\":false,\"errorMessage\":\"License refused.\"}".getBytes(StandardCharsets.UTF_8);

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    /**
     * Starts on the given port of 127.0.0.1; port 0 takes a free port.
     */
    public RefusingLicenseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            try (InputStream in = exchange.getRequestBody()) {
                in.readAllBytes();
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, REFUSAL.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(REFUSAL);
            }
        });
        server.start();
    }

    /**
     * Example: "http://127.0.0.1:41234".
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Number of requests answered so far.
     */
    public int getRequestCount() {
        return requests.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Runs until killed: java ... RefusingLicenseServer [port]
     */
    public static void main(String[] args) throws IOException {
        RefusingLicenseServer s = new RefusingLicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Refusing license server at " + s.getUrl());
    }
}
