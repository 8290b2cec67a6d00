package com.calrovia.android.ble.device.band.ancs.utils;

import android.net.Uri;

import java.util.regex.Pattern;

public class PatternUtil {

    public static  boolean checkSmsUriFormat(Uri uri) {
        // True only for a non-empty URI ending in digits, for example a URI ending in "/12".
        return null != uri && uri.toString().length() != 0 && Pattern.compile("\\d+$").matcher(uri.toString()).find();
    }
}
