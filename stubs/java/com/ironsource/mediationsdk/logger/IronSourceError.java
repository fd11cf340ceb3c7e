// Stand-in for the IronSource SDK's error (the SDK is not served as a jar here): a code and a message.
package com.ironsource.mediationsdk.logger;

/**
 * Has no getters for its code or message.
 */
public class IronSourceError {
    private final int code;
    private final String message;

    public IronSourceError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "IronSourceError{code=" + code + ", message=" + message + "}";
    }
}
