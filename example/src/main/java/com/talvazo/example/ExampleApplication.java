/*
 * Starts a Spring Boot web application with one endpoint that answers a greeting after an optional
 * delay, so a request can still be running when the server is asked to stop.
 */
package com.talvazo.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /** {@code /?delay=3000} answers after three seconds: a graceful stop waits for it. */
    @GetMapping("/")
    public String hello(@RequestParam(defaultValue = "0") long delay) throws InterruptedException {
        // A negative delay makes Thread.sleep throw IllegalArgumentException instead of answering.
        Thread.sleep(delay);
        return "Hello from the BES web server\n";
    }
}
