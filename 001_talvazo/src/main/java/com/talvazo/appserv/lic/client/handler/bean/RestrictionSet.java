package com.talvazo.appserv.lic.client.handler.bean;

import java.util.Comparator;

/**
 * Orders restrictions by name, so a group holds one restriction per name.
 */
public class RestrictionSet implements Comparator<Restriction> {

    @Override
    public int compare(Restriction a, Restriction b) {
        return Comparator.nullsFirst(String::compareTo).compare(a.getName(), b.getName());
    }
}
