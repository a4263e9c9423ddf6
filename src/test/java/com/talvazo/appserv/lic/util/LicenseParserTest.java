/*
 * Tests the static LicenseParser helpers that set LicenseInfo fields from license values and that
 * validate feature lists.
 */
package com.talvazo.appserv.lic.util;

import com.talvazo.appserv.lic.exception.UnsupportExpireCalcException;
import com.talvazo.appserv.lic.exception.UnsupportRegisterTypeException;
import com.talvazo.appserv.lic.support.appserver.LicenseInfo;
import com.talvazo.appserv.lic.support.appserver.LicenseKind;
import com.talvazo.appserv.lic.support.appserver.RegisterType;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The rules applied to the key=value lines of a license once the cipher step has given them.
 */
class LicenseParserTest {

    @Test
    void licenseTypeIsMatchedIgnoringCase() throws Exception {
        LicenseInfo info = new LicenseInfo();
        // The register type ignores case, so "private" gives PRIVATE. An unknown value is refused
        // with the five accepted types in its message.
        LicenseParser.applyRegisterType(info, "private");
        assertThat(info.getLicenseType()).isEqualTo(LicenseKind.PRIVATE);
        assertThatThrownBy(() -> LicenseParser.applyRegisterType(info, "TRIAL"))
                .isInstanceOf(UnsupportRegisterTypeException.class)
                .hasMessageContaining("DEVELOPMENT or EVALUATE or NORMAL or CUSTOMIZE or PRIVATE");
    }

    @Test
    void termTypeMustMatchExactly() throws Exception {
        LicenseInfo info = new LicenseInfo();
        // The term type must match the enum name exactly; the same word in lower case is refused
        // with UnsupportExpireCalcException.
        LicenseParser.applyExpiryType(info, "INSTALLED_TIME");
        assertThat(info.getTermType()).isEqualTo(RegisterType.INSTALLED_TIME);
        assertThatThrownBy(() -> LicenseParser.applyExpiryType(info, "installed_time"))
                .isInstanceOf(UnsupportExpireCalcException.class);
    }

    @Test
    void featureListsAreMadeOfKnownFeatures() {
        // Every comma-separated item must be a known feature, matched ignoring case, so "all"
        // passes. A list containing EJB fails, and null is false. isAllFeature is true for a lone
        // ALL in any case, but not for a list that contains it.
        assertThat(LicenseParser.isValidFeatureList("WEB,all")).isTrue();
        assertThat(LicenseParser.isValidFeatureList("WEB,EJB")).isFalse();
        assertThat(LicenseParser.isValidFeatureList(null)).isFalse();
        assertThat(LicenseParser.isAllFeature("All")).isTrue();
        assertThat(LicenseParser.isAllFeature("ALL,WEB")).isFalse();
    }
}
