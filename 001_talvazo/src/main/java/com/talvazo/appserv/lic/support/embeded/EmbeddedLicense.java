/*
 * Configures AppServerLicenseManager for one product: initialize sets the expected title and the
 * single required feature WEB, getLicenseFileName supplies the pattern LicenseLoader uses to
 * choose a file in a license directory, and checkFeatures rejects a feature list that is malformed
 * or lacks any required feature.
 */
package com.talvazo.appserv.lic.support.embeded;

import com.talvazo.appserv.lic.message.LicenseMessages;
import com.talvazo.appserv.lic.exception.UnsupportFeatureException;
import com.talvazo.appserv.lic.support.appserver.AppServerLicenseManager;
import com.talvazo.appserv.lic.support.appserver.Delimiters;
import com.talvazo.appserv.lic.util.LicenseParser;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * License manager for BES, and the default file name is bes.lic.txt (
 * ${BESAPP_HOME}/license/bes.lic.txt).
 *
 */
public final class EmbeddedLicense extends AppServerLicenseManager {

    /**
     * Features every license feature list must contain; filled in initialize and read by
     * checkFeatures and checkProductType.
     */
    private Delimiters[] supportedFeatures2;

    public EmbeddedLicense(String runMode) {
        // The first argument also serves as base directory: the default source path is
        // <runMode>/license/bes.lic.txt, made absolute.
        super(runMode, new File(runMode, "license" + File.separator + "bes.lic.txt").getAbsolutePath(), "bes.lic");
    }

    public EmbeddedLicense(String runMode, String sourcePath) {
        super(runMode, sourcePath, "bes.lic");
    }

    @Override
    protected final void initialize() {
        this.setExpectedTitle("BES");
        this.supportedFeatures2 = new Delimiters[]{
                Delimiters.WEB
        };
    }

    @Override
    protected final String getLicenseFileName() {
        // Regex matched against whole file names: "bes.lic.txt" matches, but "bes.txt" does not,
        // since at least one character must sit between the two dots.
        return "bes\\..+\\.txt";
    }

    @Override
    protected final void checkFeatures(final String fetures)
            throws UnsupportFeatureException {
        if (!LicenseParser.isValidFeatureList(fetures)) {
            String msg = LicenseMessages.getInstance().formatMessage("lic.feature.unsupport", this.checkProductType(" or "));
            throw new UnsupportFeatureException(msg);
        }
        // Entries are compared by exact string equality with each feature's toString(), after a
        // plain comma split with no trimming, so spaces around an entry make the check fail.
        List<String> featureList = Arrays.asList(fetures.split(","));
        for (Delimiters proType : this.supportedFeatures2) {
            if (!featureList.contains(proType.toString())) {
                String msg = LicenseMessages.getInstance().formatMessage("lic.feature.unsupport", this.checkProductType(" or "));
                throw new UnsupportFeatureException(msg);
            }
        }
    }

    /**
     * Joins the supported features with the given separator for the error message; with a single
     * feature the result is that feature's text alone.
     */
    private String checkProductType(String split) {
        StringBuilder lP = new StringBuilder();
        for (Delimiters proType : this.supportedFeatures2) {
            if (lP.length() > 0) {
                lP.append(split);
            }
            lP.append(proType);
        }
        return lP.toString();
    }
}
