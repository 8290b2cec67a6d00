// Stand-in for the scale SDK (cn.icomon.icdevicemanager), which no registry here serves.
package cn.icomon.icdevicemanager.model.other;

import cn.icomon.icdevicemanager.model.device.ICDevice;

/**
 * The SDK's enums and callbacks. Only ordinals cross to JS, so each enum keeps its values in one
 * fixed order; the enums the app only passes through have no values here.
 */
public class ICConstant {

    public enum ICBleState {
        Unknown,
        Unsupported,
        Unauthorized,
        PoweredOff,
        PoweredOn
    }

    public enum ICDeviceConnectState {
        Connected,
        Disconnected
    }

    public enum ICDeviceType {
        UnKnown,
        WeightScale,
        FatScale,
        FatScaleWithTemperature,
        KitchenScale,
        Ruler,
        Balance,
        Skip
    }

    public enum ICAddDeviceCallBackCode {
        Success,
        FailedAndSDKNotInit,
        FailedAndExist,
        FailedAndDeviceParamError
    }

    public enum ICRemoveDeviceCallBackCode {
        Success,
        FailedAndSDKNotInit,
        FailedAndNotExist,
        FailedAndDeviceParamError
    }

    public enum ICRulerUnit {}

    public enum ICRulerMeasureMode {}

    public enum ICConfigWifiState {}

    public enum ICUpgradeStatus {}

    public enum ICKitchenScaleUnit {}

    public enum ICMeasureStep {}

    public enum ICWeightUnit {}

    public interface ICAddDeviceCallBack {
        void onCallBack(ICDevice device, ICAddDeviceCallBackCode code);
    }

    public interface ICRemoveDeviceCallBack {
        void onCallBack(ICDevice device, ICRemoveDeviceCallBackCode code);
    }
}
