/*
 * Bridges a Bluetooth scale SDK to React Native JavaScript. Calls from JS start the SDK, scan,
 * stop scanning, and add or remove a device by MAC address. The SDK calls this module back as its
 * manager delegate and its scan delegate. Callbacks are turned into WritableMaps and emitted as
 * device events named after the callback, or are passed to the JS callback or promise supplied
 * with the call. initSDK must run first, since it registers this module as the manager delegate.
 * The context is held in a static field shared by all instances, so the last constructed module's
 * context is the one used.
 */
package com.solvivio.bodyFatScale;

import cn.icomon.icdevicemanager.ICDeviceManager;
import cn.icomon.icdevicemanager.ICDeviceManagerDelegate;
import cn.icomon.icdevicemanager.callback.ICScanDeviceDelegate;
import cn.icomon.icdevicemanager.model.data.ICCoordData;
import cn.icomon.icdevicemanager.model.data.ICKitchenScaleData;
import cn.icomon.icdevicemanager.model.data.ICRulerData;
import cn.icomon.icdevicemanager.model.data.ICSkipData;
import cn.icomon.icdevicemanager.model.data.ICWeightCenterData;
import cn.icomon.icdevicemanager.model.data.ICWeightData;
import cn.icomon.icdevicemanager.model.data.ICWeightHistoryData;
import cn.icomon.icdevicemanager.model.device.ICDevice;
import cn.icomon.icdevicemanager.model.device.ICDeviceInfo;
import cn.icomon.icdevicemanager.model.device.ICScanDeviceInfo;
import cn.icomon.icdevicemanager.model.other.ICConstant;
import cn.icomon.icdevicemanager.model.other.ICDeviceManagerConfig;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ICFatScaleModule extends ReactContextBaseJavaModule implements ICScanDeviceDelegate, ICDeviceManagerDelegate {

    /**
     * Static, so each new instance overwrites it; initSDK and every event emitter read it.
     */
    private static ReactApplicationContext reactContext;
    public ICFatScaleModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    /**
     * Emits through the RCTDeviceEventEmitter JS module, and JS listeners subscribe by eventName.
     * The parameter shadows the static field, and every caller here passes that field.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @Override
    public String getName() {
        // JS reaches this module as NativeModules.ICFatScale.
        return "ICFatScale";
    }

    @ReactMethod
    public void initSDK() {
        // The config carries only the app context. The delegate is set before init so that
        // onInitFinish is delivered to this module.
        ICDeviceManagerConfig icDeviceManagerConfig = new ICDeviceManagerConfig();
        icDeviceManagerConfig.context = reactContext;
        ICDeviceManager.shared().setDelegate(this);
        ICDeviceManager.shared().initMgrWithConfig(icDeviceManagerConfig);
    }

    @Override
    public void onInitFinish(boolean b) {
        WritableMap params = Arguments.createMap();
        params.putBoolean("finish", b);
        // The init result reaches JS only as this event, because initSDK itself returns nothing.
        sendEvent(reactContext, "onInitFinish", params);
    }

    @ReactMethod
    public void scanDevice() {
        // This module is passed as the scan delegate, so each device found arrives in
        // onScanResult.
        ICDeviceManager.shared().scanDevice(this);
    }

    @Override
    public void onScanResult(ICScanDeviceInfo icScanDeviceInfo) {
        WritableMap params = Arguments.createMap();
        params.putString("name", icScanDeviceInfo.getName());
        // Enum values cross the bridge as ordinals, so JS must follow the SDK's declaration order.
        // For example, the first declared type arrives as 0.
        params.putInt("type", icScanDeviceInfo.getType().ordinal());
        params.putString("macAddr", icScanDeviceInfo.getMacAddr());
        sendEvent(reactContext, "onScanResult", params);
    }

    @ReactMethod
    public void stopScan() {
        ICDeviceManager.shared().stopScan();
    }

    @ReactMethod
    public void addDevice(String macAddr, Callback callback) {
        // A fresh ICDevice with only the MAC set identifies the scale to the SDK.
        ICDevice device = new ICDevice();
        device.setMacAddr(macAddr);
        ICDeviceManager.shared().addDevice(device, new ICConstant.ICAddDeviceCallBack() {
            @Override
            public void onCallBack(ICDevice device, ICConstant.ICAddDeviceCallBackCode code) {
                // JS receives one array of the form [macAddr, code ordinal]. A React Native
                // Callback may be invoked only once.
                WritableArray arr = Arguments.createArray();
                arr.pushString(device.getMacAddr());
                arr.pushInt(code.ordinal());
                callback.invoke(arr);
            }
        });
    }

    @ReactMethod
    public void removeDevice(String macAddr, Callback callback) {
        ICDevice device = new ICDevice();
        device.setMacAddr(macAddr);
        ICDeviceManager.shared().removeDevice(device, new ICConstant.ICRemoveDeviceCallBack() {
            @Override
            public void onCallBack(ICDevice device, ICConstant.ICRemoveDeviceCallBackCode code) {
                // The reply has the same [macAddr, code ordinal] shape as addDevice, with codes
                // taken from the remove enum.
                WritableArray arr = Arguments.createArray();
                arr.pushString(device.getMacAddr());
                arr.pushInt(code.ordinal());
                callback.invoke(arr);
            }
        });
    }

    @ReactMethod
    public void isBLEEnable(Promise promise) {
        // The promise is resolved at once with a one-element array such as [true], not with a bare
        // boolean.
        boolean state = ICDeviceManager.shared().isBLEEnable();
        WritableArray arr = Arguments.createArray();
        arr.pushBoolean(state);
        promise.resolve(arr);
    }

    @Override public void onBleState(ICConstant.ICBleState icBleState) {
        WritableMap params = Arguments.createMap();
        // The state is sent as its ordinal in the ICBleState enum.
        params.putInt("bleState", icBleState.ordinal());
        sendEvent(reactContext, "onBleState", params);
    }
    @Override public void onDeviceConnectionChanged(ICDevice icDevice, ICConstant.ICDeviceConnectState icDeviceConnectState) {
        WritableMap params = Arguments.createMap();
        params.putString("macAddr", icDevice.getMacAddr());
        // The MAC lets JS tell which added device changed; the state is sent as an
        // ICDeviceConnectState ordinal.
        params.putInt("state", icDeviceConnectState.ordinal());
        sendEvent(reactContext, "onDeviceConnectionChanged", params);
    }
    /**
     * Besides init, scan results, BLE state and connection changes, only weight data is emitted.
     * This callback and the others that are left without a body send nothing to JS.
     */
    @Override public void onReceiveCoordData(ICDevice icDevice, ICCoordData icCoordData) {
    }
    @Override public void onReceiveSkipData(ICDevice icDevice, ICSkipData icSkipData) {}
    @Override public void onReceiveSkipBattery(ICDevice icDevice, int i) {}
    @Override public void onReceiveRulerData(ICDevice icDevice, ICRulerData icRulerData) {
    }
    @Override public void onReceiveRulerHistoryData(ICDevice icDevice, ICRulerData icRulerData) {
    }
    @Override public void onReceiveRulerUnitChanged(ICDevice icDevice, ICConstant.ICRulerUnit icRulerUnit) {
    }
    @Override public void onReceiveRulerMeasureModeChanged(ICDevice icDevice, ICConstant.ICRulerMeasureMode icRulerMeasureMode) {
    }
    @Override public void onReceiveDeviceInfo(ICDevice icDevice, ICDeviceInfo icDeviceInfo) {

    }
    @Override public void onReceiveConfigWifiResult(ICDevice icDevice, ICConstant.ICConfigWifiState icConfigWifiState) {
    }
    @Override public void onReceiveHistorySkipData(ICDevice icDevice, ICSkipData icSkipData) {}
    @Override public void onReceiveWeightData(ICDevice icDevice, ICWeightData icWeightData) {
        // Measured values go into a nested data map, while macAddr and isStabilized sit at the top
        // level. JS therefore reads, for example, event.data.weight_kg.
        WritableMap params = Arguments.createMap();
        params.putDouble("weight_kg", icWeightData.weight_kg);
        // time is written as a double, so JS receives a plain number.
        params.putDouble("time", icWeightData.time);
        params.putDouble("bmi", icWeightData.bmi);
        params.putDouble("bodyFatPercent", icWeightData.bodyFatPercent);
        params.putDouble("subcutaneousFatPercent", icWeightData.subcutaneousFatPercent);
        params.putDouble("visceralFat", icWeightData.visceralFat);
        params.putDouble("musclePercent", icWeightData.musclePercent);
        // bmr is the only measured value sent as an int.
        params.putInt("bmr", icWeightData.bmr);
        params.putDouble("boneMass", icWeightData.boneMass);
        params.putDouble("moisturePercent", icWeightData.moisturePercent);
        params.putDouble("physicalAge", icWeightData.physicalAge);
        params.putDouble("smPercent", icWeightData.smPercent);
        params.putDouble("proteinPercent", icWeightData.proteinPercent);

        WritableMap all = Arguments.createMap();
        all.putString("macAddr", icDevice.getMacAddr());
        all.putBoolean("isStabilized", icWeightData.isStabilized);
        all.putMap("data", params);

        sendEvent(reactContext, "onReceiveWeightData", all);
    }
    @Override public void onReceiveWeightCenterData(ICDevice icDevice, ICWeightCenterData icWeightCenterData) {

    }
    @Override public void onReceiveUpgradePercent(ICDevice icDevice, ICConstant.ICUpgradeStatus icUpgradeStatus, int i) {
    }
    @Override public void onReceiveDebugData(ICDevice icDevice, int i, Object o) {
    }
    @Override public void onReceiveBattery(ICDevice icDevice, int i) {
    }
    @Override public void onReceiveKitchenScaleData(ICDevice icDevice, ICKitchenScaleData icKitchenScaleData) {
    }
    @Override public void onReceiveKitchenScaleUnitChanged(ICDevice icDevice, ICConstant.ICKitchenScaleUnit icKitchenScaleUnit) {
    }
    @Override public void onReceiveMeasureStepData(ICDevice icDevice, ICConstant.ICMeasureStep  icMeasureStep, Object o) {
    }
    @Override public void onReceiveWeightUnitChanged(ICDevice icDevice, ICConstant.ICWeightUnit icWeightUnit) {
    }
    @Override public void onReceiveWeightHistoryData(ICDevice icDevice, ICWeightHistoryData icWeightHistoryData) {
    }
}
