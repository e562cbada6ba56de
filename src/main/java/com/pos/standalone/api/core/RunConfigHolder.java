package com.pos.standalone.api.core;

/**
 * The run configuration values the web layer reads.
 */
public interface RunConfigHolder {
    String appMode();        // SINGLE / MASTER / SLAVE
    /**
     * Port the API server binds; DbRunConfig falls back to 18080.
     */
    int port();
    String listenAddress();  // MASTER listens 0.0.0.0, others 127.0.0.1
    String masterIp();       // slave mode: master address
    boolean serverEnabled(); // whether to run the API server (false on slave)
}
