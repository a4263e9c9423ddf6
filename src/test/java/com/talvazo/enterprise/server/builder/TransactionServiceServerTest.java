/*
 * Runs the standalone server with transaction-service enabled, class-path jar scanning off and a
 * module tx. The module's web.xml is ServerInstance.WEB_XML with HelloServlet swapped for
 * LookupServlet (reached at /tx/hi), plus a /leak mapping for LeakServlet. Requests must come in
 * order: /leak begins a transaction and returns without ending it, then /hi reads the manager's
 * active count before starting its own. So leftOpen=0 shows the leaked transaction was ended once
 * its request finished. Afterwards the txlog directory must hold files, and the server must stop
 * within 30 seconds.
 */
package com.talvazo.enterprise.server.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.transaction.TransactionManager;
import jakarta.transaction.UserTransaction;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.naming.InitialContext;

import org.apache.geronimo.transaction.manager.TransactionManagerImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The standalone server with transaction-service enabled: a web module looks up the manager and the
 * user transaction under java:comp, and a transaction a request leaves open is rolled back.
 */
class TransactionServiceServerTest {

    @Test
    void webModuleLooksUpTheTransactionManagerAndUserTransaction(@TempDir Path dir) throws Exception {
        ServerInstance inst = new ServerInstance(dir);
        Path config = dir.resolve("conf/server.config");
        // Each replace targets an exact default element. The log-file-dir value is relative, and
        // the txlog check later resolves it against the instance directory.
        Files.writeString(config, Files.readString(config)
                .replace("<http-service/>", "<http-service><jar-scanner scan-class-path=\"false\"/></http-service>")
                .replace("<transaction-service/>", "<transaction-service enabled=\"true\" log-file-dir=\"txlog\"/>")
                .replace("</applications>", "<web-module name=\"tx\" context-root=\"/tx\""
                        + " location=\"${com.talvazo.instanceRoot}/apps/tx\"/></applications>"));
        Path webXml = dir.resolve("apps/tx/WEB-INF/web.xml");
        Files.createDirectories(webXml.getParent());
        // The first replace swaps only the servlet class name. The second appends a second servlet
        // and mapping before the closing tag.
        Files.writeString(webXml, ServerInstance.WEB_XML.replace(HelloServlet.class.getName(),
                LookupServlet.class.getName()).replace("</web-app>", "<servlet><servlet-name>leak</servlet-name>"
                + "<servlet-class>" + LeakServlet.class.getName() + "</servlet-class></servlet><servlet-mapping>"
                + "<servlet-name>leak</servlet-name><url-pattern>/leak</url-pattern></servlet-mapping></web-app>"));
        Process server = inst.command(List.of("sh", "bin/startserver"))
                .redirectErrorStream(true).redirectOutput(dir.resolve("console.log").toFile()).start();
        try {
            assertEquals("begun", inst.await("/tx/leak", 60_000), inst.log());
            // same=true means both lookups gave the same object. A status of 0 is
            // jakarta.transaction.Status.STATUS_ACTIVE.
            assertEquals("same=true status=0 leftOpen=0", inst.get("/tx/hi"), inst.log());
            assertTrue(dir.resolve("txlog").toFile().list().length > 0, inst.log());
            inst.sendStop();
            assertTrue(server.waitFor(30, TimeUnit.SECONDS), inst.log());
        } finally {
            server.destroyForcibly();
        }
    }

    /** Leaves its transaction open: the cleanup valve rolls it back. */
    public static class LeakServlet extends HttpServlet {

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                ((UserTransaction) new InitialContext().lookup("java:comp/UserTransaction")).begin();
                resp.getWriter().print("begun");
            } catch (Exception e) {
                // doGet may only throw IOException or ServletException, so lookup and begin
                // failures are wrapped.
                throw new IOException(e);
            }
        }
    }

    public static class LookupServlet extends HttpServlet {

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                InitialContext context = new InitialContext();
                TransactionManager manager = (TransactionManager) context.lookup("java:comp/TransactionManager");
                UserTransaction transaction = (UserTransaction) context.lookup("java:comp/UserTransaction");
                // The cast requires the looked-up manager to be the Geronimo implementation. The
                // count is read before begin so this request's own transaction is not included.
                long leftOpen = ((TransactionManagerImpl) manager).getActiveCount();
                transaction.begin();
                // The status is read between begin and rollback so it reports the active state.
                // The rollback leaves no transaction of this request behind.
                int status = manager.getStatus();
                transaction.rollback();
                // == compares identity, so same=true needs one object that serves as both
                // TransactionManager and UserTransaction.
                resp.getWriter().print("same=" + (manager == transaction) + " status=" + status
                        + " leftOpen=" + leftOpen);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }
}
