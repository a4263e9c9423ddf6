package com.talvazo.enterprise.deployment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One deployment of a module: its parameters and the failures met on the way, which the
 * deployer reports once the step is done.
 */
public class DeploymentContext {

    private final DeploymentParameters deploymentParameters;

    private final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<>());

    public DeploymentContext(DeploymentParameters deploymentParameters) {
        this.deploymentParameters = deploymentParameters;
    }

    public DeploymentParameters getDeploymentParameters() {
        return deploymentParameters;
    }

    public void addException(Throwable t) {
        exceptions.add(t);
    }

    public List<Throwable> getExceptions() {
        return new ArrayList<>(exceptions);
    }
}
