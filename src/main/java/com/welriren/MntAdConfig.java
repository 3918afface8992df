package com.welriren;

import com.welriren.impl.AdConstants;

/**
 * The host's options: channel and the ad server's base address.
 */
public class MntAdConfig {

    private String channel;

    private String serverUrl = AdConstants.AD_SERVER;

    public MntAdConfig(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /** Points the SDK at another ad server (base address, no trailing slash). */
    public MntAdConfig setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }
}
