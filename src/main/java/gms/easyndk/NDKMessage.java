package gms.easyndk;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Holds a reflected Method and a JSONObject; both public fields start null.
 */
public class NDKMessage {
    public Method methodToCall;

    /**
     * This is a json object. Don't be fooled by the name of
     * the variable. :-)
     * */
    public JSONObject methodParams;
}
