// Stands in for the forked web tier's BESASJspC: Jasper's JspC that compiles the JSPs of a deployed context with the
// context's own class loader, goes on past a page that fails and keeps each failure for the deployer to report.
package com.talvazo.enterprise.webtier.util.jsp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.jasper.JasperException;
import org.apache.jasper.JspC;

import com.talvazo.enterprise.webtier.core.DefaultContext;

public class BESASJspC extends JspC {

    private final List<Throwable> compileFailedThrowables = Collections.synchronizedList(new ArrayList<>());

    public BESASJspC() {
        setFailOnError(false);
    }

    public void setDefaultContext(DefaultContext context) {
        this.loader = context.getLoader().getClassLoader();
    }

    @Override
    protected void processFile(String file) throws JasperException {
        try {
            super.processFile(file);
        } catch (JasperException | RuntimeException e) {
            compileFailedThrowables.add(e);
            throw e;
        }
    }

    public List<Throwable> getCompileFailedThrowables() {
        return new ArrayList<>(compileFailedThrowables);
    }
}
