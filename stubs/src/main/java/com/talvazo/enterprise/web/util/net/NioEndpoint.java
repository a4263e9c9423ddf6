// Stands in for the forked NioEndpoint's switch that parses request headers on the poller thread, so that the request
// dispatcher sees a request before a worker thread takes it. Upstream's Http11NioProtocol builds its own NioEndpoint
// and parses headers on the worker thread: the switch is kept and changes nothing there.
package com.talvazo.enterprise.web.util.net;

public class NioEndpoint extends org.apache.tomcat.util.net.NioEndpoint {

    private boolean parseHeadersBySelectorThread;

    public boolean isParseHeadersBySelectorThread() {
        return parseHeadersBySelectorThread;
    }

    public void setParseHeadersBySelectorThread(boolean parseHeadersBySelectorThread) {
        this.parseHeadersBySelectorThread = parseHeadersBySelectorThread;
    }
}
