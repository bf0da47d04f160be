package com.capeclear.capeconnect.application;

import java.net.URL;
import java.util.Map;

// Stand-in for the server platform's application context, which the server hands to a service's init.
public class ServerApplicationContext {
    private Map initParams;
    private URL baseURL;

    public ServerApplicationContext( Map initParams, URL baseURL ) {
        this.initParams = initParams;
        this.baseURL = baseURL;
    }

    public Map getInitParams() {
        return initParams;
    }

    public URL getBaseURL() {
        return baseURL;
    }
}
