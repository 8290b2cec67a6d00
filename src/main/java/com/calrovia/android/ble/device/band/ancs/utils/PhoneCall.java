/*
 * Answers and ends phone calls. Answering always goes through the hidden ITelephony binder
 * obtained by reflection on ServiceManager. Ending uses TelecomManager on Android P and later, and
 * the same reflective binder below P. Failures are logged with the exception message, or the text
 * NPE when it has none, and reported as false instead of being thrown.
 */
package com.calrovia.android.ble.device.band.ancs.utils;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.telecom.TelecomManager;

import com.android.internal.telephony.ITelephony;
import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;

import java.lang.reflect.Method;

public class PhoneCall {

    public static boolean receiveCall() {
        boolean isSuccess = false;
        try {
            // getITelephony may return null. Invoking the method on a null target throws, which
            // the catch turns into a false result.
            ITelephony itelephony = getITelephony();
            // SDK 35's ITelephony no longer declares answerRingingCall, so the old releases' method
            // is called by name.
            ITelephony.class.getMethod("answerRingingCall").invoke(itelephony);
            isSuccess = true;
        } catch (Exception e) {
            Log.e(EventType.NOR, Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
        return isSuccess;
    }

    public static boolean stopCall(Context context) {
        if (null == context)
            return false;
        // From API 28, TelecomManager.endCall is used and its own boolean is returned. An
        // exception there is logged and the method falls through to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                return tm.endCall();
            } catch (Exception ex) {
                Log.e(EventType.NOR, Optional.ofNullable(ex.getMessage()).orElse("NPE"));
            }

        } else {
            try {
                ITelephony itelephony = getITelephony();
                if (null != itelephony) {
                    return (boolean) ITelephony.class.getMethod("endCall").invoke(itelephony);
                }
            } catch (Exception ex) {
                Log.e(EventType.NOR, Optional.ofNullable(ex.getMessage()).orElse("NPE"));
                return false;
            }
        }
        return false;
    }

    private static ITelephony getITelephony() {
        ITelephony itelephony = null;
        try {
            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getService = serviceManagerClass.getMethod("getService", new Class[]{String.class});
            // Fetches the binder registered under the name "phone" and wraps it as an ITelephony
            // proxy. Any reflective failure leaves the result null.
            IBinder remotetelephonyService = (IBinder) getService.invoke(null, new Object[]{"phone"});
            itelephony = ITelephony.Stub.asInterface(remotetelephonyService);
        } catch (Exception e) {
            Log.e(EventType.NOR, Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
        return itelephony;

    }
}
