/*
 * Small working replacement for the speed-test library (com.brimevia.speedtestlibrary): a test
 * point, read from res/raw/server. dlURL and ulURL are resolved against server.
 */
package com.brimevia.speedtestlibrary.core.serverSelector;

public class TestPoint {

    private String name;
    private String server;
    private String dlURL;
    private String ulURL;

    public void setName(String name) {
        this.name = name;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getDlURL() {
        return dlURL;
    }

    public String getUlURL() {
        return ulURL;
    }
}
