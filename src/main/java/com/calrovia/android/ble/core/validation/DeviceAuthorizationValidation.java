package com.calrovia.android.ble.core.validation;

import android.text.TextUtils;

import com.calrovia.android.ble.core.application.model.enums.AuthorizationResult;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;

/**
 * Run once the model number has been read: a band that reports none is not authorized.
 */
public class DeviceAuthorizationValidation {

    public static AuthorizationResult validate(DeviceInfo deviceInfo) {
        // Null and empty model numbers both fail. Any other value passes.
        return TextUtils.isEmpty(deviceInfo.getModelNumber()) ? AuthorizationResult.FAILED : AuthorizationResult.SUCCESS;
    }
}
