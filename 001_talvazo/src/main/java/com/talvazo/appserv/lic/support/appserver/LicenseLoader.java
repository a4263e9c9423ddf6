/*
 * Locates and reads license data for an AppServerLicenseManager and returns it as a LicenseInfo.
 * loadLicense walks a fixed chain of system properties and environment variables, and the first
 * non-empty source is the only one tried; directory sources pick a file by the manager's file-name
 * pattern through findLicenseFile, while data sources are filtered and then parsed directly.
 * loadLicenseFromPath and loadLicenseNearFile instead read one file tied to the manager and fall
 * back to a classpath resource named after the manager's license file. All methods are static and
 * keep no state.
 */
package com.talvazo.appserv.lic.support.appserver;

import com.talvazo.appserv.lic.exception.LicenseInvalidException;
import com.talvazo.appserv.lic.exception.UnsupportExpireCalcException;
import com.talvazo.appserv.lic.exception.UnsupportRegisterTypeException;
import com.talvazo.appserv.lic.util.LicenseParser;
import com.talvazo.appserv.lic.util.LicenseUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public final class LicenseLoader {

	/**
	 * Returns the first directory entry whose whole name matches the regex via String.matches, or
	 * null when the path is null or empty, cannot be listed (listFiles gives null) or has no
	 * match; File.listFiles guarantees no order, so with several matches which one is picked is
	 * not fixed.
	 */
	private static File findLicenseFile(String filePath, String fileNameExpr) {
		File result = null;
		if (filePath != null && !"".equals(filePath)) {
			File dir = new File(filePath);
			File[] files = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File f) {
					return f.getName().matches(fileNameExpr);
				}
			});
			if (files != null && files.length > 0) {
				result = files[0];
			}
		}
		return result;
	}

	public static LicenseInfo loadLicense(AppServerLicenseManager manager) throws LicenseInvalidException,
			UnsupportExpireCalcException,
			UnsupportRegisterTypeException, IOException, NoSuchAlgorithmException {

		final String LICENSE_DIR = "com.talvazo.enterprise.licenseDir";
		final String LICENSE_DATA = "com.talvazo.enterprise.licenseData";
		final String LICENSE_ENV_DIR = System.getenv("BESAPP_LICENSE_DIR");
		final String LICENSE_ENV_DATA = System.getenv("BESAPP_LICENSE_DATA");
		final String LICENSE_MULTI_DATA_DIR = "com.talvazo.enterprise.multiLicenseDir";

		LicenseInfo license = null;
		File licenseFile = null;
		// Search order: licenseDir property, licenseData property, BESAPP_LICENSE_DIR,
		// BESAPP_LICENSE_DATA, then the multiLicenseDir property; a null or empty value counts as
		// unset and moves on to the next source.
		String licenseDir = System.getProperty(LICENSE_DIR);
		if (licenseDir != null && !"".equals(licenseDir)) {

			System.out.println("Will load BES license from value of system property " + LICENSE_DIR + ".");
			licenseFile = findLicenseFile(licenseDir, manager.getLicenseFileName());
			// A directory source that is set but yields no readable matching file throws at once
			// instead of falling through to the next source.
			if (licenseFile != null && licenseFile.exists() && licenseFile.canRead()) {
				System.out.println(
						new StringBuilder().append("The final license file is ").append(licenseFile.getAbsolutePath())
								.toString());
				license = LicenseUtils.readLicenseFile(licenseFile);
			} else {
				throw new LicenseInvalidException("Can not get valid license file from config.");
			}
		} else {
			String licenseData = System.getProperty(LICENSE_DATA);
			if (licenseData != null && !"".equals(licenseData)) {

				System.out.println("Will load BES license from value of system property " + LICENSE_DATA + ".");
				// Inline data goes through LicenseUtils.filterText before parsing, the same as the
				// environment variant below.
				licenseData = LicenseUtils.filterText(licenseData);
				license = LicenseParser.parseLicense(licenseData);
			} else {
				licenseDir = LICENSE_ENV_DIR;
				if (licenseDir != null && !"".equals(licenseDir)) {

					System.out.println("Will load BES license from value of environment variable "
							+ "BESAPP_LICENSE_DIR" + ".");
					licenseFile = findLicenseFile(licenseDir, manager.getLicenseFileName());
					if (licenseFile != null && licenseFile.exists() && licenseFile.canRead()) {
						System.out
								.println(new StringBuilder().append("The final license file is ")
										.append(licenseFile.getAbsolutePath()).toString());
						license = LicenseUtils.readLicenseFile(licenseFile);
					} else {
						throw new LicenseInvalidException("Can not get valid license file from config.");
					}
				} else {
					licenseData = LICENSE_ENV_DATA;
					if (licenseData != null && !"".equals(licenseData)) {

						System.out.println("Will load BES license from value of environment variable "
								+ "BESAPP_LICENSE_DATA" + ".");
						licenseData = LicenseUtils.filterText(licenseData);
						license = LicenseParser.parseLicense(licenseData);
					} else {
						// Last source: when this property is also unset, no branch assigns license
						// and the method returns null without an exception, so callers must handle
						// null.
						licenseDir = System.getProperty(LICENSE_MULTI_DATA_DIR);
						if (licenseDir != null && !"".equals(licenseDir)) {

							System.out.println("Will load BES license from value of system property " +
									LICENSE_MULTI_DATA_DIR + ".");
							licenseFile = findLicenseFile(licenseDir, manager.getLicenseFileName());
							if (licenseFile != null && licenseFile.exists() && licenseFile.canRead()) {
								System.out
										.println(new StringBuilder().append("The final license file is ")
												.append(licenseFile.getAbsolutePath()).toString());
								// This source reads a list of register codes from the file and
								// parses the whole list into one LicenseInfo.
								List<String> lists = LicenseUtils.readRegisterCodes(licenseFile);
								license = LicenseParser.parseLicenseList(lists);
							} else {
								throw new LicenseInvalidException("Can not get valid license file from config.");
							}
						}
					}
				}
			}
		}
		return license;
	}

	/**
	 * Loads the license from the manager's source path, or from the classpath when that file is missing.
	 */
	public static LicenseInfo loadLicenseFromPath(AppServerLicenseManager manager) throws LicenseInvalidException,
			UnsupportExpireCalcException,
			UnsupportRegisterTypeException, IOException, NoSuchAlgorithmException {
		LicenseInfo licenseInfo = null;

		// A null source path skips both reads and returns null.
		String sourcePath = manager.getSourcePath();
		if (sourcePath != null) {
			File file = new File(sourcePath);
			if (!file.exists()) {

				System.out.println("Will load BES license from classpath.");
				// The classpath lookup uses the name of getLicenseFile(), not of sourcePath, so
				// the two may name different files.
				final String licenseFileName = manager.getLicenseFile().getName();
				licenseInfo = LicenseUtils.loadLicenseResource(licenseFileName);
			} else {
				System.out.println("Will load BES license from file " + file.getAbsolutePath() + ".");
				licenseInfo = LicenseUtils.readLicenseFile(file);
			}
		}

		return licenseInfo;
	}

	public static LicenseInfo loadLicenseNearFile(AppServerLicenseManager manager) throws LicenseInvalidException,
			UnsupportExpireCalcException,
			UnsupportRegisterTypeException, IOException, NoSuchAlgorithmException {
		// Prefers "<license file>.txt" next to the license file, else falls back to the classpath.
		File licenseFile = manager.getLicenseFile();
		// The path is made absolute before ".txt" is appended, so a relative license path resolves
		// against the working directory.
		File licenseFileAlt = new File(licenseFile.getAbsolutePath() + ".txt");
		LicenseInfo licenseInfo;
		// Only existence is checked; an existing file is passed to readLicenseFile even if it
		// cannot be read, rather than falling back to the classpath.
		if (!licenseFileAlt.exists()) {
			System.out.println("Will load BES license from classpath.");
			final String licenseFileName = licenseFile.getName();
			licenseInfo = LicenseUtils.loadLicenseResource(licenseFileName);
		} else {
			System.out.println("Will load BES license from file " + licenseFileAlt.getAbsolutePath() + ".");
			licenseInfo = LicenseUtils.readLicenseFile(licenseFileAlt);
		}

		return licenseInfo;
	}

}
