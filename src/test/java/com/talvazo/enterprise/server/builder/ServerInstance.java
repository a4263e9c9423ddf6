package com.talvazo.enterprise.server.builder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An instance directory made from the shipped layout, on free ports, with one web module, for the server tests.
 */
public class ServerInstance {

    static final String WEB_XML = "<web-app xmlns=\"https://jakarta.ee/xml/ns/jakartaee\" version=\"6.0\">"
        + "<servlet><servlet-name>hi</servlet-name><servlet-class>" + HelloServlet.class.getName()
        + "</servlet-class></servlet><servlet-mapping><servlet-name>hi</servlet-name><url-pattern>/hi</url-pattern>"
        + "</servlet-mapping></web-app>";

    public final Path root;

    public final int httpPort;

    public final int adminPort;

    public ServerInstance(Path root) throws IOException {
        this.root = root;
        this.httpPort = freePort();
        this.adminPort = freePort();
        Path layout = Path.of("001_talvazo/src/main/instance");
        try (Stream<Path> files = Files.walk(layout)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = root.resolve(layout.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        String config = Files.readString(root.resolve("conf/server.config"))
            .replace("adminport=\"8005\"", "adminport=\"" + adminPort + "\"")
            .replace("port=\"8080\"", "port=\"" + httpPort + "\"")
            .replace("<hotdeploy-config/>", "<hotdeploy-config check-interval=\"1\"/>")
            .replace("thread-pool=\"http-thread-pool\"/>",
                "thread-pool=\"http-thread-pool\"><ssl keystore-pass=\"plain-secret\"/></http-listener>")
            .replace("<applications/>", "<applications><web-module name=\"hello\" context-root=\"/configured\""
                + " location=\"${com.talvazo.instanceRoot}/apps/hello\"/></applications>");
        Files.writeString(root.resolve("conf/server.config"), config);
        Path module = root.resolve("apps/hello");
        for (Map.Entry<String, byte[]> e : moduleFiles("<bes-web-app><context-root>/hello</context-root></bes-web-app>")
            .entrySet()) {
            Files.createDirectories(module.resolve(e.getKey()).getParent());
            Files.write(module.resolve(e.getKey()), e.getValue());
        }
    }

    static Map<String, byte[]> moduleFiles(String besWebXml) throws IOException {
        String cls = HelloServlet.class.getName().replace('.', '/') + ".class";
        try (InputStream in = HelloServlet.class.getClassLoader().getResourceAsStream(cls)) {
            return Map.of("WEB-INF/web.xml", WEB_XML.getBytes(StandardCharsets.UTF_8),
                "WEB-INF/bes-web.xml", besWebXml.getBytes(StandardCharsets.UTF_8),
                "WEB-INF/classes/" + cls, in.readAllBytes(), "hello.txt", "hello".getBytes(StandardCharsets.UTF_8),
                "fact.jsp", "<%= 6 * 7 %>".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Writes a WAR of the hello module (bes-web.xml names the session cookie) to the hot-deploy directory. */
    public void dropWar(String name) throws IOException {
        Path temp = root.resolve(name + ".tmp");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temp))) {
            String besWebXml =
                "<bes-web-app><property name=\"sessionCookieName\" value=\"DROPSESSION\"/></bes-web-app>";
            for (Map.Entry<String, byte[]> e : moduleFiles(besWebXml).entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
            }
        }
        Files.move(temp, root.resolve("hotdeploy/" + name + ".war"));
    }

    public ProcessBuilder command(List<String> command) {
        ProcessBuilder pb = new ProcessBuilder(command).directory(root.toFile());
        pb.environment().put("CLASSPATH", System.getProperty("java.class.path"));
        pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
        return pb;
    }

    public List<String> java(String mainClass, String... args) {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "-Dcom.talvazo.instanceRoot=" + root,
            "-Dcom.talvazo.installRoot=" + root, mainClass));
        cmd.addAll(List.of(args));
        return cmd;
    }

    /** The body of GET path, or null while nothing answers 200 there. */
    public String get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + path).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(5000);
            if (c.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }

    public String await(String path, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        String body;
        while ((body = get(path)) == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        return body;
    }

    public void sendStop() throws IOException {
        try (Socket socket = new Socket("127.0.0.1", adminPort); OutputStream out = socket.getOutputStream()) {
            out.write("stop".getBytes(StandardCharsets.US_ASCII));
        }
    }

    public String log() throws IOException {
        File log = root.resolve("console.log").toFile();
        return log.exists() ? Files.readString(log.toPath()) : "";
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
