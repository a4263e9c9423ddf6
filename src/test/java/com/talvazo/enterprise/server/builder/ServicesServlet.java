/*
 * Answers two kinds of request. Under /secure it prints the authenticated user's name. Elsewhere
 * it looks up a fixed series of JNDI names and builds one line of key=value pairs, appending the
 * exception text instead of failing the request. ServerServicesTest compares that line with a
 * fixed string.
 */
package com.talvazo.enterprise.server.builder;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/** Looks up its own and the server's JNDI entries; under /secure it names the user. */
public class ServicesServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (req.getServletPath().startsWith("/secure")) {
            resp.getWriter().print("secret for " + req.getRemoteUser());
            return;
        }
        StringBuilder out = new StringBuilder();
        try {
            // Lookups run in order, so the first failing one ends the line with " failed: ..." and
            // omits every later key.
            InitialContext ic = new InitialContext();
            out.append("own=").append(ic.lookup("java:comp/env/greeting"));
            out.append(" linked=").append(query((DataSource) ic.lookup("java:comp/env/jdbc/app")));
            out.append(" global=").append(query((DataSource) ic.lookup("java:comp/env/jdbc/pool")));
            out.append(" answer=").append(ic.lookup("java:comp/env/ns/answer"));
            // The connection only proves that the database is reachable under this name and
            // password, and it is closed at once.
            try (Connection c = DriverManager.getConnection("jdbc:h2:mem:services", "sa", "secret")) {
                out.append(" plain=ok");
            }
        } catch (Exception e) {
            out.append(" failed: ").append(e);
        }
        resp.getWriter().print(out);
    }

    /**
     * Returns 42 through whichever DataSource is given, so the same number shows for both names.
     * rs.next() is not checked because the query always yields one row.
     */
    private static int query(DataSource ds) throws Exception {
        try (Connection c = ds.getConnection(); ResultSet rs = c.createStatement().executeQuery("SELECT 40 + 2")) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
