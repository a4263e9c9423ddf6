// Stands in for the fork's context: org.apache.catalina.core.StandardContext under the fork's name, with the settings
// bes-web.xml and the web-module configuration give it: the Jakarta converter profile (copied to the loader by
// BESContextConfig), the seconds part of the session timeout, the JSP page encoding and the JSP precompile switch
// (the module's JSPs are compiled once it has started; each page that fails is logged).
package com.talvazo.enterprise.webtier.core;

import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.descriptor.JspConfigDescriptor;
import jakarta.servlet.descriptor.JspPropertyGroupDescriptor;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.core.StandardContext;
import org.apache.tomcat.util.descriptor.web.JspConfigDescriptorImpl;
import org.apache.tomcat.util.descriptor.web.JspPropertyGroup;
import org.apache.tomcat.util.descriptor.web.JspPropertyGroupDescriptorImpl;

import com.talvazo.enterprise.deployment.DeploymentContext;
import com.talvazo.enterprise.deployment.DeploymentParameters;
import com.talvazo.enterprise.webtier.util.jsp.JspPreCompiler;

public class DefaultContext extends StandardContext {

    private String jakartaConverter;

    private int sessionTimeoutInSecondPart;

    private String besWebJspPageEncoding;

    private boolean jspPreCompile;

    public String getJakartaConverter() {
        return jakartaConverter;
    }

    public void setJakartaConverter(String jakartaConverter) {
        this.jakartaConverter = jakartaConverter;
    }

    /**
     * Seconds added to the session timeout, which upstream keeps in whole minutes.
     */
    public void setSessionTimeoutInSecondPart(int sessionTimeoutInSecondPart) {
        this.sessionTimeoutInSecondPart = sessionTimeoutInSecondPart;
    }

    /**
     * The page encoding of every JSP page of the module that its web.xml does not set otherwise.
     */
    public void setBesWebJspPageEncoding(String besWebJspPageEncoding) {
        this.besWebJspPageEncoding = besWebJspPageEncoding;
    }

    public void setJspPreCompile(boolean jspPreCompile) {
        this.jspPreCompile = jspPreCompile;
    }

    @Override
    public void setJspConfigDescriptor(JspConfigDescriptor descriptor) {
        if (besWebJspPageEncoding != null && descriptor != null) {
            JspPropertyGroup group = new JspPropertyGroup();
            group.addUrlPattern("*.jsp");
            group.setPageEncoding(besWebJspPageEncoding);
            List<JspPropertyGroupDescriptor> groups = new ArrayList<>(descriptor.getJspPropertyGroups());
            groups.add(new JspPropertyGroupDescriptorImpl(group));
            descriptor = new JspConfigDescriptorImpl(groups, descriptor.getTaglibs());
        }
        super.setJspConfigDescriptor(descriptor);
    }

    @Override
    protected synchronized void startInternal() throws LifecycleException {
        super.startInternal();
        if (sessionTimeoutInSecondPart > 0) {
            addApplicationLifecycleListener(new HttpSessionListener() {
                @Override
                public void sessionCreated(HttpSessionEvent se) {
                    se.getSession().setMaxInactiveInterval(getSessionTimeout() * 60 + sessionTimeoutInSecondPart);
                }
            });
        }
        if (jspPreCompile && getState() == LifecycleState.STARTING) {
            DeploymentContext deployment = new DeploymentContext(new DeploymentParameters(getTldValidation(), getXmlValidation()));
            new JspPreCompiler(this, deployment).compile();
            for (Throwable t : deployment.getExceptions()) {
                getLogger().error("JSP precompile of " + getName() + " failed", t);
            }
        }
    }
}
