package com.talvazo.enterprise.springboot.autoconfigure;


/**
 * A web module ({@code server.bes.apps[n].*}) deployed next to the application on its virtual server.
 */
public class BesApplication {

    private String name;

    /** The path the module answers on, for example {@code /shop}. */
    private String contextRoot;

    /** The module's war file or exploded directory. */
    private String location;

    private boolean enabled = true;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContextRoot() {
        return this.contextRoot;
    }

    public void setContextRoot(String contextRoot) {
        this.contextRoot = contextRoot;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
