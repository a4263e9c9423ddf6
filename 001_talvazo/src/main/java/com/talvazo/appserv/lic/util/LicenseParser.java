/*
 * Turns hex-encoded, enciphered license text into a LicenseInfo and checks that its fields were
 * not altered. parseLicense decodes the hex, deciphers the result through ByteCipher, reads
 * key=value lines into the LicenseInfo and then recomputes a digest from license.toLicenseText()
 * that must match the AK entry. parseLicenseList runs parseLicense over candidate entries and
 * keeps the first whose register code passes LicenseUtils.verifyRegisterCode. The remaining public
 * methods check feature lists and map term and license type strings onto RegisterType and
 * LicenseKind, throwing when no constant matches.
 */
package com.talvazo.appserv.lic.util;

import com.talvazo.appserv.lic.message.LicenseMessages;
import com.talvazo.appserv.lic.exception.LicenseInvalidException;
import com.talvazo.appserv.lic.exception.UnsupportExpireCalcException;
import com.talvazo.appserv.lic.exception.UnsupportRegisterTypeException;
import com.talvazo.appserv.lic.support.appserver.Delimiters;
import com.talvazo.appserv.lic.support.appserver.LicenseInfo;
import com.talvazo.appserv.lic.support.appserver.LicenseKind;
import com.talvazo.appserv.lic.support.appserver.RegisterType;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * 协议解析器
 */
public final class LicenseParser {

    /**
     * 验证功能列表是否合法
     * @param featureList 功能列表
     * @return 是否合法
     */
    public static boolean isValidFeatureList(final String featureList) {
        // A null list is rejected before split would throw a NullPointerException.
        if(featureList == null)
        {
            return false;
        }
        final String[] featureArray = featureList.split(",");
        // String.split drops trailing empty strings, so the length is zero only for input made
        // solely of commas, such as ",". An empty string yields one empty element, which is then
        // judged by Delimiters.fromString.
        if (featureArray.length == 0) {
            return false;
        }
        for (final String feature : featureArray) {
            // Pieces are not trimmed, so "a, b" passes " b" with its leading space. A single
            // unrecognised piece, signalled by a null result, rejects the whole list.
            Delimiters delimiter = Delimiters.fromString(feature);
            if(delimiter==null)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否属于全功能
     * @param featureList 功能列表
     * @return 是否属于全功能
     */
    public static boolean isAllFeature(final String featureList) {
        // equalsIgnoreCase returns false for null, so a null list is never treated as all
        // features.
        return Delimiters.ALL.toString().equalsIgnoreCase(featureList);
    }

    /**
     * 解析协议列表，协议的取值类似register.lic的内容
     * @param registerInfoList 协议信息字符串列表
     * @return 解析后的LicenseInfo信息
     * @throws LicenseInvalidException 协议非法异常
     * @throws UnsupportExpireCalcException 不支持的到期计算方式
     * @throws UnsupportRegisterTypeException 不支持的注册用途类型
     * @throws UnsupportedEncodingException 不支持的编码
     * @throws NoSuchAlgorithmException 不支持的算法
     */
    public static final LicenseInfo parseLicenseList(List<String> registerInfoList)
            throws LicenseInvalidException,
            UnsupportExpireCalcException, UnsupportRegisterTypeException, UnsupportedEncodingException,
            NoSuchAlgorithmException {
        // Stays null when the list is empty, so callers get null rather than an exception in that
        // case.
        LicenseInfo license = null;
        for (final String registerInfo : registerInfoList) {
            // Parse failures are not caught here and end the whole loop with that exception; only
            // register code verification failures move on to the next entry.
            license = parseLicense(registerInfo);
            try {
                LicenseUtils.verifyRegisterCode(license.getRegisterCode());
                break;
            } catch (Exception ex) {
                // A failed verification skips to the next entry, but license still holds this one,
                // so if no entry verifies, the last parsed license is returned.
                continue;
            }
        }
        return license;
    }

    /**
     * 解析协议的取值
     * @param registerInfo 注册信息
     * @return 解析后的LicenseInfo信息
     * @throws LicenseInvalidException 协议非法异常
     * @throws UnsupportExpireCalcException 不支持的到期计算方式
     * @throws UnsupportRegisterTypeException 不支持的注册用途类型
     * @throws UnsupportedEncodingException 协议编码类型异常
     * @throws NoSuchAlgorithmException 协议算法异常
     */
    public static LicenseInfo parseLicense(final String registerInfo) throws LicenseInvalidException,
            UnsupportExpireCalcException, UnsupportRegisterTypeException, UnsupportedEncodingException,
            NoSuchAlgorithmException {
        // Set only by an AK line and compared against the recomputed digest after all lines are
        // read.
        String algorithmKey = "";
        if (registerInfo == null) {
            // Rejected up front with fixed message text, unlike tampering, which uses a message
            // from LicenseMessages.
            throw new LicenseInvalidException("LicenseInvalidException");
        }
        LicenseInfo license = new LicenseInfo();
        // Two steps: the hex string becomes bytes read as UTF-8 text, and that text is handed to
        // ByteCipher.decrypt, whose bytes are read as UTF-8 again.
        String hexAppLic = new String(LicenseUtils.fromHex(registerInfo), "utf-8");
        String appLic = new String(ByteCipher.decrypt(hexAppLic), "utf-8");
        // Lines are split on "\n" only, so with CRLF text each value keeps a trailing "\r", and
        // for numeric keys Integer.parseInt then throws.
        String keyValues[] = appLic.split("\n");
        for (String line : keyValues) {

            // Only the text between the first and second '=' is kept, so "AK=ab=cd" stores "ab". A
            // line with no '=', or one ending in '=', gets an empty value.
            String keyValuesB[] = line.split("=");
            String name = keyValuesB[0];
            String value = "";
            if (keyValuesB.length > 1) {
                value = keyValuesB[1];
            }
            // A later line with the same key overwrites an earlier one. Unknown keys and blank
            // lines fall to default and are ignored.
            switch (name) {
                case "Customer.name":
                    license.setCustomerName(value);
                    break;
                case "Register.code":
                    license.setRegisterCode(value);
                    break;
                case "Product.title":
                    license.setProductTitle(value);
                    break;
                case "Product.type":
                    license.setProductType(value);
                    break;
                case "Product.version":
                    license.setProductVersion(value);
                    break;
                case "License.type":
                    // Throws UnsupportRegisterTypeException for an unrecognised type, which aborts
                    // the whole parse.
                    applyRegisterType(license, value);
                    break;
                case "Exit.interval":
                    // A non-numeric value throws NumberFormatException, which is unchecked and
                    // undeclared, so it propagates out of parseLicense and parseLicenseList.
                    license.setExitInterval(Integer.parseInt(value));
                    break;
                case "Serial.number":
                    license.setSerialNumber(value);
                    break;
                case "Expiry.date":
                    license.setExpiryDate(value);
                    break;
                case "Register.feature":
                    license.setRegisterFeature(value);
                    break;
                case "Register.description":
                    license.setRegisterDescription(value);
                    break;
                case "AK":
                    algorithmKey = value;
                    break;
                case "Expiry.interval":
                    license.setExpiryInterval(Integer.parseInt(value));
                    break;
                case "Term.type":
                    // Matched case-sensitively, unlike License.type, which ignores case.
                    applyExpiryType(license, value);
                    break;
                case "MaxThread.count":
                    license.setMaxThreadCount(Integer.parseInt(value));
                    break;
                case "Project.name":
                    license.setProjectName(value);
                    break;
                default:
                    break;
            }

        }
        // The digest covers the text rebuilt from the parsed fields, not the raw deciphered text.
        // Unknown keys and the AK line, which is held only in a local, are not in license at this
        // point.
        String licenseInfo = license.toLicenseText();

        // A SHA digest of the UTF-8 bytes is passed through LicenseUtils.xorBytes and written as
        // hex. After trimming both sides, it must equal the AK value.
        String algorithmValue = LicenseUtils.toHex(LicenseUtils.xorBytes(LicenseUtils.sha(licenseInfo.getBytes("utf-8"))));
        if (!algorithmValue.trim().equals(algorithmKey.trim())) {
            String msg = LicenseMessages.getInstance().getMessage("lic.tampered");
            throw new LicenseInvalidException(msg);
        }
        // Stored only after the match, so a returned license always carries the digest that
        // validated it.
        license.setLicenseKey(algorithmValue);
        return license;

    }

    /**
     * 应用到期计算方式
     * @param license license信息
     * @param expiryCalculateType 到期计算方式
     * @throws UnsupportExpireCalcException 不支持的到期计算方式
     */
    public static void applyExpiryType(final LicenseInfo license, final String expiryCalculateType)
            throws UnsupportExpireCalcException {
        // Exact, case-sensitive match against the RegisterType constant names. Null matches
        // neither and throws.
        if (isGeneratedTime(expiryCalculateType)) {
            license.setTermType(RegisterType.GENERATED_TIME);
        } else if (isInstalledTime(expiryCalculateType)) {
            license.setTermType(RegisterType.INSTALLED_TIME);
        } else {
            // The message lists the accepted values joined with " or ".
            String msg = LicenseMessages.getInstance().getMessage("lic.expirecalctype.unsupport", RegisterType.join(" or "));
            throw new UnsupportExpireCalcException(msg);
        }
    }

    private static boolean isGeneratedTime(final String expiryCalculateType) {
        return RegisterType.GENERATED_TIME.toString().equals(expiryCalculateType);
    }

    private static boolean isInstalledTime(final String expiryCalculateType) {
        return RegisterType.INSTALLED_TIME.toString().equals(expiryCalculateType);
       }

    /**
     * 应用注册用途信息
     * @param licenseInfo LicenseInfo信息
     * @param registerTypeStr 注册用途
     * @throws UnsupportRegisterTypeException  不支持的注册用途
     */
    public static void applyRegisterType(final LicenseInfo licenseInfo, final String registerTypeStr)
            throws UnsupportRegisterTypeException {
        // Matched case-insensitively in a fixed order, so the first matching LicenseKind wins.
        // Anything else, including null, throws UnsupportRegisterTypeException.
        if (isDevelopment(registerTypeStr)) {
            licenseInfo.setLicenseType(LicenseKind.DEVELOPMENT);
        } else if (isEvaluate(registerTypeStr)) {
            licenseInfo.setLicenseType(LicenseKind.EVALUATE);
        } else if (isNormal(registerTypeStr)) {
            licenseInfo.setLicenseType(LicenseKind.NORMAL);
        } else if (isCustomize(registerTypeStr)) {
            licenseInfo.setLicenseType(LicenseKind.CUSTOMIZE);
        } else if (isPrivate(registerTypeStr)) {
            licenseInfo.setLicenseType(LicenseKind.PRIVATE);
        } else {
            String msg = LicenseMessages.getInstance().getMessage("lic.registertype.unsupport", LicenseKind.join(" or "));
            throw new UnsupportRegisterTypeException(msg);
        }
    }

    private static boolean isDevelopment(final String registerTypeStr) {
        return LicenseKind.DEVELOPMENT.toString().equalsIgnoreCase(registerTypeStr);
    }

    private static boolean isEvaluate(final String registerTypeStr) {
        return LicenseKind.EVALUATE.toString().equalsIgnoreCase(registerTypeStr);
    }

    private static boolean isPrivate(final String registerTypeStr) {
        return LicenseKind.PRIVATE.toString().equalsIgnoreCase(registerTypeStr);
    }

    private static boolean isNormal(final String registerTypeStr) {
        return LicenseKind.NORMAL.toString().equalsIgnoreCase(registerTypeStr);
    }

    private static boolean isCustomize(final String registerTypeStr) {
        return LicenseKind.CUSTOMIZE.toString().equalsIgnoreCase(registerTypeStr);
    }

}
