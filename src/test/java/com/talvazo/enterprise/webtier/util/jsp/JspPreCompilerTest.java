/*
 * Starts an embedded Tomcat with one DefaultContext that has JSP precompilation on. It then looks
 * for compiled classes in the work directory and for a failure report on the root
 * java.util.logging logger. good.jsp holds a valid expression and bad.jsp a syntax error, so one
 * class file should appear, the other should be missing, and the logged error should name bad.jsp.
 */
package com.talvazo.enterprise.webtier.util.jsp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talvazo.enterprise.webtier.core.DefaultContext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JspPreCompilerTest {

    @TempDir
    Path root;

    @Test
    void jspsAreCompiledAtStartAndABrokenOneIsReported() throws Exception {
        Path docs = Files.createDirectories(root.resolve("app"));
        Files.writeString(docs.resolve("good.jsp"), "<%= 1 + 1 %>");
        Files.writeString(docs.resolve("bad.jsp"), "<% int x = ; %>");
        // The handler collects every record sent to the root logger during start; the finally
        // block removes it.
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger("");
        logger.addHandler(handler);
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(root.toString());
        try {
            DefaultContext context = new DefaultContext();
            context.setName("app");
            context.setPath("/app");
            context.setDocBase(docs.toString());
            // FixContextListener marks the context as configured, so it starts without a web.xml.
            context.addLifecycleListener(new Tomcat.FixContextListener());
            // Turns on compiling the context's JSPs while it starts, not on first request.
            context.setJspPreCompile(true);
            tomcat.getHost().addChild(context);
            tomcat.start();

            // Jasper writes generated classes into package org/apache/jsp under the context work
            // path, e.g. good_jsp.class.
            Path classes = Path.of(context.getWorkPath(), "org/apache/jsp");
            assertTrue(Files.exists(classes.resolve("good_jsp.class")));
            assertFalse(Files.exists(classes.resolve("bad_jsp.class")));
            // String.valueOf turns a null exception message into "null", so contains cannot throw.
            assertTrue(records.stream().anyMatch(r -> r.getMessage().startsWith("JSP precompile of app failed")
                    && r.getThrown() != null && String.valueOf(r.getThrown().getMessage()).contains("bad.jsp")), records.toString());
        } finally {
            logger.removeHandler(handler);
            // stop and destroy run in finally so the server's threads and resources are released
            // even when an assertion fails.
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
