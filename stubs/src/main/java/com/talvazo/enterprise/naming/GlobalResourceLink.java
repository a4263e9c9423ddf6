// Stands in for the forked naming package's GlobalResourceLink: a link from a web module's resource reference name
// to a global JNDI resource. Upstream keeps such a link as a ContextResourceLink (name, global), which needs the
// resource's type: a link given none takes the type of the global resource or environment entry it names. Its JMX
// view is upstream's ContextResourceLink view under this class's name.
package com.talvazo.enterprise.naming;

import org.apache.catalina.Container;
import org.apache.catalina.Engine;
import org.apache.catalina.deploy.NamingResourcesImpl;
import org.apache.catalina.mbeans.MBeanUtils;
import org.apache.tomcat.util.descriptor.web.ContextEnvironment;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.apache.tomcat.util.descriptor.web.ContextResourceLink;
import org.apache.tomcat.util.modeler.AttributeInfo;
import org.apache.tomcat.util.modeler.ManagedBean;

public class GlobalResourceLink extends ContextResourceLink {

    private static final long serialVersionUID = 1L;

    static {
        // NamingResourcesImpl registers each link with JMX under the description named as the link's class
        ManagedBean upstream = MBeanUtils.createRegistry().findManagedBean("ContextResourceLink");
        ManagedBean bean = new ManagedBean();
        bean.setName(GlobalResourceLink.class.getSimpleName());
        bean.setClassName(upstream.getClassName());
        bean.setDomain(upstream.getDomain());
        for (AttributeInfo attribute : upstream.getAttributes()) {
            bean.addAttribute(attribute);
        }
        MBeanUtils.createRegistry().addManagedBean(bean);
    }

    public void setRefName(String refName) {
        setName(refName);
    }

    public void setJndiName(String jndiName) {
        setGlobal(jndiName);
    }

    @Override
    public String getType() {
        if (super.getType() != null || !(getNamingResources() instanceof NamingResourcesImpl)) {
            return super.getType();
        }
        Object container = ((NamingResourcesImpl) getNamingResources()).getContainer();
        while (container instanceof Container && !(container instanceof Engine)) {
            container = ((Container) container).getParent();
        }
        if (container == null || ((Engine) container).getService() == null
                || ((Engine) container).getService().getServer() == null) {
            return null;
        }
        NamingResourcesImpl global = ((Engine) container).getService().getServer().getGlobalNamingResources();
        ContextResource resource = global.findResource(getGlobal());
        ContextEnvironment environment = global.findEnvironment(getGlobal());
        return resource != null ? resource.getType() : environment != null ? environment.getType() : null;
    }
}
