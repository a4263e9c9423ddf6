// Stands in for the forked naming package's GlobalResourceLink: a link from a web module's resource reference name
// to a global JNDI resource. Upstream keeps such a link as a ContextResourceLink (name, global).
package com.talvazo.enterprise.naming;

import org.apache.tomcat.util.descriptor.web.ContextResourceLink;

public class GlobalResourceLink extends ContextResourceLink {

    private static final long serialVersionUID = 1L;

    public void setRefName(String refName) {
        setName(refName);
    }

    public void setJndiName(String jndiName) {
        setGlobal(jndiName);
    }
}
