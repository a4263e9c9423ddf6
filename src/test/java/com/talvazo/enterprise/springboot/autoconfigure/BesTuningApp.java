/*
 * A minimal Boot application with three GET endpoints for the tuning tests. They return the
 * caller's address, the name of the thread serving the request, and a large body.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The application the server.bes.* tuning tests start.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@RestController
class BesTuningApp {

    @GetMapping("/remote")
    String remote(HttpServletRequest request) {
        // Returns the remote address the server recorded for the connection.
        return request.getRemoteAddr();
    }

    @GetMapping("/thread")
    String thread() {
        return Thread.currentThread().getName();
    }

    @GetMapping("/big")
    String big() {
        // Seven characters repeated 2000 times gives a 14000-character body.
        return "tuning ".repeat(2000);
    }
}
