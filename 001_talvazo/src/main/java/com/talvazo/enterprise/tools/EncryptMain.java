/*
 * Command-line entry point that prints an encrypted form of a value. A single argument goes to the
 * factory's provider. Longer argument lists must carry --realm-name and --sha256 with values, and
 * the username:password after --sha256 is hashed for that realm by Sha256CipherAlgorithmProvider.
 * Every usage error goes through printHelp, which exits the JVM, so later code can assume the
 * earlier checks passed.
 */
package com.talvazo.enterprise.tools;

import com.talvazo.enterprise.config.provider.CipherAlgorithmProviderFactory;

import java.util.Arrays;
import java.util.List;

public class EncryptMain {
    
    public static final String SHA_256 = "--sha256";

    public static final String REALM_NAME = "--realm-name";    

    public static void main(String[] args) {
        if (args == null || args.length == 0) {
            printHelp();
        } else if (args.length == 1) {
            try {
                System.out.println(CipherAlgorithmProviderFactory.getInstance().encrypt(args[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }           
        } else {    
            List<String> argsList = Arrays.asList(args);
            // Exits through printHelp when the flag is absent, before any values are parsed.
            if (!argsList.contains(SHA_256)) {
                printHelp();
            }
            
            String content = null;
            String realmName = null;
            // Each flag consumes the argument after it. For '--realm-name file --sha256
            // admin:secret', i=0 sets realmName to 'file' and i=2 sets content; any other token
            // exits.
            for (int i = 0; i < args.length; i++) {
                if (REALM_NAME.equals(args[i])) {
                    // Takes the next argument as the value; a flag given last with no value
                    // prints help and exits.
                    if (i + 1 >= args.length) {
                        printHelp();
                    }
                    realmName = args[++i];
                } else if (SHA_256.equals(args[i])) {
                    if (i + 1 >= args.length) {
                        printHelp();
                    }
                    content = args[++i];
                } else {
                    printHelp();
                }
            }
            
            if (realmName == null) {
                printHelp();
            }
            
            Sha256CipherAlgorithmProvider provider = new Sha256CipherAlgorithmProvider(realmName);
            try {
                // content stays null when --sha256 was only consumed as the realm's value, as in
                // '--realm-name --sha256', so nothing is printed.
                if (content != null) {
                    System.out.println(provider.encrypt(content));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }            
        }
    }
    
    private static void printHelp() {
        StringBuilder sb = new StringBuilder();
        sb.append("Usage: encrypt|encrypt.bat <password> | --realm-name <realm-name> --sha256 <username:password>\r\n");
        sb.append("Description: Encrypt sensitive password.\r\n");        
        sb.append("             --sha256: Use SHA-256 to encrypt user information.\r\n");
        
        System.out.println(sb.toString());
        System.exit(0);
    }
}
