package com.talvazo.enterprise.springboot.embedded;

import org.apache.catalina.Context;

/**
 * Callback interface that can be used to customize the context of the application.
 */
@FunctionalInterface
public interface BesContextCustomizer {

    void customize(Context context);
}
