/*
 * Parses server XML through ConfigProviderHelper.parseServer into a DomTemplate tree. The tests
 * check the defaults and the elements the parser injects, the failure on a missing required
 * attribute, and that encrypted values are decrypted on reading and encrypted again when
 * DomTemplate.persistence writes them. The last test shows that values tagged by another
 * registered provider are decrypted as well.
 */
package com.talvazo.enterprise.config.miniparser;

import com.talvazo.enterprise.config.provider.CipherAlgorithmProviderFactory;
import com.talvazo.enterprise.config.provider.ConfigProviderHelper;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerConfigParserTest {

    /**
     * The smallest listener used here carries a name, a port and a thread pool; removing the port
     * makes parsing fail, as the second test shows.
     */
    private static final String LISTENER =
            "<web-container><http-listener name=\"l1\" port=\"8080\" thread-pool=\"p\"/></web-container>";

    @TempDir
    Path instanceRoot;

    @Test
    void defaultsAndInjectorsFillAMinimalFile() {
        // The file sets only the listener, yet the result gains graceful-shutdown, a
        // max-connections of 10000, a file auth realm whose pathname keeps the instanceRoot
        // placeholder unexpanded, and module log levels.
        DomTemplate server = ConfigProviderHelper.parseServer("<server>" + LISTENER + "</server>");

        assertEquals("true", server.getAttribute("graceful-shutdown"));
        DomTemplate listener = server.getElement("web-container").getElement("http-listener");
        assertEquals("10000", listener.getAttribute("max-connections"));
        DomTemplate realm = server.getElement("security-service").getElement("auth-realm");
        assertEquals("file", realm.getAttribute("name"));
        assertEquals("${com.talvazo.instanceRoot}/conf/security/keyfile", realm.getAttribute("pathname"));
        assertFalse(server.getElement("log-service").getElements("module-log-level").isEmpty());
    }

    @Test
    void missingRequiredAttributeFails() {
        String config = "<server><web-container><http-listener name=\"l1\" thread-pool=\"p\"/></web-container></server>";
        // The exception message must name the missing attribute, port.
        ConfigBindingException ex = assertThrows(ConfigBindingException.class, () -> ConfigProviderHelper.parseServer(config));
        assertTrue(ex.getMessage().contains("port"), ex.getMessage());
    }

    @Test
    void encryptedValuesAreDecryptedOnParseAndWrittenBackEncrypted() throws Exception {
        // The instanceRoot property is set only for this test; restore afterwards puts back the
        // old value, or clears the property if there was none.
        String old = System.setProperty("com.talvazo.instanceRoot", instanceRoot.toString());
        try {
            // This cipher text comes from the default provider, which is why the written output is
            // expected to hold {AES} values.
            String cipher = CipherAlgorithmProviderFactory.getInstance().encrypt("secret");
            DomTemplate server = ConfigProviderHelper.parseServer("<server>" + LISTENER
                    + "<security-service default-realm=\"file\"><auth-realm class-name=\"x.Realm\"/></security-service>"
                    + "<resources><jdbc-resource driver-class-name=\"org.h2.Driver\" resource-type=\"javax.sql.DataSource\""
                    + " url=\"jdbc:h2:mem:x\" username=\"sa\" password=\"" + cipher + "\">"
                    + "<property name=\"password\" value=\"" + cipher + "\"/></jdbc-resource></resources></server>");

            DomTemplate resource = server.getElement("resources").getElement("jdbc-resource");
            assertEquals("secret", resource.getAttribute("password"));
            assertEquals("secret", resource.getElement("property").getAttribute("value"));
            // Already encrypted: nothing asks for the file to be rewritten.
            assertFalse(resource.getElement("property").hasNeedEncryptedAttributes());
            // An auth-realm without a name is read by the injector; writing back must still work.
            String written = write(server);
            assertFalse(written.contains("secret"), written);
            assertTrue(written.contains("<auth-realm class-name=\"x.Realm\""), written);
            assertTrue(written.contains("password=\"{AES}") && written.contains("value=\"{AES}"), written);
        } finally {
            restore(old);
        }
    }

    @Test
    void valuesOfAnotherRegisteredProviderAreDecrypted() throws Exception {
        // Parses with DomTemplateParser directly, skipping parseServer's defaults. The "{REV}"
        // value is decrypted by ReversingCipherAlgorithmProvider, which reverses the text back to
        // secret.
        DomTemplate server = new DomTemplateParser().parse(
                javax.xml.stream.XMLInputFactory.newFactory().createXMLStreamReader(
                        new StringReader("<server password=\"{REV}terces\"/>")));
        assertEquals("secret", server.getAttribute("password"));
    }

    private static String write(DomTemplate domTemplate) throws Exception {
        // Writes into memory so the assertions can search the produced XML as text.
        StringWriter out = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newFactory().createXMLStreamWriter(out);
        DomTemplate.persistence(new IndentingXMLStreamWriter(writer), domTemplate);
        writer.close();
        return out.toString();
    }

    /**
     * Clears the property when the old value was null, because System.setProperty does not accept
     * a null value.
     */
    private static void restore(String old) {
        if (old == null) {
            System.clearProperty("com.talvazo.instanceRoot");
        } else {
            System.setProperty("com.talvazo.instanceRoot", old);
        }
    }
}
