/*
 * Captures System.out while ServerInfo.main runs and checks that exactly the version line is
 * printed. ServerInfo's full version must be that same version, then CRLF, then an ISO-style date
 * and time.
 */
package com.talvazo.enterprise.webtier.util;

import com.talvazo.enterprise.appserver.common.util.VersionUtil;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerInfoTest {

    @Test
    void mainPrintsTheVersionLineAndTheFullVersionCarriesTheBuildTime() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Auto-flush and UTF-8 match how the buffer is decoded below. The finally block restores
        // the real stdout even if main throws.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            ServerInfo.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals(VersionUtil.getFullVersion() + System.lineSeparator(), buffer.toString(StandardCharsets.UTF_8));
        // The version is inserted into the regex unquoted, so a character such as '.' in it
        // matches any character.
        assertTrue(ServerInfo.getFullVersion().matches(VersionUtil.getFullVersion() + "\\r\\n\\d{4}-\\d\\d-\\d\\dT.*"),
            ServerInfo.getFullVersion());
    }
}
