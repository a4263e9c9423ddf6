/*
 * Rejects JNDI names that begin with a blocked prefix by throwing NamingException, and returns any
 * other name unchanged. The prefix list is built once at class load from a comma-separated system
 * property. It falls back to the ldap, ldaps and rmi URL prefixes when that property is unset or
 * blank. A second property set to anything but "true" turns checking off.
 */
package com.talvazo.enterprise.security.jndi;

import java.util.ArrayList;

import javax.naming.Name;
import javax.naming.NamingException;

public class JndiNameChecker {
    private static ArrayList<String> blackList = new ArrayList<>();
    private static final String BLOCK_JNDI_PREFIXES = "com.talvazo.enterprise.security.jndi.JndiNameChecker.blockJndiPrefixes";
    private static boolean checkJndiName
            = Boolean.parseBoolean(System.getProperty("com.talvazo.enterprise.security.jndi.JndiNameChecker.checkJndiName", "true"));

    static {
        String blockJndiPrefixes = System.getProperty(BLOCK_JNDI_PREFIXES);
        if (blockJndiPrefixes == null || "".equals(blockJndiPrefixes.trim())) {
            blackList.add("ldap://");
            blackList.add("ldaps://");
            blackList.add("rmi://");
        }else{
            String[] blockPrefixes = blockJndiPrefixes.split(",");
            for(String blockPrefix : blockPrefixes){
                blackList.add(blockPrefix.trim());
            }
        }
    }


    public static String checkJndiName(String jndiName) throws NamingException {
        if(!checkJndiName){
            return jndiName;
        }
        // A null name passes through unchecked.
        if(jndiName != null){
            for(String entry : blackList){
                if(jndiName.startsWith(entry)) {
                    throw new NamingException("The jndi name start with "+entry+" is not supported!");
                }
            }
        }
        return jndiName;
    }

    /**
     * Tests the Name's string form against the same prefixes as the String overload.
     */
    public static Name checkJndiName(Name jndiName) throws NamingException {
        if(!checkJndiName){
            return jndiName;
        }
        if(jndiName != null){
            for(String entry : blackList){
                if(jndiName.toString().startsWith(entry)) {
                    throw new NamingException("The jndi name start with "+entry+" is not supported!");
                }
            }
        }
        return jndiName;
    }
}
