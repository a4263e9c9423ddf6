/*
 * Writes a black list and a white list under a temp install root, then initializes
 * JndiInjectionChecker while the install root property points there, and checks which
 * JndiCheckBean values allow refuses with a NamingException. It also checks that JndiNameChecker
 * refuses ldap and rmi names and accepts a java: name. The install root property is restored after
 * initialization so other tests see the old value.
 */
package com.talvazo.enterprise.security.jndi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import javax.naming.NamingException;
import javax.naming.Reference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JndiCheckTest {

    @TempDir
    static Path installRoot;

    @BeforeAll
    static void mergeLists() throws Exception {
        Path dir = Files.createDirectories(installRoot.resolve("conf/security/jndiSecurity"));
        // a whole-class rule followed by a property rule of the same class, then more rules
        Files.writeString(dir.resolve("jndiBlackList"), "java.util.Date\njava.util.Date[@time]=0\n"
                + "javax.naming.Reference[@className]=evil.*\n!com.sun.rowset.JdbcRowSetImpl\n");
        // evil.Allowed also matches the black list's evil.* rule, so this entry is what lets it
        // pass.
        Files.writeString(dir.resolve("jndiWhiteList"), "javax.naming.Reference[@className]=evil.Allowed\n");
        // setProperty returns the previous value, kept for the finally block.
        String old = System.setProperty("com.talvazo.installRoot", installRoot.toString());
        try {
            // Class.forName initializes the class, so whatever its initialization reads from the
            // install root comes from these files.
            Class.forName(JndiInjectionChecker.class.getName());
        } finally {
            if (old == null) {
                System.clearProperty("com.talvazo.installRoot");
            } else {
                System.setProperty("com.talvazo.installRoot", old);
            }
        }
    }

    @Test
    void blackListRefusesAndWhiteListWins() throws Exception {
        // The whole-class rule refuses any Date, and the message names the class.
        NamingException e = assertThrows(NamingException.class, () -> JndiInjectionChecker.allow(new JndiCheckBean(new Date())));
        assertTrue(e.getMessage().contains("Class java.util.Date"), e.getMessage());
        // rules after the whole-class one are still loaded
        assertThrows(NamingException.class, () -> JndiInjectionChecker.allow(new JndiCheckBean(new Reference("evil.Thing"))));
        // The white list entry wins over the black list pattern.
        assertDoesNotThrow(() -> JndiInjectionChecker.allow(new JndiCheckBean(new Reference("evil.Allowed"))));
        // the default list: remote factory locations and the bean factory
        assertThrows(NamingException.class, () -> JndiInjectionChecker.allow(
                new JndiCheckBean(new Reference("x.Y", "x.Factory", "http://example.invalid/"))));
        // Bean built from a class, a property name and a value: a factoryClassName of the bean
        // factory is refused by the default list.
        assertThrows(NamingException.class, () -> JndiInjectionChecker.allow(new JndiCheckBean(Reference.class,
                "factoryClassName", "org.apache.naming.factory.BeanFactory")));
        // A local factory with no remote location passes the default list.
        assertDoesNotThrow(() -> JndiInjectionChecker.allow(new JndiCheckBean(new Reference("javax.sql.DataSource",
                "com.talvazo.enterprise.gjc.spi.BasicDataSourceFactory", null))));
    }

    @Test
    void namesWithRemoteSchemesAreRefused() throws Exception {
        // ldap and rmi URL names are refused; a plain java: name passes.
        assertThrows(NamingException.class, () -> JndiNameChecker.checkJndiName("ldap://example.invalid/o=x"));
        assertThrows(NamingException.class, () -> JndiNameChecker.checkJndiName("rmi://example.invalid/x"));
        assertDoesNotThrow(() -> JndiNameChecker.checkJndiName("java:comp/env/jdbc/ds"));
    }
}
