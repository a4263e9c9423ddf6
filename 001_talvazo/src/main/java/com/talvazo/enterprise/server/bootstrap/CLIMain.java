/*
 * The command-line entry point; it accepts only the start operator and runs the StartServerHelper
 * steps in their required order: prepare, launch, wait, report. Any exception prints only its
 * message and exits with status 1.
 */
package com.talvazo.enterprise.server.bootstrap;

public class CLIMain {

    public static void main(String[] args) {
        try {
            // With no arguments the operator is empty, which falls through to the
            // unsupported-operation error.
            String operator = args.length > 0 ? args[0] : "";
            switch (operator) {
                case StartServerHelper.START_OPERATOR: {
                    StartServerHelper helper =
                        new StartServerHelper(false, StartServerHelper.START_SCRIPT, args);
                    helper.prepareForLaunch();
                    helper.launchInstance(args);
                    helper.waitForServer();
                    helper.report();
                    break;
                }
                default: {
                    throw new UnsupportedOperationException("Unsupported operation " + operator);
                }
            }
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            System.exit(1);
        }
    }
}
