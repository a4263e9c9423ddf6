package com.talvazo.appserv.lic.support.appserver;

import com.talvazo.appserv.lic.RegistrationTool;
import com.talvazo.appserv.lic.message.LicenseMessages;
import com.talvazo.appserv.lic.exception.LicenseInvalidException;
import com.talvazo.appserv.lic.exception.LicenseRegisterCodeException;
import com.talvazo.appserv.lic.exception.UnsupportExpireCalcException;
import com.talvazo.appserv.lic.exception.UnsupportFeatureException;
import com.talvazo.appserv.lic.exception.UnsupportRegisterTypeException;
import com.talvazo.appserv.lic.exception.UnsupportTitleException;
import com.talvazo.appserv.lic.exception.UnsupportVersionException;
import com.talvazo.appserv.lic.support.LicenseManager;
import com.talvazo.appserv.lic.util.ByteCipher;
import com.talvazo.appserv.lic.util.LicenseParser;
import com.talvazo.appserv.lic.util.LicenseUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class AppServerLicenseManager extends LicenseManager {

    private String sourcePath;

    private final File licenseFile;

    private String expectedVersion;
    private Delimiters[] supportedFeatures;
    private String expectedTitle;

    /**
     * licenseFile is fixed here to getLicenseFilePath()/licenseFileName; initialize() runs last in
     * this constructor.
     */
    protected AppServerLicenseManager(String basePath, String sourcePath, String licenseFileName) {
        super(basePath);

        this.sourcePath = sourcePath;
        this.licenseFile = new File(getLicenseFilePath(), licenseFileName);
        this.initialize();
    }

    /**
     * Called from the superclass constructor, before a subclass's own field initializers and
     * constructor body run, so it must not rely on subclass fields.
     */
    protected abstract void initialize();

    protected abstract String getLicenseFileName();

    @Override
    public final void displayStatus() {
        String msg;
        if (!licenseFile.exists()) {
            msg = LicenseMessages.getInstance().getMessage("license.file.noexists", licenseFile.getAbsolutePath());
            System.out.println(msg);
            return;
        }
        try {
            LicenseInfo info = readLicense();
            msg = info.toDisplayText();
            System.out.println(msg);
        } catch (Exception e) {
            msg = LicenseMessages.getInstance().getMessage("license.error");
            System.out.println(msg);
        }
    }

    @Override
    public final LicenseInfo readLicense() throws LicenseInvalidException, UnsupportFeatureException,
            UnsupportTitleException, UnsupportVersionException, UnsupportedEncodingException,
            NoSuchAlgorithmException {
        // Parses the installed license file, then rejects it through applyLicenseInfo if a check
        // fails.
        LicenseInfo info = LicenseUtils.readLicense(licenseFile.getAbsolutePath());
        applyLicenseInfo(info);
        return info;
    }

    @Override
    public final LicenseInfo loadLicense() throws LicenseInvalidException, UnsupportExpireCalcException,
            UnsupportFeatureException, UnsupportRegisterTypeException, UnsupportTitleException,
            UnsupportVersionException, IOException, NoSuchAlgorithmException {
        LicenseInfo info = LicenseLoader.loadLicenseFromPath(this);
        applyLicenseInfo(info);
        return info;
    }

    @Override
    public final boolean isValid() throws LicenseInvalidException, UnsupportExpireCalcException,
            UnsupportFeatureException, UnsupportRegisterTypeException, UnsupportTitleException,
            UnsupportVersionException, IOException, NoSuchAlgorithmException {
        boolean exists = licenseFile.exists();
        if (!exists) {
            return false;
        }

        LicenseInfo licenseFileInfo = loadCurrentLicense();
        String serialNum = null;
        if (licenseFileInfo != null) {
            serialNum = licenseFileInfo.getSerialNumber();
        } else {
            return false;
        }

        LicenseInfo currentInfo = readLicense();
        if (currentInfo == null) {
            return false;
        }
        // Serial numbers must match exactly; both licenses have already passed all four checks,
        // since a failed check throws instead of returning false.
        return serialNum.equals(currentInfo.getSerialNumber());
    }

    @Override
    public final void importLicense() throws LicenseInvalidException, LicenseRegisterCodeException,
            UnsupportExpireCalcException, UnsupportFeatureException, UnsupportRegisterTypeException,
            UnsupportTitleException, UnsupportVersionException, IOException, NoSuchAlgorithmException {
        // 确保已记录安装时间，以此作为激活码失效时间的计时起点
        RegistrationTool.ensureInstallTime();
        // The license to import is whichever source the loader chain finds first, already checked
        // by applyLicenseInfo.
        LicenseInfo info = loadCurrentLicense();

        // Only licenses whose term counts from installation get a new expiry date; an interval of
        // -1 skips this and keeps the loaded expiry date.
        if (info.getTermType() == RegisterType.INSTALLED_TIME && info.getExpiryInterval() != -1) {
            LicenseMessages messages = LicenseMessages.getInstance();
            // 从语言包中获取描述
            File timeFile;
            File dir = new File(getBasePath(), "license");
            timeFile = new File(dir, ".installtime");
            if (!timeFile.exists()) {
                String msg = messages.getMessage("installtime.noexists");
                throw new LicenseInvalidException(msg);
            }

            final String data = LicenseUtils.readFileAsString(timeFile.getAbsolutePath());
            final byte[] src = ByteCipher.decrypt(data);
            String installedTime = new String(src, "utf-8");

            Calendar cal = new GregorianCalendar();
            // A 10-character date-only value in yyyy-MM-dd form becomes yyyy-MM-dd 23:59:59, so
            // counting starts from the end of that day.
            if (installedTime.length() <= 10) {
                installedTime = installedTime + " 23:59:59";
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                cal.setTime(sdf.parse(installedTime));
            } catch (final Exception e) {
                String msg = messages.getMessage("installtime.tampered");
                throw new LicenseInvalidException(msg);
            }

            // Calendar.add rolls over months and years: interval 30 from the 20th of a 31-day
            // month lands on the 19th of the next month.
            cal.add(Calendar.DAY_OF_MONTH, info.getExpiryInterval());
            info.setExpiryDate(sdf.format(cal.getTime()));
            // The key is rebuilt from toLicenseText after the expiry date changes, so it must
            // follow setExpiryDate to match the written text.
            info.setLicenseKey(LicenseUtils.toHex(LicenseUtils.xorBytes(LicenseUtils.sha(info.toLicenseText()
                    .getBytes("utf-8")))));
        }

        LicenseUtils.writeLicenseFile(info, licenseFile.getAbsolutePath());
        File pathFile = new File(sourcePath);
        File parent = pathFile.getParentFile();

        File blicParent = licenseFile.getParentFile();

        try {
            // Canonical paths resolve links and relative segments; the source is copied as
            // <licenseFileName>.txt only when it lives in another directory.
            if (!parent.getCanonicalPath().equals(blicParent.getCanonicalPath())) {
                LicenseUtils.copyFile(pathFile, new File(blicParent, licenseFile.getName() + ".txt"));
            }
        } catch (IOException e) {
            String err = e.getMessage();
            System.out.println(err);
        }
        String msg = LicenseMessages.getInstance().getMessage("license.import.success",
                new String[] { new File(sourcePath).getName(), licenseFile.getAbsolutePath() });
        System.out.println(msg);

    }

    private LicenseInfo loadCurrentLicense() throws LicenseInvalidException, UnsupportExpireCalcException,
            UnsupportFeatureException, UnsupportRegisterTypeException, UnsupportTitleException,
            UnsupportVersionException, IOException, NoSuchAlgorithmException {

        // Loaders are tried in order and the first non-null result wins; applyLicenseInfo
        // dereferences info, so three null results end in a NullPointerException.
        LicenseInfo info = LicenseLoader.loadLicense(this);
        if (info == null) {
            info = LicenseLoader.loadLicenseFromPath(this);
        }

        if (info == null) {
            info = LicenseLoader.loadLicenseNearFile(this);
        }
        applyLicenseInfo(info);
        return info;
    }

    private void applyLicenseInfo(final LicenseInfo info) throws LicenseInvalidException, UnsupportFeatureException,
            UnsupportTitleException, UnsupportVersionException {
        // Checks run in this order and stop at the first failure, so only the earliest failing
        // check is reported.
        checkFeatures(info.getRegisterFeature());
        checkProductType(info.getProductType());
        checkVersion(info.getProductVersion());
        checkTitle(info.getProductTitle());
    }

    protected void checkFeatures(String features) throws UnsupportFeatureException {
        // The whole list must first be well formed per LicenseParser; then every comma-separated
        // entry, converted by Delimiters.fromString, must appear in supportedFeatures.
        if (!LicenseParser.isValidFeatureList(features)) {
            String msg = LicenseMessages.getInstance().getMessage("lic.feature.unsupport", joinFeatures(" or "));
            throw new UnsupportFeatureException(msg);
        }

        String[] items = features.split(",");
        List<Delimiters> supportedList = Arrays.asList(supportedFeatures);
        for (final String rawFeature : items) {
            if (!supportedList.contains(Delimiters.fromString(rawFeature))) {
                String msg = LicenseMessages.getInstance().getMessage("lic.feature.unsupport",
                        joinFeatures(" or "));
                throw new UnsupportFeatureException(msg);
            }
        }
    }

    private static void checkProductType(String productType) throws LicenseInvalidException {
        // Labels match case-insensitively, so enterprise or ENTERPRISE both pass; an unknown or
        // null label raises LicenseInvalidException listing [Universal, Enterprise, SpringBoot,
        // Lite, Standard].
        ProductType pType = ProductType.fromLabel(productType);
        if (pType == null) {
            String msg = LicenseMessages.getInstance()
                    .getMessage("lic.producttype.unsupport", ProductType.labelsText());
            throw new LicenseInvalidException(msg);
        }
    }

    private void checkVersion(String version) throws UnsupportVersionException {
        // Prefix match: with expectedVersion 9.5, the versions 9.5, 9.5.1 and 9.50 all pass, while
        // 9.4 or null fail.
        if (version == null || !version.startsWith(expectedVersion)) {
            String msg = LicenseMessages.getInstance().getMessage("lic.version.unsupport", expectedVersion);
            throw new UnsupportVersionException(msg);
        }
    }

    private void checkTitle(String title) throws UnsupportTitleException {
        // Exact, case-sensitive comparison, and a null title never matches; the message argument
        // is a fixed literal, not expectedTitle.
        if (!expectedTitle.equals(title)) {
            String msg = LicenseMessages.getInstance().getMessage("lic.title.unsupport", "BES");
            throw new UnsupportTitleException(msg);
        }
    }

    /**
     * The delimiter goes only between entries: supported features X and Y with " or " give "X or
     * Y"; an empty array gives an empty string.
     */
    private String joinFeatures(String delimiter) {
        final StringBuilder buff = new StringBuilder();
        for (final Delimiters f : this.supportedFeatures) {
            if (buff.length() > 0) {
                buff.append(delimiter);
            }
            buff.append(f);
        }
        return buff.toString();
    }

    public final String getSourcePath() {
        return sourcePath;
    }

    public final File getLicenseFile() {
        return licenseFile;
    }

    /**
     * expectedTitle and expectedVersion have no defaults and the checks dereference them, so both
     * must be set before readLicense, loadLicense, isValid or importLicense.
     */
    public final void setExpectedTitle(String expectedTitle) {
        this.expectedTitle = expectedTitle;
    }

    public final void setExpectedVersion(String expectedVersion) {
        this.expectedVersion = expectedVersion;
    }

}
