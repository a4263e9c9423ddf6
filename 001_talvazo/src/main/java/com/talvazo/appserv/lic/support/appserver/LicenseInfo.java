/*
 * Holds the parsed fields of one license as a mutable bean filled through setters, and renders
 * them back as "Key=value" lines in three forms. toString dumps almost every field, toLicenseText
 * always leaves out the project name and leaves out the product type when it is null or empty, and
 * toDisplayText builds a summary whose expiry interval is recomputed from the stored expiry date
 * instead of read from the field. None of the three outputs includes the license key or the rank,
 * and no method checks or changes field values.
 */
package com.talvazo.appserv.lic.support.appserver;

import com.talvazo.appserv.lic.message.LicenseMessages;
import com.talvazo.appserv.lic.exception.LicenseExpiryException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.Logger;

/**
 * This is data value object class, on one hand it is value of license file's parsed result, 
 * and will be passed by License Manager; another side it will be instance of parse result.  
 *
 */
public class LicenseInfo {

	private String productTitle;

	private String productVersion;

    private String productType;

	/**
	 * Decides in toDisplayText whether the expiry lines appear: they are skipped for NORMAL, and
	 * PRIVATE and CUSTOMIZE preset the shown day count to -1.
	 */
	private LicenseKind licenseType;

	/**
	 * Optional: toString and toLicenseText write the Register.code line only when this is neither
	 * null nor empty, and toDisplayText never writes it.
	 */
	private String registerCode;

	/**
	 * Kept as text; toDisplayText parses it with the pattern "yyyy-MM-dd HH:mm:ss", and text that
	 * does not parse leaves the shown day count at 0, or -1 for PRIVATE and CUSTOMIZE without a
	 * date.
	 */
	private String expiryDate;

	private int exitInterval;

	private String registerFeature;

	private String customerName;

	private String registerDescription;

	/**
	 * Carried for callers only; none of the three text forms writes it.
	 */
	private String licenseKey;

	private String serialNumber;

	private RegisterType termType;

	/**
	 * Written as stored by toString and toLicenseText; toDisplayText ignores it and prints a day
	 * count computed from expiryDate.
	 */
	private int expiryInterval;

	private int maxThreadCount;

	private String projectName;

	/**
	 * Carried for callers only; none of the three text forms writes it.
	 */
	private int rank;

    @Override
    public String toString() {
        // A null field prints as the text "null", because StringBuilder.append writes that for a
        // null reference; only Register.code is skipped when null or empty.
        StringBuilder sb = new StringBuilder();
        sb.append("Customer.name=").append(this.customerName).append("\n");
        if (this.registerCode != null && !"".equals(this.registerCode)) {
            sb.append("Register.code=").append(this.registerCode).append("\n");
        }
        sb.append("Product.title=").append(this.productTitle).append("\n");
        sb.append("Product.version=").append(this.productVersion).append("\n");
        sb.append("Product.type=").append(this.productType).append("\n");
        sb.append("License.type=").append(this.licenseType).append("\n");
        sb.append("Expiry.interval=").append(this.expiryInterval).append("\n");
        sb.append("Term.type=").append(this.termType).append("\n");
        sb.append("Expiry.date=").append(this.expiryDate).append("\n");
        sb.append("Exit.interval=").append(this.exitInterval).append("\n");
        sb.append("Register.feature=").append(this.registerFeature).append("\n");
        sb.append("Serial.number=").append(this.serialNumber).append("\n");
        sb.append("MaxThread.count=").append(this.maxThreadCount).append("\n");
        sb.append("Register.description=").append(this.registerDescription).append("\n");
        sb.append("Project.name=").append(this.projectName).append("\n");
        return sb.toString();
    }

    /**
     * Same keys and order as toString, except that Product.type is dropped when null or empty and
     * Project.name is never written.
     */
    public final String toLicenseText() {
        StringBuilder sb = new StringBuilder();
        sb.append("Customer.name=").append(this.customerName).append("\n");
        if (this.registerCode != null && !"".equals(this.registerCode)) {
            sb.append("Register.code=").append(this.registerCode).append("\n");
        }
        sb.append("Product.title=").append(this.productTitle).append("\n");
        sb.append("Product.version=").append(this.productVersion).append("\n");
        if (this.productType != null && !"".equals(this.productType)) {
            sb.append("Product.type=").append(this.productType).append("\n");
        }
        sb.append("License.type=").append(this.licenseType).append("\n");
        sb.append("Expiry.interval=").append(this.expiryInterval).append("\n");
        sb.append("Term.type=").append(this.termType).append("\n");
        sb.append("Expiry.date=").append(this.expiryDate).append("\n");
        sb.append("Exit.interval=").append(this.exitInterval).append("\n");
        sb.append("Register.feature=").append(this.registerFeature).append("\n");
        sb.append("Serial.number=").append(this.serialNumber).append("\n");
        sb.append("MaxThread.count=").append(this.maxThreadCount).append("\n");
        sb.append("Register.description=").append(this.registerDescription).append("\n");
        return sb.toString();
    }

	/**
     * Builds a summary for display, including the remaining days until expiry.
     */
    public final String toDisplayText() {
        StringBuilder sb = new StringBuilder();
        // The unit word is looked up once and appended after the computed day count.
        String d = LicenseMessages.getInstance().getMessage("unit.days");
        sb.append("Customer.name=").append(this.customerName).append("\n");
        sb.append("Product.title=").append(this.productTitle).append("\n");
        sb.append("Product.version=").append(this.productVersion).append("\n");
        if (this.productType != null && !"".equals(this.productType)) {
            sb.append("Product.type=").append(this.productType).append("\n");
        }
        sb.append("License.type=").append(this.licenseType).append("\n");

        // Only the empty string is excluded here; a null expiryDate still enters the block, the
        // parse then throws, and the catch keeps whatever value diff already holds.
        if (this.licenseType != LicenseKind.NORMAL && !"".equals(this.expiryDate)) {
            long diff = 0;
            try {
                String expires = this.expiryDate;
                // The -1 preset for PRIVATE, and for CUSTOMIZE without a date, survives only when
                // parsing or the expiry check fails, because a successful parse overwrites diff.
                if (this.licenseType == LicenseKind.PRIVATE) {
                    diff = -1L;
                }
                // 重置值
                if (this.licenseType == LicenseKind.CUSTOMIZE && (expires == null || expires.equals(""))) {
                    diff = -1L;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                Date expiryDate = sdf.parse(expires);
                if (expiryDate != null) {
                    Date now = new Date();
                    long remaining = expiryDate.getTime() - now.getTime();
                    // An expiry at or before now is thrown as LicenseExpiryException and caught
                    // just below, so the summary is still built, with diff left at 0 or -1.
                    if (remaining <= 0) {
                        throw new LicenseExpiryException("License has already expired.");
                    }
                    // 额外的一天，为了防止时间未到，剩余时间显示0天。
                    diff = ((remaining + (24 * 60 * 60 * 1000) - 1) / 1000 / 3600) / 24;
                } else {
                    throw new IllegalArgumentException("Failed to parse expiry time of license.");
                }
            } catch (Exception e) {

                // Any failure in the block, including the expiry exception, is only logged at
                // SEVERE through a console handler whose formatter prints just the message; parent
                // handlers are switched off so the record is not printed by them as well.
                Logger logger = Logger.getLogger(LicenseInfo.class.getName());
                ConsoleHandler consoleHandler = new ConsoleHandler();
                consoleHandler.setFormatter(new LicenseLogFormatter(this));
                logger.setUseParentHandlers(false);
                logger.addHandler(consoleHandler);
                logger.severe(e.getMessage());

            }
            // The stored date text is shown even when it failed to parse, next to the fallback day
            // count.
            sb.append("Expiry.date=").append(this.expiryDate).append("\n");
            sb.append("Expiry.interval=").append(diff).append(" ").append(d).append("\n");
        }

        sb.append("Register.feature=").append(this.registerFeature).append("\n");
        sb.append("Serial.number=").append(this.serialNumber).append("\n");
        sb.append("Project.name=").append(this.projectName).append("\n");
        sb.append("Register.description=").append(this.registerDescription).append("\n");
        return sb.toString();
    }

	public final String getProductTitle() {
		return this.productTitle;
	}

	public final void setProductTitle(final String pt) {
		this.productTitle = pt;
	}

	public final String getProductVersion() {
		return this.productVersion;
	}

	public final void setProductVersion(final String pv) {
		this.productVersion = pv;
	}

	public final LicenseKind getLicenseType() {
		return this.licenseType;
	}

	public final void setLicenseType(final LicenseKind lt) {
		this.licenseType = lt;
	}

	public final String getRegisterCode() {
		return this.registerCode;
	}

	public final void setRegisterCode(final String rc) {
		this.registerCode = rc;
	}

	public final String getRegisterFeature() {
		return this.registerFeature;
	}

	public final void setRegisterFeature(final String rf) {
		this.registerFeature = rf;
	}

	public final String getExpiryDate() {
		return this.expiryDate;
	}

	public final void setExpiryDate(final String ed) {
		this.expiryDate = ed;
	}

	public final int getExitInterval() {
		return this.exitInterval;
	}

	public final void setExitInterval(final int ei) {
		this.exitInterval = ei;
	}

	public final String getCustomerName() {
		return this.customerName;
	}

	public final void setCustomerName(final String cn) {
		this.customerName = cn;
	}

	public final String getLicenseKey() {
		return this.licenseKey;
	}

	public final void setLicenseKey(final String lk) {
		this.licenseKey = lk;
	}

	public final String getRegisterDescription() {
		return this.registerDescription;
	}

	public final void setRegisterDescription(final String rd) {
		this.registerDescription = rd;
	}

	public final String getSerialNumber() {
		return this.serialNumber;
	}

	public final void setSerialNumber(final String sn) {
		this.serialNumber = sn;
	}

	public final int getExpiryInterval() {
		return this.expiryInterval;
	}

	public final void setExpiryInterval(final int ei) {
		this.expiryInterval = ei;
	}

	public final RegisterType getTermType() {
		return this.termType;
	}

	public final void setTermType(final RegisterType tt) {
		this.termType = tt;
	}

	public final int getMaxThreadCount() {
		return this.maxThreadCount;
	}

	public final void setMaxThreadCount(final int mtc) {
		this.maxThreadCount = mtc;
	}

	public final String getProjectName() {
		return this.projectName;
	}

	public final void setProjectName(final String pn) {
		this.projectName = pn;
	}

	public final int getRank() {
		return this.rank;
	}

	public final void setRank(final int rc) {
		this.rank = rc;
	}

    public final String getProductType() {
        return productType;
    }

    public final void setProductType(String productType) {
        this.productType = productType;
    }
}
