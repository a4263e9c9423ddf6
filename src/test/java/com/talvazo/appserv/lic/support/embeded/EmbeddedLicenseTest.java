/*
 * Checks the license rules of EmbeddedLicense against an empty temporary install root. The
 * version, title and product type checks are declared on AppServerLicenseManager and are reached
 * through reflection on an instance built by LiteLicManagerBuilder.
 */
package com.talvazo.appserv.lic.support.embeded;

import com.talvazo.appserv.lic.exception.LicenseInvalidException;
import com.talvazo.appserv.lic.exception.UnsupportFeatureException;
import com.talvazo.appserv.lic.exception.UnsupportTitleException;
import com.talvazo.appserv.lic.exception.UnsupportVersionException;
import com.talvazo.appserv.lic.support.appserver.AppServerLicenseManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;

import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The feature, product type, version and title checks every license read goes through.
 */
class EmbeddedLicenseTest {

    @TempDir
    Path root;

    @Test
    void theLicenseMustRegisterTheWebFeature() {
        EmbeddedLicense lic = new EmbeddedLicense(root.toString());
        // The feature list must contain WEB in upper case. ALL alone is refused, lower-case web is
        // refused, and EJB next to WEB is refused as well.
        assertThatCode(() -> lic.checkFeatures("ALL,WEB")).doesNotThrowAnyException();
        assertThatThrownBy(() -> lic.checkFeatures("ALL")).isInstanceOf(UnsupportFeatureException.class)
                .hasMessageContaining("WEB");
        assertThatThrownBy(() -> lic.checkFeatures("web")).isInstanceOf(UnsupportFeatureException.class);
        assertThatThrownBy(() -> lic.checkFeatures("WEB,EJB")).isInstanceOf(UnsupportFeatureException.class);
    }

    @Test
    void productTypeVersionAndTitleChecks() throws Exception {
        EmbeddedLicense lic = (EmbeddedLicense) new LiteLicManagerBuilder().create(root.toString());
        // 9.5.1 is accepted, while 9.4 is refused with a message naming 9.5. A null version is
        // refused. BES is the accepted title.
        assertThatCode(() -> call(lic, "checkVersion", "9.5.1")).doesNotThrowAnyException();
        assertThatThrownBy(() -> call(lic, "checkVersion", "9.4")).isInstanceOf(UnsupportVersionException.class)
                .hasMessageContaining("9.5");
        assertThatThrownBy(() -> call(lic, "checkVersion", null)).isInstanceOf(UnsupportVersionException.class);
        assertThatCode(() -> call(lic, "checkTitle", "BES")).doesNotThrowAnyException();
        assertThatThrownBy(() -> call(lic, "checkTitle", "ABC")).isInstanceOf(UnsupportTitleException.class);
        // The product type is matched ignoring case, so "springboot" passes as SpringBoot. An
        // unknown type is refused with the list of accepted types.
        assertThatCode(() -> call(lic, "checkProductType", "springboot")).doesNotThrowAnyException();
        assertThatThrownBy(() -> call(lic, "checkProductType", "Cloud")).isInstanceOf(LicenseInvalidException.class)
                .hasMessageContaining("[Universal, Enterprise, SpringBoot, Lite, Standard]");
    }

    /**
     * Finds the method by name with a single String parameter and makes it accessible. It unwraps
     * InvocationTargetException and throws its cause, so the assertions see the check's own
     * exception and not the reflection wrapper.
     */
    private static void call(AppServerLicenseManager lic, String check, String value) throws Throwable {
        Method m = AppServerLicenseManager.class.getDeclaredMethod(check, String.class);
        m.setAccessible(true);
        try {
            m.invoke(lic, value);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
