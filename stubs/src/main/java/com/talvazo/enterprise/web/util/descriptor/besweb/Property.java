// Stands in for the forked web tier's bes-web.xml descriptor class: a name/value pair (upstream has none).
package com.talvazo.enterprise.web.util.descriptor.besweb;

public class Property {

    private String name;

    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
