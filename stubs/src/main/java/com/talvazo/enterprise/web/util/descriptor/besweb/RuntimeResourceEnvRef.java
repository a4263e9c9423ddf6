// Stands in for the forked web tier's bes-web.xml descriptor class: maps a resource-env-ref name to a global JNDI name.
package com.talvazo.enterprise.web.util.descriptor.besweb;

public class RuntimeResourceEnvRef {

    private String resourceEnvRefName;

    private String jndiName;

    public String getResourceEnvRefName() {
        return resourceEnvRefName;
    }

    public void setResourceEnvRefName(String resourceEnvRefName) {
        this.resourceEnvRefName = resourceEnvRefName;
    }

    public String getJndiName() {
        return jndiName;
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }
}
