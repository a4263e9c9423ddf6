package com.talvazo.enterprise.springboot.autoconfigure;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.naming.InitialContext;
import javax.sql.DataSource;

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
        return request.getRemoteAddr();
    }

    @GetMapping("/thread")
    String thread() {
        return Thread.currentThread().getName();
    }

    @GetMapping("/orders")
    String orders() throws Exception {
        DataSource dataSource = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/orders");
        try (Connection connection = dataSource.getConnection();
                ResultSet rows = connection.createStatement().executeQuery("select item from orders")) {
            rows.next();
            return dataSource.getClass().getSimpleName() + " " + rows.getString(1);
        }
    }

    @GetMapping("/big")
    String big() {
        return "tuning ".repeat(2000);
    }
}
