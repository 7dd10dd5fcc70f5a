/*
 * Wraps one parsed JSONObject and reads fields from it with fixed fallbacks instead of exceptions.
 */
package object.p2pipcam.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private JSONObject mJsonObject = null;

    /**
     * Returns whether an object is held; a parse error is only printed.
     */
    public boolean   initJson(String data) {

        try {
            mJsonObject = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mJsonObject != null ? true:false;
    }

    /**
     * Returns null when nothing was parsed or the key is missing; getInt likewise returns -1, also
     * when the value is not a number.
     */
    public String getString(String key) {

        if(mJsonObject == null)
            return null;

        String value = null;
        try {
            value = mJsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    public int getInt(String key) {
        if(mJsonObject == null)
            return -1;

        int value = -1;

        try {
            value = mJsonObject.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }
}
