/*
 * Runs the registration tool and the license checks, each in a child JVM started by run, with the
 * install root pointed at a JUnit temporary directory, and asserts on the text the child prints.
 * The two auth tests run AuthProbe once without and once with the license manager system property.
 * The last test calls LicenseRequester inside this JVM against a license server that refuses every
 * request. The child's stdout and stderr are merged into one file, which is read after the child
 * exits.
 */
package com.talvazo.appserv.lic;

import com.talvazo.appserv.lic.client.LicenseRemoteException;
import com.talvazo.appserv.lic.client.handler.LicenseHandler;
import com.talvazo.appserv.lic.client.handler.LicenseRequester;
import com.talvazo.appserv.lic.client.info.ApplicationInfo;
import com.talvazo.appserv.lic.standin.RefusingLicenseServer;
import com.talvazo.appserv.lic.support.appserver.AppServerPaths;
import com.talvazo.appserv.lic.util.LicenseHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The license jobs from their start, each in a fresh JVM: the license mode is fixed once per JVM.
 */
class LicenseJobsTest {

    @TempDir
    Path home;

    @Test
    void registrationToolCommands() throws Exception {
        // The help text must name all three commands.
        assertThat(run(List.of(), RegistrationTool.class, "help"))
                .contains("gen-regcode", "import-lic", "view-lic");

        Path reg = Files.createDirectories(home.resolve("reg"));
        String out = run(List.of(), RegistrationTool.class, "gen-regcode", "--workdir=" + reg);
        // The printed register code must be 32 uppercase hex digits, and that same code must
        // appear in bes.reg.txt in the work directory given to gen-regcode.
        Matcher m = Pattern.compile("Register code: ([0-9A-F]{32})").matcher(out);
        assertThat(m.find()).as(out).isTrue();
        assertThat(Files.readString(reg.resolve("bes.reg.txt"))).contains(m.group(1));

        Path lic = Files.createDirectories(home.resolve("in")).resolve("bes.lic.txt");
        // The license file is a comment line followed by the hex form of two key=value lines. The
        // import is refused because the install time cannot be recorded, and no bes.lic is left
        // under license/.
        Files.writeString(lic, "# license\n" + toHex("Customer.name=Someone\nProduct.title=BES\n"));
        assertThat(run(List.of(), RegistrationTool.class, "import-lic", "--sourcepath=" + lic))
                .contains("Failed to import the license: Failed to record the install time of the license.");
        assertThat(home.resolve("license/bes.lic")).doesNotExist();

        // Since the import failed, view-lic finds nothing installed.
        assertThat(run(List.of(), RegistrationTool.class, "view-lic")).contains("No valid license is installed.");
    }

    @Test
    void authRefusesInFileMode() throws Exception {
        // Without the manager property the probe runs in file mode: both checks are refused with
        // LicenseInvalidException, with different messages, and no license data is read.
        String out = run(List.of(), AuthProbe.class);
        assertThat(out).contains("manager=false", "licData=null",
                "check refused: LicenseInvalidException: Failed to record the install time of the license.",
                "expiry refused: LicenseInvalidException: The license is not valid or has been tampered with.");
    }

    @Test
    void authRefusesInManagerMode() throws Exception {
        try (RefusingLicenseServer server = new RefusingLicenseServer(0)) {
            // The property value joins the server URL, "ns" and "grp" with "|". In manager mode
            // both checks end in LicenseExpiryException, and a license cache object exists even
            // though no license data was read.
            String out = run(List.of("-Dcom.talvazo.appserv.lic.manager=" + server.getUrl() + "|ns|grp"), AuthProbe.class);
            assertThat(out).contains("manager=true", "licData=null", "cache=true",
                    "check refused: LicenseExpiryException", "expiry refused: LicenseExpiryException");
        }
    }

    @Test
    void licenseServerRefusalComesBackAsRemoteException() throws Exception {
        try (RefusingLicenseServer server = new RefusingLicenseServer(0)) {
            // The current application info is static, so the finally block resets it to null and
            // later tests in this JVM do not see this value.
            LicenseRequester.setCurrentAppInfo(new ApplicationInfo());
            LicenseRemoteException e = assertThrows(LicenseRemoteException.class,
                    () -> new LicenseRequester().applyLicense("key", "signature", List.of(server.getUrl())));
            assertThat(e.getMessage()).isEqualTo("Please check license server " + server.getUrl());
            // The refusal must come from exactly one request to the server.
            assertThat(server.getRequestCount()).isEqualTo(1);
        } finally {
            LicenseRequester.setCurrentAppInfo(null);
        }
    }

    /** Calls the license API the server start and the info endpoint use, and prints the outcome. */
    public static class AuthProbe {
        /**
         * Each outcome is printed on its own line, and exceptions are caught so that a refused
         * check does not stop the lines after it.
         */
        public static void main(String[] args) {
            String root = AppServerPaths.installRoot;
            System.out.println("manager=" + Auth.isLicManager());
            try {
                System.out.println("check passed: " + Auth.check(root, "WEB", "Standard"));
            } catch (Exception e) {
                System.out.println("check refused: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            try {
                System.out.println("expiry passed: " + Auth.queryExpiry(root));
            } catch (Exception e) {
                System.out.println("expiry refused: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            System.out.println("licData=" + LicenseHelper.readLicData());
            // The cache line is printed only in manager mode, because only there is the handler's
            // cache asked for.
            if (Auth.isLicManager()) {
                System.out.println("cache=" + (LicenseHandler.getInstance().getLicenseCache() != null));
            }
        }
    }

    /**
     * Builds the java command from this JVM's java.home and class path, then adds the installRoot
     * property, the extra options, the main class and its arguments. The options must come before
     * the class name, or java would pass them on as program arguments. The run fails the test if
     * the child takes longer than 60 seconds. redirectOutput truncates out.txt, so the text
     * returned belongs only to this run.
     */
    private String run(List<String> opts, Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Dcom.talvazo.installRoot=" + home));
        cmd.addAll(opts);
        cmd.add(main.getName());
        cmd.addAll(List.of(args));
        File log = home.resolve("out.txt").toFile();
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        assertThat(p.waitFor(60, TimeUnit.SECONDS)).isTrue();
        return Files.readString(log.toPath());
    }

    /**
     * Writes each UTF-8 byte as two uppercase hex digits, so "AB" becomes "4142".
     */
    private static String toHex(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
