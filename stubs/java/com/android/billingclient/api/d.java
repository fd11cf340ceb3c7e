// Stand-in for Play billing (obfuscated names as the code calls them): a billing result, its response code and debug message.
package com.android.billingclient.api;

public class d {
    private final int responseCode;
    private final String debugMessage;

    d(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public String a() {
        return debugMessage;
    }

    public int b() {
        return responseCode;
    }
}
