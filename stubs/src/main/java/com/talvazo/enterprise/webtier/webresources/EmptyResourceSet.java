// Stands in for the fork's empty resource set: org.apache.catalina.webresources.EmptyResourceSet plus the
// no-argument constructor its subclasses use (the root is set later through setRoot).
package com.talvazo.enterprise.webtier.webresources;

public class EmptyResourceSet extends org.apache.catalina.webresources.EmptyResourceSet {

    public EmptyResourceSet() {
        super(null);
    }

    public EmptyResourceSet(org.apache.catalina.WebResourceRoot root) {
        super(root);
    }
}
