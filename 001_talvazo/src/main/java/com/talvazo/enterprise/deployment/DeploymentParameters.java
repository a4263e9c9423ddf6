package com.talvazo.enterprise.deployment;

/**
 * How a module is checked while it is deployed: whether tag library descriptors and XML
 * descriptors are validated.
 */
public class DeploymentParameters {

    private final boolean validateTld;

    private final boolean validateXml;

    public DeploymentParameters(boolean validateTld, boolean validateXml) {
        this.validateTld = validateTld;
        this.validateXml = validateXml;
    }

    public boolean isValidateTld() {
        return validateTld;
    }

    public boolean isValidateXml() {
        return validateXml;
    }
}
