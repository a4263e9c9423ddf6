package com.talvazo.appserv.lic.client.handler.bean;

/**
 * A named restriction within a RestrictionGroup.
 */
public class Restriction {

    private String name;

    public String getName() {
        return name;
    }
}
