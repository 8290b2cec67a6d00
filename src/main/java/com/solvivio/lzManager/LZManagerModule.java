/*
 * Bridges a Bluetooth device manager to React Native JavaScript. JS calls the @ReactMethod entry
 * points to search, bind, unbind, sync and configure devices, and results come back either through
 * Promises or as events emitted by name. The constructor stores the context, the default manager
 * and three callbacks in static fields that every method and callback below shares. Search results
 * reach onFindDevice and are kept in foundDevices, and bind only accepts MACs collected there, so
 * a search must find a device before it can be bound. setDevices wires measurement data and
 * connection changes into receiveData and connectStatusChange events, and removeDevices
 * unregisters and releases the manager.
 */
package com.solvivio.lzManager;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.calrovia.android.ble.core.application.BindReceiver;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.ConnectionStateReceiver;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConfigStatus;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;
import com.calrovia.android.ble.device.band.Band;
import com.calrovia.android.ble.device.band.model.HeartRates;
import com.calrovia.android.ble.device.band.model.SleepAnalysisResult;
import com.calrovia.android.ble.device.band.model.SleepBloodOxygen;
import com.calrovia.android.ble.device.band.model.config.HeartRateSmartSwitch;
import com.calrovia.android.ble.device.band.model.config.SwitchBasedTLVConfig;
import com.calrovia.android.ble.device.band.model.config.SynchronizeData;
import com.calrovia.android.ble.device.band.model.config.TLVConfig;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Exposed to JS under the name returned by getName. Only methods that take a Promise let JS await
 * an outcome; the rest report back, if at all, through events sent with sendEvent.
 */
public class LZManagerModule extends ReactContextBaseJavaModule {

    /**
     * All state is static, so constructing another module instance replaces the context, manager,
     * callbacks and found-device map for every caller.
     */
    private static ReactApplicationContext reactContext;

    private static BleDeviceManager manager;
    private static Consumer<DeviceInfo> deviceReceiver;
    private static Consumer<AbstractMeasureData> dataReceiver;
    private static ConnectionStateReceiver connectionStateReceiver;
    /**
     * Keyed by MAC string. Filled only by onFindDevice and read by bind; a later find of the same
     * MAC overwrites the earlier DeviceInfo.
     */
    private static HashMap<String, DeviceInfo> foundDevices;

    public LZManagerModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        manager = BleDeviceManager.getDefaultManager();
        // The lambdas capture this instance, so the manager's callbacks land in onFindDevice and
        // onReceiveData and emit through this module's context.
        deviceReceiver = (DeviceInfo info) -> onFindDevice(info);
        dataReceiver = (AbstractMeasureData data) -> onReceiveData(data);
        connectionStateReceiver = new LZDeviceConnectionStateReceiver();
        foundDevices = new HashMap<>();
    }

    @Override
    public String getName() {
        return "LZManager";
    }

    /**
     * Emits through RCTDeviceEventEmitter, where JS subscribes by event name; params may be null,
     * in which case the event carries no payload.
     */
    private void sendEvent(String eventName, @Nullable WritableMap params) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
    }

    @ReactMethod
    public void start() {
        Log.i("LZManager", "初始化");
    }

    @ReactMethod
    public void setDevices(ReadableArray devices) {
        List<String> list = new ArrayList<>();
        // toArrayList yields plain Java maps, and the raw ArrayList cast lets them be iterated as
        // string maps. An entry without a "mac" key adds null to the list.
        for (HashMap<String, String> map : (ArrayList<HashMap<String, String>>) (ArrayList) devices.toArrayList()) {
            String mac = map.get("mac");
            list.add(mac);
        }

        Log.i("LZManager", String.format("设定监听的设备，macs: %s", list));

        // The MAC list and dataReceiver go to init together, so measurements from the listed
        // devices arrive in onReceiveData. The connection receiver is registered only after init
        // has run.
        manager.init(reactContext, "YOUR_APP_ID", "12345", false, list, dataReceiver);
        manager.registerConnectionStatusReceiver(connectionStateReceiver);
    }

    @ReactMethod
    public void removeDevices() {
        // Undoes setDevices in reverse order: stop connection callbacks first, then release the
        // manager.
        manager.unRegisterConnectionStatusReceiver(connectionStateReceiver);
        manager.releaseResource();
    }

    /**
     * Both failure cases throw inside the try, so a missing device and an unsupported type share
     * one rejection path, with a null code and the exception message. Resolving with null only
     * means the sync request was issued without throwing; the resolved value carries no
     * measurement data.
     */
    @ReactMethod
    public void syncData(String mac, Promise promise) {
        Log.i("LZManager", String.format("触发设备同步数据，mac：%s", mac));

        try {
            DeviceInfo device = manager.getDeviceInfoWithMac(mac);
            if (device == null) {
                throw new Exception(String.format("设备不存在，mac：%s", mac));
            }

            SynchronizeData synchronizeData = new SynchronizeData();
            synchronizeData.setType(SynchronizeData.Type.ALL_DATA);

            String type = device.getDeviceType();
            // Only the "Band" device type can be synced; any other type string, including null, is
            // rejected.
            if ("Band".equals(type)) {
                Band band = manager.getDevice(Band.class);
                band.syncData(mac, synchronizeData);
            } else {
                throw new Exception(String.format("不支持的设备类型：%s", type));
            }

            promise.resolve(null);
        } catch (Exception e) {
            Log.e("LZManager", String.format("同步数据失败，%s", e.getMessage()));
            promise.reject(null, e.getMessage());
        }
    }

    @ReactMethod
    public void search() {
        Log.i("LZManager", "开始搜索设备");
        // Each device the scan reports is passed to deviceReceiver and from there to onFindDevice,
        // which records it and emits findDevice.
        manager.search(60000, deviceReceiver);
    }

    @ReactMethod
    public void stopSearch() {
        Log.i("LZManager", "停止搜索设备");
        manager.stopSearch();
    }

    /**
     * Bind outcomes go to JS only as bindStateChange events tagged with the MAC. A MAC not found
     * by an earlier search fails at once with INVALID_DEVICE; otherwise the JS random number is
     * stored on the DeviceInfo before binding starts.
     */
    @ReactMethod
    public void bind(String mac, String randomNumber) {
        Log.i("LZManager", String.format("开始绑定：%s", mac));

        DeviceInfo deviceInfo = foundDevices.get(mac);
        if (deviceInfo == null) {
            String bindState = bindStateToString(BindState.INVALID_DEVICE);
            WritableMap params = Arguments.createMap();
            params.putString("bindState", bindState);
            params.putString("mac", mac);

            sendEvent("bindStateChange", params);
            return;
        }
        deviceInfo.setRandomNumber(randomNumber);

        manager.bind(deviceInfo, new BindReceiver() {
            // Starts false for each bind call, because each call creates a new receiver, so a
            // retried bind may send its random number again.
            private boolean randomNumberSent;

            // 设备ID取MAC地址去掉冒号
            @Override
            public void onReceiveDeviceIdRequest() {
                // For example "AA:BB:CC:DD:EE:FF" is sent as device ID "AABBCCDDEEFF", keyed by
                // the original MAC.
                manager.inputDeviceId(mac, mac.replace(":", ""));
            }

            @Override
            public void onReceiveBindState(BindState bindState) {
                String bindStateName = bindStateToString(bindState);
                WritableMap params = Arguments.createMap();
                params.putString("bindState", bindStateName);
                params.putString("mac", mac);

                // Only on success is device info read back from the manager rather than from
                // foundDevices, and it is added under deviceInfo so JS receives the bound device's
                // fields.
                if (bindState == BindState.BIND_SUCCESS) {
                    DeviceInfo deviceInfo = manager.getDeviceInfoWithMac(mac);
                    params.putMap("deviceInfo", deviceInfoToJson(deviceInfo));
                }

                sendEvent("bindStateChange", params);
            }

            // 首次请求时发送JS的随机码，再次请求随机码视为随机码不匹配
            @Override
            public void onReceiveRandomNumberRequest() {
                if (!randomNumberSent) {
                    randomNumberSent = true;
                    // Sets the flag before sending, so any later request within this bind goes to
                    // the mismatch branch below.
                    manager.getDevice(Band.class).inputRandomNumber(mac, randomNumber);
                    return;
                }
                // On a repeated request the device gets no answer; JS only receives a
                // RANDOM_NUMBER_MISS_MATCH event.
                String bindStateName = bindStateToString(BindState.RANDOM_NUMBER_MISS_MATCH);
                WritableMap params = Arguments.createMap();
                params.putString("bindState", bindStateName);
                params.putString("mac", mac);

                sendEvent("bindStateChange", params);
            }
        });
    }

    @ReactMethod
    public void unbind(String mac) {
        // Returns nothing and emits no event here; JS gets no direct result from this call.
        manager.unBind(mac);
    }

    @ReactMethod
    public void updateConfig(String mac, ReadableMap configData, Promise promise) {
        DeviceInfo deviceInfo = manager.getDeviceInfoWithMac(mac);
        if (deviceInfo == null) {
            promise.reject("INVALID_DEVICE", String.format("设备不存在，mac：%s", mac));
            return;
        }

        AbstractConfig config = null;
        String configType = configData.getString("configType");
        if ("SMART_HR".equals(configType)) {
            // JS mode names differ from the library's: "DISABLE" maps to CLOSE, while "ENABLE" and
            // "SMART" keep their names.
            HashMap<String, HeartRateSmartSwitch.Mode> modeMap = new HashMap<String, HeartRateSmartSwitch.Mode>() {{
                put("DISABLE", HeartRateSmartSwitch.Mode.CLOSE);
                put("ENABLE", HeartRateSmartSwitch.Mode.ENABLE);
                put("SMART", HeartRateSmartSwitch.Mode.SMART);
            }};

            String modeName = configData.getString("mode");
            HeartRateSmartSwitch.Mode mode = modeMap.get(modeName);
            // A missing or misspelled mode, including a null string, misses the map and lands
            // here.
            if (mode == null) {
                promise.reject("INVALID_MODE", String.format("不支持的模式：%s", modeName));
                return;
            }

            HeartRateSmartSwitch modeConfig = new HeartRateSmartSwitch();
            modeConfig.setMode(mode);
            config = modeConfig;
        } else if ("BLOOD_OXYGEN".equals(configType)) {
            // The blood oxygen setting is an on/off switch, so mode maps to a Boolean and is sent
            // as a SwitchBasedTLVConfig typed BLOOD_OXYGEN_SWITCH.
            HashMap<String, Boolean> modeMap = new HashMap<String, Boolean>() {{
                put("ENABLE", true);
                put("DISABLE", false);
            }};

            String modeName = configData.getString("mode");
            Boolean mode = modeMap.get(modeName);
            if (mode == null) {
                promise.reject("INVALID_MODE", String.format("不支持的模式：%s", modeName));
                return;
            }

            SwitchBasedTLVConfig modeConfig = new SwitchBasedTLVConfig();
            modeConfig.setType(TLVConfig.Type.BLOOD_OXYGEN_SWITCH);
            modeConfig.setEnable(mode);
            config = modeConfig;
        } else {
            promise.reject("INVALID_CONFIG_TYPE", String.format("不支持：%s", configType));
            return;
        }

        // Only ConfigStatus.SUCCESS resolves; any other status rejects with the status's string
        // form as the error code.
        manager.updateConfig(mac, config, new Consumer<ConfigStatus>() {
            @Override
            public void accept(ConfigStatus status) throws Exception {
                if (status == ConfigStatus.SUCCESS) {
                    promise.resolve(null);
                } else {
                    promise.reject(String.valueOf(status), "修改设置失败");
                }
            }
        });
    }

    /**
     * Translates the manager's type string to the name JS sees; "Band" becomes "lz_bracelet", and
     * any other value, including null, becomes "unknown".
     */
    private String getDeviceType(DeviceInfo info) {
        HashMap<String, String> typeMap = new HashMap<String, String>() {{
            put("Band", "lz_bracelet");
        }};
        String type = typeMap.get(info.getDeviceType());
        if (type == null) {
            type = "unknown";
        }

        return type;
    }

    /**
     * The same shape is sent for findDevice events and for deviceInfo in a successful
     * bindStateChange.
     */
    private WritableMap deviceInfoToJson(DeviceInfo info) {
        WritableMap json = Arguments.createMap();
            json.putString("deviceType", getDeviceType(info));
            json.putString("deviceName", info.getDeviceName());
            json.putString("mac", info.getMac());
            json.putInt("rssi", info.getRSSI());
            json.putString("deviceId", info.getDeviceId());
            json.putString("sn", info.getSn());

            return json;
    }

    /**
     * Maps bind states to the names JS receives. A state missing from the map, or null, falls back
     * to "UNKNOWN".
     */
    private String bindStateToString(BindState state) {
        HashMap<BindState, String> stateMap = new HashMap<BindState, String>() {{
            put(BindState.BIND_SUCCESS, "BIND_SUCCESS");
            put(BindState.UNBIND_SUCCESS, "UNBIND_SUCCESS");
            put(BindState.UNBIND_FAILED, "UNBIND_FAILED");
            put(BindState.ILLEGAL_DEVICE_RANDOM_NUMBER, "ILLEGAL_DEVICE_RANDOM_NUMBER");
            put(BindState.ILLEGAL_USER_RANDOM_NUMBER, "ILLEGAL_USER_RANDOM_NUMBER");
            put(BindState.INVALID_DEVICE, "INVALID_DEVICE");
            put(BindState.AUTHORIZATION_FAILED, "AUTHORIZATION_FAILED");
            put(BindState.CTEI_FAILED, "CTEI_FAILED");
            put(BindState.RANDOM_NUMBER_MISS_MATCH, "RANDOM_NUMBER_MISS_MATCH");
            put(BindState.WRITE_DEVICE_ID_FAILED, "WRITE_DEVICE_ID_FAILED");
            put(BindState.CANCELED_BY_DEVICE, "CANCELED_BY_DEVICE");
            put(BindState.FAILED, "FAILED");
        }};
        String stateName = stateMap.get(state);
        if (stateName == null) {
            stateName = "UNKNOWN";
        }

        return stateName;
    }

    private void onFindDevice(DeviceInfo info) {
        // Null results from the scan are ignored and produce no event.
        if (info == null) { return; }

        Log.i("LZManager", String.format("找到设备：%s", info));

        // Stored before the event is emitted, so a JS bind issued in response to findDevice can
        // already find the device.
        foundDevices.put(info.getMac(), info);
        WritableMap json = deviceInfoToJson(info);

        sendEvent("findDevice", json);
    }

    /**
     * Converts one measurement into a receiveData event of the form {deviceId, data: {dataType,
     * ...}}, where dataType is "heartRates", "bloodOxygen" or "sleepReport". Unsupported data
     * classes, and heart rates whose type is outside the accepted list, are logged and dropped
     * with no event.
     */
    private void onReceiveData(AbstractMeasureData data) {
        Log.i("LZManager", String.format("收到数据：%s", data.toString()));

        DeviceInfo deviceInfo = data.getDeviceInfo();
        WritableMap params = Arguments.createMap();
        params.putString("deviceId", deviceInfo.getDeviceId());

        WritableMap dataParams = Arguments.createMap();
        if (data instanceof HeartRates) {
            // Only these three heart-rate types reach JS; any other type value returns early.
            List<Integer> heartRateTypeWhiteList = Arrays.asList(HeartRates.HEART_RATE_TYPE_NORMAL, HeartRates.HEART_RATE_TYPE_RANGE, HeartRates.HEART_RATE_TYPE_HISTORY);

            HeartRates heartRateData = (HeartRates)data;
            int heartRateType = heartRateData.getType();
            if (!heartRateTypeWhiteList.contains(heartRateType)) {
                Log.i("LZManager", String.format("不支持的心率类型: %s", heartRateType));
                return;
            }

            dataParams.putString("dataType", "heartRates");
            dataParams.putInt("startTime", heartRateData.getUtc());
            dataParams.putInt("offset", heartRateData.getUtcOffSet());
            // The heart-rate list is converted as is; startTime and offset come from the record's
            // UTC time and offset, and reside is passed along unchanged.
            dataParams.putArray("heartRates", Arguments.fromList(heartRateData.getHeartRates()));
            dataParams.putInt("reside", heartRateData.getReside());
        } else if (data instanceof SleepBloodOxygen) {
            SleepBloodOxygen bloodOxygenData = (SleepBloodOxygen)data;
            WritableArray list = Arguments.createArray();
            for(SleepBloodOxygen.BloodOxygenStatus status : bloodOxygenData.getBloodOxygenStatuses()) {
                WritableMap map = Arguments.createMap();
                map.putInt("timestamp", status.getUtc());
                // A status of 0 is reported as isNormal true; any other status value is false.
                map.putBoolean("isNormal", status.getStatus() == 0);
                map.putInt("bloodOxygen", status.getBloodOxygenValue());
                map.putInt("heartRate", status.getHeartRate());
                list.pushMap(map);
            }

            dataParams.putString("dataType", "bloodOxygen");
            dataParams.putArray("list", list);
            dataParams.putInt("reside", bloodOxygenData.getReside());
        } else if (data instanceof SleepAnalysisResult) {
            SleepAnalysisResult sleepReportData = (SleepAnalysisResult)data;
            WritableArray list = Arguments.createArray();
            for (SleepAnalysisResult.SleepStatus status : sleepReportData.getSleepStatuses()) {
                WritableMap map = Arguments.createMap();
                map.putInt("startTime", status.getStartTime());
                map.putInt("endTime", status.getEndTime());
                map.putInt("depth", status.getDepth());
                map.putInt("duration", status.getDuration());
                list.pushMap(map);
            }

            dataParams.putString("dataType", "sleepReport");
            dataParams.putInt("sleepTime", sleepReportData.getSleepTime());
            // JS receives the get-up time under the key awakeTime.
            dataParams.putInt("awakeTime", sleepReportData.getGetUpTime());
            dataParams.putInt("awakeDuration", sleepReportData.getAwakeDuration());
            dataParams.putInt("awakeTimes", sleepReportData.getAwakeTimes());
            dataParams.putInt("remTimes", sleepReportData.getRemTimes());
            dataParams.putInt("lightDuration", sleepReportData.getLightDuration());
            dataParams.putInt("deepDuration", sleepReportData.getDeepDuration());
            dataParams.putInt("sleepCharacteristic", sleepReportData.getSleepCharacteristic());
            dataParams.putInt("breathScore", sleepReportData.getBreathScore());
            dataParams.putInt("breathLevel", sleepReportData.getBreathLevel());
            dataParams.putInt("sleepScore", sleepReportData.getSleepScore());
            dataParams.putArray("list", list);
        } else {
            Log.i("LZManager", String.format("不支持的数据: %s", data));
            return;
        }

        params.putMap("data", dataParams);

        sendEvent("receiveData", params);
    }

    /**
     * Emits connectStatusChange as {deviceId, data: {connectStatus}}. Changes are dropped silently
     * while the manager is uninitialized, for MACs the manager does not know, and for devices
     * without a deviceId, so JS only hears about devices it can identify by deviceId.
     */
    class LZDeviceConnectionStateReceiver implements ConnectionStateReceiver {
        @Override
        public void onConnectionStateChange(String mac, ConnectionState state) {
            if (!manager.isInitialized()) { return; }

            DeviceInfo deviceInfo = manager.getDeviceInfoWithMac(mac);
            if (deviceInfo == null) { return; }

            String deviceId = deviceInfo.getDeviceId();
            if (deviceId == null) { return; }

            // Sends each state as its own constant name; this map is rebuilt on every callback.
            HashMap<ConnectionState, String> stateMap = new HashMap<ConnectionState, String>() {{
                put(ConnectionState.UN_KNOWN, "UN_KNOWN");
                put(ConnectionState.CONNECTION_UNINITIALIZED, "CONNECTION_UNINITIALIZED");
                put(ConnectionState.DISCONNECTING, "DISCONNECTING");
                put(ConnectionState.DISCONNECTED, "DISCONNECTED");
                put(ConnectionState.CONNECTION_FAILED, "CONNECTION_FAILED");
                put(ConnectionState.CONNECT_WAIT, "CONNECT_WAIT");
                put(ConnectionState.CONNECTING, "CONNECTING");
                put(ConnectionState.CONNECT_GATT, "CONNECT_GATT");
                put(ConnectionState.CONNECTION_AUTHORIZATION_FAILED, "CONNECTION_AUTHORIZATION_FAILED");
                put(ConnectionState.CONNECTION_CTEI_FAILED, "CONNECTION_CTEI_FAILED");
                put(ConnectionState.CONNECTED, "CONNECTED");
            }};

            WritableMap params = Arguments.createMap();
            params.putString("deviceId", deviceInfo.getDeviceId());

            WritableMap dataParams = Arguments.createMap();
            // A state missing from the map, or null, leaves connectStatus null in the event.
            dataParams.putString("connectStatus", stateMap.get(state));

            params.putMap("data", dataParams);

            sendEvent("connectStatusChange", params);
        }
    }
}
