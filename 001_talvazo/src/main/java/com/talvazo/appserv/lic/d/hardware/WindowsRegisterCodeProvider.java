/*
 * On Windows only, collects at class load the lowercased MAC addresses of network adapters that
 * sit on a PCI device, exposed through getPciAddresses. The static block pairs MAC addresses with
 * adapter setting IDs from the wmic nicconfig listing and reads the braced GUID subkeys under the
 * registry's Network control key. For every subkey and setting ID it queries the Connection key's
 * PnpInstanceId, keeping the MAC when that ID starts with "PCI\". All shell calls go through
 * runCommand, which turns failures into empty or partial output, so the list may be empty but is
 * never null.
 */
package com.talvazo.appserv.lic.d.hardware;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

public final class WindowsRegisterCodeProvider
{
    private static final Pattern UUID_PATTERN = Pattern.compile("\\{[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\}");
    private static final Pattern MAC_PATTERN = Pattern.compile("[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}");
    /**
     * Keyed by braced GUID setting ID; HashMap iteration order decides the order of pciAddresses.
     */
    private static final Map<String, String> macBySettingId = new HashMap<>();
    private static final List<String> pciAddresses = new ArrayList<>();


    /**
     * Returns the live static list, which stays empty on other systems.
     */
    public static List<String> getPciAddresses()
    {
        return WindowsRegisterCodeProvider.pciAddresses;
    }

    static {
        // A backslash separator is taken as Windows; elsewhere both collections stay empty.
        if (File.separator.equals("\\")) {
            final List<String> nicIds = queryRegistry("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Network");
            try {
                final List<String> lines = runCommand("wmic nicconfig get settingid,macaddress");
                if (lines.size() != 0) {
                    for (final String line : lines) {
                        final String trim = line.trim();
                        if (trim.isEmpty()) {
                            continue;
                        }
                        // wmic prints the MAC and then the setting ID, so the first space splits
                        // them. Rows with a single field have no space and are skipped, and the
                        // header row fails the patterns below.
                        final int index = trim.indexOf(" ");
                        if (index <= 0 || index == trim.length() - 1) {
                            continue;
                        }
                        final String mac = trim.substring(0, index).trim();
                        String settingId = trim.substring(index).trim();
                        if (settingId.isEmpty() || mac.isEmpty() || !UUID_PATTERN.matcher(settingId).matches() || !MAC_PATTERN.matcher(mac).matches()) {
                            continue;
                        }
                        WindowsRegisterCodeProvider.macBySettingId.put(settingId, mac);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            if (!WindowsRegisterCodeProvider.macBySettingId.isEmpty() && nicIds != null) {
                // Only adapters whose connection belongs to a PCI device are kept.
                for (final String nicId : nicIds) {
                    for (final Map.Entry<String, String> entry : WindowsRegisterCodeProvider.macBySettingId.entrySet()) {
                        final String settingId = entry.getKey();
                        final String path = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Network\\" + nicId + "\\" + settingId + "\\Connection";
                        final String id = queryPnpInstanceId(path);
                        if (id != null && id.toUpperCase().startsWith("PCI\\")) {
                            WindowsRegisterCodeProvider.pciAddresses.add(entry.getValue().toLowerCase());
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the non-empty output lines of a command. On exception it returns whatever was read
     * so far, and the process is destroyed in every case.
     */
    private static List<String> runCommand(final String command) {
        final List<String> result = new ArrayList<>();
        Process process = null;
        Scanner scanner = null;
        try {
            process = Runtime.getRuntime().exec(command);
            final InputStream is = process.getInputStream();
            scanner = new Scanner(is);
            while (scanner.hasNext()) {
                final String line = scanner.nextLine();
                if (line == null || line.isEmpty()) {
                    continue;
                }
                result.add(line);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return result;
        }
        finally {
            if (scanner != null) {
                scanner.close();
            }
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }

    /**
     * Returns the last path segment of each output row that is a braced GUID, so a row ending in
     * "\{...}" yields "{...}". Any failure leaves the list empty or partial.
     */
    private static List<String> queryRegistry(final String path) {
        List<String> keys = new ArrayList<>();
        List<String> rows = null;
        try {
            rows = runCommand("reg query " + path);
            if (rows.size() == 0) {
                return keys;
            }
            for (final String row : rows) {
                final String trimmed = row.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                final int index = trimmed.lastIndexOf("\\");
                if (index < 0 || index == trimmed.length() - 1) {
                    continue;
                }
                final String uuid = trimmed.substring(index + 1);
                if (!UUID_PATTERN.matcher(uuid).matches()) {
                    continue;
                }
                keys.add(uuid);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return keys;
    }

    /**
     * Uses only the first row starting with PnpInstanceId in any case and takes its text after the
     * last space, which is the value column of reg query output. Returns null when there is no
     * such row or no value.
     */
    private static String queryPnpInstanceId(final String target) {
        List<String> lines = null;
        try {
            lines = runCommand("reg query " + target);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (lines.size() == 0) {
            return null;
        }
        String pnpInstanceId = null;
        for (final String row : lines) {
            final String trimmed = row.trim();
            if (!trimmed.toUpperCase().startsWith("PNPINSTANCEID")) {
                continue;
            }
            final int idx = trimmed.lastIndexOf(" ");
            if (idx >= 0 && idx != trimmed.length() - 1) {
                pnpInstanceId = trimmed.substring(idx + 1);
            }
            break;
        }
        return pnpInstanceId;
    }
}
