package com.talvazo.enterprise.webtier.util;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ServerInfoTest {

    @Test
    void mainPrintsTheVersionLine() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            ServerInfo.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("BES/9.5.5" + System.lineSeparator(), buffer.toString(StandardCharsets.UTF_8));
    }
}
