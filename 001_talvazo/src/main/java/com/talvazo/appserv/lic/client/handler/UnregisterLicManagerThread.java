package com.talvazo.appserv.lic.client.handler;

/**
 * JVM shutdown hook: stops the heartbeat and releases this consumer on the first license server
 * that accepts it.
 */
final class UnregisterLicManagerThread extends Thread {

    private final LicenseHandler handler;
    private final HeartbeatThread heartbeat;

    UnregisterLicManagerThread(LicenseHandler handler, String name, HeartbeatThread heartbeat) {
        super(name);
        this.handler = handler;
        this.heartbeat = heartbeat;
        Runtime.getRuntime().addShutdownHook(this);
    }

    @Override
    public void run() {
        heartbeat.stopRunning();
        for (String serverUrl : handler.serverUrls) {
            if (LicenseRequester.unregisterConsumer(serverUrl)) {
                break;
            }
        }
    }
}
