/*
 * Answers each GET with "hello from " and the request's context path, so a test can tell under
 * which context root the module was deployed.
 */
package com.talvazo.enterprise.server.builder;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class HelloServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.getWriter().print("hello from " + req.getContextPath());
    }
}
