/*
 * Looks up a device's CTEI from a remote HTTPS service by its MAC address and stores it on the
 * given DeviceInfo. If a value is already present, no request is made. Otherwise the GET's JSON
 * reply is read through HttpsConnection, and the "ctei" field under "data" is copied in.
 */
package com.calrovia.android.ble.core.utils;

import android.text.TextUtils;

import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * 获取CTEI
 *
 */
public class Ctei {
    /**
     * Returns true when a CTEI is already present or was fetched, and false when the reply is an
     * empty object or lacks a non-empty ctei. A response code of -1, or anything other than 200,
     * throws IOException instead.
     */
    public static boolean getCtei(DeviceInfo deviceInfo) throws Exception {
        if (deviceInfo.getCtei() != null) {
            return true;
        }

        // Colons are stripped from the MAC before it goes into the query string; for example,
        // "AA:BB:CC" becomes "AABBCC".
        HttpsURLConnection getConnection = HttpsConnection.createGetConnection("https://api-r1.vitalcloud.example/device-rest/api/thirdparty/chinatelecom/v1.0/getCteiByMac?requestId=1&mac=" + deviceInfo.getMac().replace(":", ""));
        final int responseCode = getConnection.getResponseCode();

        if (responseCode == -1) {
            throw new IOException("Could not retrieve response code from HttpUrlConnection." + responseCode);
        }

        if (responseCode == 200) {
            String stringResponse = HttpsConnection.getResponseBody(getConnection);
            JSONObject jsonObject = new JSONObject(stringResponse);
            if (jsonObject.length() == 0) {
                return false;
            }
            Log.i(EventType.NOR, " response: " + stringResponse);

            JSONObject data = jsonObject.optJSONObject("data");
            if (data != null) {
                String ctei = data.optString("ctei");
                if (!TextUtils.isEmpty(ctei)) {
                    deviceInfo.setCtei(ctei);
                    return true;
                }
            }
        } else {
            throw new IOException("Could not retrieve response code from HttpUrlConnection." + responseCode);
        }
        return false;
    }
}
