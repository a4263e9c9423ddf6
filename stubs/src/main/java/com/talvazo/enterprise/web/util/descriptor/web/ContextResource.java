// Stands in for the fork's resource descriptor: org.apache.tomcat.util.descriptor.web.ContextResource plus
// the jdbc-resource jndi-alias names. When the resource joins naming resources, each alias is added
// there as a resource link to the resource's own name.
package com.talvazo.enterprise.web.util.descriptor.web;

import org.apache.tomcat.util.descriptor.web.ContextResourceLink;
import org.apache.tomcat.util.descriptor.web.NamingResources;

public class ContextResource extends org.apache.tomcat.util.descriptor.web.ContextResource {

    private static final long serialVersionUID = 1L;

    private String[] jndiAlias = new String[0];

    public String[] getJndiAlias() {
        return jndiAlias;
    }

    public void setJndiAlias(String[] jndiAlias) {
        this.jndiAlias = jndiAlias;
    }

    @Override
    public void setNamingResources(NamingResources resources) {
        super.setNamingResources(resources);
        if (resources == null) {
            return;
        }
        for (String alias : jndiAlias) {
            if (!alias.isEmpty() && !alias.equals(getName())) {
                ContextResourceLink link = new ContextResourceLink();
                link.setName(alias);
                link.setGlobal(getName());
                link.setType(getType());
                resources.addResourceLink(link);
            }
        }
    }
}
