/*
 * On systems with a "/" separator, gathers at class load the lowercased MAC addresses of physical
 * network interfaces and exposes them as a live static list. Physical interfaces are the entries
 * of /sys/class/net that are absent from /sys/devices/virtual/net. Each interface's address file
 * is read for up to the configured number of lines, and only lines in colon-separated MAC form are
 * kept.
 */
package com.talvazo.appserv.lic.d.network;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class RegisterCodeProvider {

    private static final List<String> MAC_ADDRESSES = new ArrayList<>();
    private static final Pattern MAC_PATTERN = Pattern.compile("[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}");
    /**
     * Taken from a system property with default 1; values outside 1 to 10 are replaced by 1 when
     * read.
     */
    private static final int ADDRESS_COUNT = Integer.getInteger("com.talvazo.enterprise.addressNumberForOneNetwork", 1);

    public static List<String> getAddresses() {
        return MAC_ADDRESSES;
    }

    static {
        if (File.separator.equals("/")) {
            File adapterDir = new File("/sys/class/net");
            List<String> adapters = new ArrayList<>();
            File[] nics = adapterDir.listFiles();
            if (nics != null && nics.length != 0) {
                for (File nic : nics) {
                    adapters.add(nic.getName());
                }
                // Virtual adapters are left out, only physical ones remain.
                File virtualNicsDir = new File("/sys/devices/virtual/net");
                nics = virtualNicsDir.listFiles();
                // Addresses are read only when the virtual directory lists at least one entry.
                if (nics != null && nics.length != 0) {
                    for (File nic : nics) {
                        adapters.remove(nic.getName());
                    }

                    for (String adapter : adapters) {
                        File macFile = new File("/sys/class/net/" + adapter + "/address");
                        if (!macFile.exists() || !macFile.canRead()) {
                            continue;
                        }
                        try (BufferedReader reader = new BufferedReader(new FileReader(macFile))) {
                            int i = ADDRESS_COUNT;
                            // Example: a property of 20 or 0 reads one line per interface.
                            if (i > 10 || i <= 0) {
                                i = 1;
                            }

                            String s;
                            // Lines not in MAC form still use up the count.
                            while (i-- > 0 && (s = reader.readLine()) != null) {
                                if (MAC_PATTERN.matcher(s).matches()) {
                                    MAC_ADDRESSES.add(s.toLowerCase());
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
