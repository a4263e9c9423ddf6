// Stands in for the forked web tier's bes-web.xml descriptor class: maps a resource-ref name to a global JNDI name.
package com.talvazo.enterprise.web.util.descriptor.besweb;

public class RuntimeResourceRef {

    private String resRefName;

    private String jndiName;

    public String getResRefName() {
        return resRefName;
    }

    public void setResRefName(String resRefName) {
        this.resRefName = resRefName;
    }

    public String getJndiName() {
        return jndiName;
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }
}
