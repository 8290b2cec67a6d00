// Stand-in for the scale SDK (cn.icomon.icdevicemanager), which no registry here serves.
package cn.icomon.icdevicemanager;

import cn.icomon.icdevicemanager.model.data.ICCoordData;
import cn.icomon.icdevicemanager.model.data.ICKitchenScaleData;
import cn.icomon.icdevicemanager.model.data.ICRulerData;
import cn.icomon.icdevicemanager.model.data.ICSkipData;
import cn.icomon.icdevicemanager.model.data.ICWeightCenterData;
import cn.icomon.icdevicemanager.model.data.ICWeightData;
import cn.icomon.icdevicemanager.model.data.ICWeightHistoryData;
import cn.icomon.icdevicemanager.model.device.ICDevice;
import cn.icomon.icdevicemanager.model.device.ICDeviceInfo;
import cn.icomon.icdevicemanager.model.other.ICConstant;

/** What the manager and the scales it holds report. */
public interface ICDeviceManagerDelegate {
    void onInitFinish(boolean finish);

    void onBleState(ICConstant.ICBleState state);

    void onDeviceConnectionChanged(ICDevice device, ICConstant.ICDeviceConnectState state);

    void onReceiveCoordData(ICDevice device, ICCoordData data);

    void onReceiveSkipData(ICDevice device, ICSkipData data);

    void onReceiveSkipBattery(ICDevice device, int battery);

    void onReceiveRulerData(ICDevice device, ICRulerData data);

    void onReceiveRulerHistoryData(ICDevice device, ICRulerData data);

    void onReceiveRulerUnitChanged(ICDevice device, ICConstant.ICRulerUnit unit);

    void onReceiveRulerMeasureModeChanged(ICDevice device, ICConstant.ICRulerMeasureMode mode);

    void onReceiveDeviceInfo(ICDevice device, ICDeviceInfo deviceInfo);

    void onReceiveConfigWifiResult(ICDevice device, ICConstant.ICConfigWifiState state);

    void onReceiveHistorySkipData(ICDevice device, ICSkipData data);

    void onReceiveWeightData(ICDevice device, ICWeightData data);

    void onReceiveWeightCenterData(ICDevice device, ICWeightCenterData data);

    void onReceiveUpgradePercent(ICDevice device, ICConstant.ICUpgradeStatus status, int percent);

    void onReceiveDebugData(ICDevice device, int type, Object obj);

    void onReceiveBattery(ICDevice device, int battery);

    void onReceiveKitchenScaleData(ICDevice device, ICKitchenScaleData data);

    void onReceiveKitchenScaleUnitChanged(ICDevice device, ICConstant.ICKitchenScaleUnit unit);

    void onReceiveMeasureStepData(ICDevice device, ICConstant.ICMeasureStep step, Object data);

    void onReceiveWeightUnitChanged(ICDevice device, ICConstant.ICWeightUnit unit);

    void onReceiveWeightHistoryData(ICDevice device, ICWeightHistoryData data);
}
