/*
 * Holds one parsed reply; parseJson is the only way to fill it, and any parse failure leaves the
 * defaults in place.
 */
package com.fenvezo.light.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of device/getCoding: {"code":0,"result":["LVD-01",...]}, the names of the lights to scan
 * for.
 */
public class DeviceCode {

    /**
     * Stays -1 unless parseJson gets all the way through, because the reply's code is read last.
     */
    private int code = -1;
    private List<String> result;

    public int getCode() {
        return code;
    }

    public List<String> getResult() {
        return result;
    }

    /**
     * A reply that does not parse gives code -1 and no names.
     */
    public static DeviceCode parseJson(String json) {
        DeviceCode deviceCode = new DeviceCode();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // result is read before code, so {"code":0} with no result array throws here and keeps
            // code -1 and a null list; a reply with result but no code gets its names yet still
            // code -1.
            JSONArray array = jsonObject.getJSONArray("result");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                names.add(array.getString(i));
            }
            deviceCode.result = names;
            deviceCode.code = jsonObject.getInt("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceCode;
    }
}
