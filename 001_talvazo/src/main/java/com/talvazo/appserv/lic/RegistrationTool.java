/*
 * Command-line tool for the license directory. main parses one of help, gen-regcode, import-lic or
 * view-lic, records the command and its option in static fields, and collects LicenseManager
 * objects into pendingLicenses. It then runs the command only when parsing set needRun.
 * gen-regcode writes an MD5-hashed registration code into bes.reg.txt, import-lic imports each
 * license found at a source path, and view-lic displays the installed license status.
 * ensureInstallTime is also called by DefaultLicenseService before checks and imports, so the
 * install date is recorded once; main reports failures on standard output instead of throwing
 * them.
 */
package com.talvazo.appserv.lic;

import com.talvazo.appserv.lic.message.LicenseMessages;
import com.talvazo.appserv.lic.exception.LicenseInvalidException;
import com.talvazo.appserv.lic.support.LicenseManager;
import com.talvazo.appserv.lic.support.LicenseManagerFactory;
import com.talvazo.appserv.lic.support.appserver.AppServerPaths;
import com.talvazo.appserv.lic.util.LicenseUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Regtool Main Program
 *
 */
public class RegistrationTool {
    /**
     * Copied from AppServerPaths in the static block; every file path in this class is built from
     * it.
     */
    private static String installRoot = null;
    private static String command = null;
    /**
     * The user.home default is replaced by installRoot/license in the static block, which runs
     * after this initializer; only a --workdir= option changes it after that.
     */
    private static String workDir = System.getProperty("user.home");
    private static String sourcePath = null;
    /**
     * Filled by main before the command runs; showLicenses and importLicenses walk it in insertion
     * order.
     */
    private static final List<LicenseManager> pendingLicenses = new ArrayList<>();

    static {
        installRoot = AppServerPaths.installRoot;
        File f = new File(installRoot, "license");
        workDir = f.getAbsolutePath();
    }

    /**
     * A single displayStatus failure ends the loop and prints one generic error for the remaining
     * licenses.
     */
    private static void showLicenses() {
        if (!pendingLicenses.isEmpty()) {
            try {
                for (final LicenseManager lic : pendingLicenses) {
                    lic.displayStatus();
                }
            } catch (Exception e) {
                String tmp = LicenseMessages.get().getMessage("license.error");
                System.out.println(tmp);
            }
        } else {
            // Reached by view-lic when no license directory exists, because main still runs the
            // command with an empty list.
            String tmp = LicenseMessages.get().getMessage("license.file.noexists");
            System.out.println(tmp);
        }
    }


    private static void importLicenses() {
        for (final LicenseManager lic : pendingLicenses) {
            // The try is per license, so a failed import is reported with its message and the
            // remaining licenses are still imported.
            try {
                lic.importLicense();
            } catch (Exception e) {
                String tmp = LicenseMessages.get().getMessage("license.import.error", e.getMessage());
                System.out.println(tmp);
            }
        }
    }

    /**
     * 保证授权目录下存在 .installtime 文件，不存在时写入当前日期
     */
    public static void ensureInstallTime() throws LicenseInvalidException {
        // The license directory is created first so the marker file can be written even on a fresh
        // install.
        File f = new File(installRoot, "license");
        if(!f.exists()){
            f.mkdirs();
        }
        String installTime = ".installtime";
        File installTimeFile = new File(f, installTime);
        // Once the marker exists it is never rewritten, so the first recorded date survives every
        // later call.
        if (installTimeFile.exists()) {
            return;
        }
        // Only the day is kept, in yyyy-MM-dd form, using the formatter's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        GregorianCalendar time = new GregorianCalendar(TimeZone.getTimeZone("beijing"));
        Date tmp = time.getTime();
        installTime = format.format(tmp);
        // This second check catches a failed mkdirs and reports the directory path instead of
        // failing later on the write.
        if (!f.exists()) {
            String msg = LicenseMessages.get().getMessage("install.license.noexists",
                    f.getPath());
            throw new LicenseInvalidException(msg);
        }
        try {
            // The date is stored as the hex form of its UTF-8 bytes rather than as plain text; any
            // write error becomes a LicenseInvalidException with a generic message.
            LicenseUtils.writeText(installTimeFile.getAbsolutePath(),
                    LicenseUtils.toHexUtf8(installTime));
        } catch (Exception e) {
            String msg = LicenseMessages.get().getMessage("installtime.create.failed");
            throw new LicenseInvalidException(msg);
        }
    }

    public static void main(String[] args) {
        try {
            // Only a successful parse of a runnable command sets this; help output and argument
            // errors leave it false, so main returns before the command switch.
            boolean needRun = false;
            if (args == null || args.length == 0) {
                printAllHelp();
            } else if ("help".equals(args[0])) {
                if (args.length >= 2) {
                    if ("gen-regcode".equals(args[1])) {
                        printGenRegCodeHelp();
                    } else if ("import-lic".equals(args[1])) {
                        printImportHelp();
                    } else if ("view-lic".equals(args[1])) {
                        printViewHelp();
                    } else {
                        String msg = LicenseMessages.get().getMessage("command.unsupport");
                        System.out.println(msg);
                    }
                } else {
                    printAllHelp();
                }
            } else if ("gen-regcode".equals(args[0])) {
                command = "gen-regcode";
                if (args.length == 1) {
                    needRun = true;
                } else if (args.length == 2) {
                    if (args[1].startsWith("--workdir=")) {
                        // Takes the text between the first and second '=', so "--workdir=/opt/reg"
                        // gives "/opt/reg"; a bare "--workdir=" throws on index 1 and ends in the
                        // outer catch as a command failure.
                        workDir = args[1].split("=")[1];
                        File dir = new File(workDir);
                        // An explicit work directory must already exist, whereas the run step
                        // creates the default one when it is missing.
                        if (dir.exists()) {
                            needRun = true;
                        } else {
                            String msg = LicenseMessages.get().getMessage("file.noexists", workDir);
                            System.out.println(msg);
                        }
                    } else {
                        printGenRegCodeHelp();
                    }
                } else {
                    printGenRegCodeHelp();
                }
            } else if ("import-lic".equals(args[0])) {
                command = "import-lic";
                if (args.length == 1) {
                    String msg = LicenseMessages.get().getMessage("command.import.alert");
                    System.out.println(msg);
                } else if (args.length == 2) {
                    if (args[1].startsWith("--sourcepath=")) {
                        // Uses the same split rule as --workdir, including the failure on an empty
                        // value.
                        sourcePath = args[1].split("=")[1];
                        File src = new File(sourcePath);
                        if (!src.exists()) {
                            String msg = LicenseMessages.get().getMessage("file.noexists", sourcePath);
                            System.out.println(msg);
                            needRun = false;
                        } else if (src.isDirectory()) {
                            File[] files = src.listFiles();
                            // listFiles returns null when the path cannot be listed, which is
                            // reported here as not found.
                            if (files == null) {
                                String msg = LicenseMessages.get().getMessage("file.notFound", sourcePath);
                                System.out.println(msg);
                                needRun = false;
                            } else {
                                for (File file : files) {
                                    LicenseManager manager = LicenseManagerFactory.create(file, installRoot);
                                    // Files the factory rejects with null are skipped without a
                                    // message; the command runs only if at least one file was
                                    // accepted.
                                    if (manager != null) {
                                        pendingLicenses.add(manager);
                                        if (!needRun) {
                                            needRun = true;
                                        }
                                    }
                                }
                            }
                        } else {
                            // A single file rejected by the factory prints file.invalid and leaves
                            // needRun false.
                            LicenseManager manager = LicenseManagerFactory.create(src, installRoot);
                            if (manager != null) {
                                pendingLicenses.add(manager);
                                needRun = true;
                            } else {
                                String msg = LicenseMessages.get().getMessage("file.invalid", src.getAbsolutePath());
                                System.out.println(msg);
                            }

                        }

                    } else {
                        printImportHelp();
                    }
                } else {
                    printImportHelp();
                }
            } else if ("view-lic".equals(args[0])) {
                command = "view-lic";
                if (args.length == 1) {
                    LicenseManager lic = LicenseManagerFactory.create(installRoot);
                    // The manager is added only when its directory exists, but the command runs
                    // either way, so showLicenses can print the no-license message.
                    if (lic.directoryExists()) {
                        pendingLicenses.add(lic);
                    }
                    needRun = true;
                } else {
                    printViewHelp();
                }
            } else {
                printAllHelp();
            }
            if (!needRun) {
                return;
            }

            // Manager mode only adds a warning here; the local command still runs.
            if (Auth.isLicManager()) {
                String msg = LicenseMessages.get().getMessage("lic.manager.warning");
                System.out.println(msg);
            }

            String licenseTmp = installRoot + File.separator + "license";
            switch (command) {
                case "view-lic": {
                    showLicenses();
                    break;
                }
                case "import-lic": {
                    //创建上级目录
                    File save = new File(licenseTmp);
                    // save is installRoot/license, so this creates the install root itself, one
                    // level only, when it is missing.
                    if (!save.getParentFile().exists()) {
                        save.getParentFile().mkdir();
                    }
                    importLicenses();
                    break;
                }
                case "gen-regcode": {
                    // Guards against a blank work directory by falling back to
                    // installRoot/license.
                    if (workDir == null || "".equals(workDir.trim())) {
                        workDir = installRoot + File.separator + "license";
                    }
                    File dir = new File(workDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    // Only the first register code is used; an empty list throws here and is
                    // reported by the outer catch.
                    List<String> regCodeSecure = LicenseUtils.getRegisterCodes();
                    // getBytes uses the platform default charset, so the hashed bytes of a
                    // non-ASCII code depend on that charset.
                    byte[] regCodeSecureByte = regCodeSecure.get(0)
                            .getBytes();
                    // The hex form of this MD5 digest is both printed to the user and written into
                    // the file.
                    byte[] regCode = LicenseUtils.md5(regCodeSecureByte);
                    String code = LicenseUtils.toHex(regCode);
                    String regTxtFile = workDir + File.separator + "bes.reg.txt";
                    File regFile = new File(regTxtFile);
                    // Any earlier bes.reg.txt is removed first, so the appended text below is the
                    // only content of the new file.
                    if (regFile.exists()) {
                        regFile.delete();
                    }
                    regFile.createNewFile();

                    String template = LicenseUtils.readTemplate();
                    // Every ${REG_CODE} placeholder in the template is replaced by the hex code.
                    String msg = template.replace("${REG_CODE}", code);
                    LicenseUtils.appendLine(regTxtFile, msg);

                    String tmp = LicenseMessages.get().getMessage("registration.code", code);
                    System.out.println(tmp);
                    tmp = LicenseMessages.get().getMessage("registration.code.success", regTxtFile);
                    System.out.println(tmp);

                    tmp = LicenseMessages.get().getMessage("registration.code.please");
                    System.out.println(tmp);
                    break;
                }

            }
        } catch (Exception e) {
            // command is still null when no command word was recognized, so in that case only the
            // exception message is printed.
            if (command != null) {
                String msg = LicenseMessages.get().getMessage("command.fail", command);
                // Uses print without a newline so the exception message follows on the same output
                // line.
                System.out.print(msg);
            }
            String message = e.getMessage();
            System.out.println(message);
        }
    }

    private static void printAllHelp() {
        String msg = LicenseMessages.get().getMessage("command.all.help");
        System.out.println(msg);
    }

    private static void printImportHelp() {
        String msg = LicenseMessages.get().getMessage("command.import.help");
        System.out.println(msg);
    }

    private static void printGenRegCodeHelp() {
        String msg = LicenseMessages.get().getMessage("command.genregcode.help");
        System.out.println(msg);
    }

    private static void printViewHelp() {
        String msg = LicenseMessages.get().getMessage("command.view.help");
        System.out.println(msg);
    }
}
