/*
 * Turns off clearing of ObjectStreamClass caches, RMI targets and thread locals when the context
 * is a DefaultContext. Any other Context returns untouched, and a context lacking these setters is
 * left as it was.
 */
package com.talvazo.enterprise.springboot.embedded;

import org.apache.catalina.Context;
import com.talvazo.enterprise.webtier.core.DefaultContext;

/**
 * {@link BesContextCustomizer} that disables reference clearing.
 *
 */
class DisableReferenceClearingContextCustomizer implements BesContextCustomizer {

    @Override
    public void customize(Context context) {
        if (!(context instanceof DefaultContext defaultContext)) {
            return;
        }
        try {
            defaultContext.setClearReferencesObjectStreamClassCaches(false);
            defaultContext.setClearReferencesRmiTargets(false);
            defaultContext.setClearReferencesThreadLocals(false);
        }
        catch (NoSuchMethodError ex) {
            // setters not present on this context implementation
        }
    }

}
