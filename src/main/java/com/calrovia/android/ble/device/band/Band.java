package com.calrovia.android.ble.device.band;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.aggregate.DeviceEntry;
import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.ConfigStatus;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.CharacteristicRegister;
import com.calrovia.android.ble.core.serializer.MeasureDataFactory;
import com.calrovia.android.ble.core.utils.HttpsConnection;
import com.calrovia.android.ble.core.utils.PeripheralFactory;
import com.calrovia.android.ble.device.band.a5.A5Command;
import com.calrovia.android.ble.device.band.a5.A5Peripheral;
import com.calrovia.android.ble.device.band.a5.A5Service;
import com.calrovia.android.ble.device.band.ancs.ANCS;
import com.calrovia.android.ble.device.band.ancs.model.ANCSMessage;
import com.calrovia.android.ble.device.band.enums.CharacteristicUuid;
import com.calrovia.android.ble.device.band.model.BatteryInfo;
import com.calrovia.android.ble.device.band.model.BloodOxygen;
import com.calrovia.android.ble.device.band.model.Calories;
import com.calrovia.android.ble.device.band.model.ControlCommand;
import com.calrovia.android.ble.device.band.model.DailyMeasureData;
import com.calrovia.android.ble.device.band.model.HeartRateStatistic;
import com.calrovia.android.ble.device.band.model.HeartRates;
import com.calrovia.android.ble.device.band.model.Meditation;
import com.calrovia.android.ble.device.band.model.Pace;
import com.calrovia.android.ble.device.band.model.Pitch;
import com.calrovia.android.ble.device.band.model.Pressure;
import com.calrovia.android.ble.device.band.model.RestingHeartRate;
import com.calrovia.android.ble.device.band.model.Sleep;
import com.calrovia.android.ble.device.band.model.SleepAnalysisResult;
import com.calrovia.android.ble.device.band.model.SleepBloodOxygen;
import com.calrovia.android.ble.device.band.model.SportApplyResult;
import com.calrovia.android.ble.device.band.model.SportNotify;
import com.calrovia.android.ble.device.band.model.SportReport;
import com.calrovia.android.ble.device.band.model.Step;
import com.calrovia.android.ble.device.band.model.config.FileDialPlate;
import com.calrovia.android.ble.device.band.model.config.SynchronizeData;
import com.calrovia.android.ble.device.band.model.config.Weathers;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class Band implements DeviceEntry, io.reactivex.functions.Consumer<ANCSMessage> {

    private BleDeviceManager deviceManager;

    @Override
    public void init(BleDeviceManager manager) {
        deviceManager = manager;
        // Registers this object as the ANCS listener, so accept() receives every phone
        // notification until destroy() unsubscribes.
        ANCS.getInstance().subscribe(ApplicationContext.context, this);
        //模组sdk注入测量计算工厂
        MeasureDataFactory.getInstance().register(A5Command.SPORTS_CALORIE_DATA, Calories.class);
        MeasureDataFactory.getInstance().register(A5Command.RUNNING_CALORIE_DATA, Calories.class);
        MeasureDataFactory.getInstance().register(A5Command.DAILY_MEASUREMENT_DATA, DailyMeasureData.class);
        MeasureDataFactory.getInstance().register(A5Command.PER_HOUR_MEASUREMENT_DATA, DailyMeasureData.class);
        MeasureDataFactory.getInstance().register(A5Command.HEART_RATE_DATA, HeartRates.class);
        MeasureDataFactory.getInstance().register(A5Command.RUNNING_HEART_RATE_DATA, HeartRates.class);
        MeasureDataFactory.getInstance().register(A5Command.SPORTS_HEART_RATE_DATA, HeartRates.class);
        MeasureDataFactory.getInstance().register(A5Command.HEART_RATE_STATISTICS, HeartRateStatistic.class);
        MeasureDataFactory.getInstance().register(A5Command.PEDOMETER_CONTROL, ControlCommand.class);
        MeasureDataFactory.getInstance().register(A5Command.RUNNING_STATUS_DATA, SportReport.class);
        MeasureDataFactory.getInstance().register(A5Command.SLEEP_DATA, Sleep.class);
        MeasureDataFactory.getInstance().register(A5Command.SPORTS_PACE_DATA, Pace.class);
        MeasureDataFactory.getInstance().register(A5Command.SPORTS_MODE_NOTIFY, SportNotify.class);
        MeasureDataFactory.getInstance().register(A5Command.PEDOMETER_REPORT_APPLY_SPORT_STATUS, SportApplyResult.class);
        MeasureDataFactory.getInstance().register(A5Command.SPORTS_STATUS_DATA, SportReport.class);
        MeasureDataFactory.getInstance().register(A5Command.PEDOMETER_REPORT_APPLY_SPORT_STATUS, SportApplyResult.class);
        MeasureDataFactory.getInstance().register(A5Command.SLEEP_ANALYSIS_RESULT, SleepAnalysisResult.class);
        MeasureDataFactory.getInstance().register(A5Command.BLOOD_OXYGEN, BloodOxygen.class);
        MeasureDataFactory.getInstance().register(A5Command.MEDITATION, Meditation.class);
        MeasureDataFactory.getInstance().register(A5Command.RESTING_HEART_RATE, RestingHeartRate.class);
        MeasureDataFactory.getInstance().register(A5Command.SLEEP_BLOOD_OXYGEN, SleepBloodOxygen.class);
        MeasureDataFactory.getInstance().register(A5Command.PITCH_DATA, Pitch.class);
        MeasureDataFactory.getInstance().register(A5Command.SPORT_REPORT_NEW, SportReport.class);
        MeasureDataFactory.getInstance().register(A5Command.PRESSURE_DATA, Pressure.class);
        MeasureDataFactory.getInstance().register(A5Command.PEDOMETER_CONTROL, ControlCommand.class);
        MeasureDataFactory.getInstance().register(A5Command.NEW_DAILY_MEASURE_DATA, DailyMeasureData.class);


        MeasureDataFactory.getInstance().register(A5Command.STEP_HISTORY, Step.class);
        MeasureDataFactory.getInstance().register(A5Command.STEP_TODAY, Step.class);
        MeasureDataFactory.getInstance().register(A5Command.HEARTRATE_TODAY, HeartRates.class);
        MeasureDataFactory.getInstance().register(A5Command.HEART_RATE_ALL, HeartRates.class);

        MeasureDataFactory.getInstance().register(A5Command.SPORTS_PACE_DATA, Pace.class);

        // The key is getDeviceType(), which is the simple class name. Renaming this class changes
        // the key, and accept() uses the same key to filter peripherals.
        PeripheralFactory.register(this.getDeviceType(), A5Peripheral.class);
        // These characteristics are put on the ignore list, so they are not handled through the
        // normal characteristic registry.
        CharacteristicRegister.addIgnore(CharacteristicUuid.STANDARD_HEART_RATE_MEASUREMENT_UUID.getUuid());
        CharacteristicRegister.addIgnore(CharacteristicUuid.PEDOMETER_A5_PRODUCT_TESTING_UUID.getUuid());
        CharacteristicRegister.addIgnore(CharacteristicUuid.PEDOMETER_A5_OTA_UUID.getUuid());
        CharacteristicRegister.addIgnore(CharacteristicUuid.PEDOMETER_A5_504.getUuid());
        CharacteristicRegister.addIgnore(CharacteristicUuid.PEDOMETER_A5_505.getUuid());
        CharacteristicRegister.addIgnore(CharacteristicUuid.PEDOMETER_A5_506.getUuid());
        CharacteristicRegister.addIgnore(CharacteristicUuid.PEDOMETER_A5_507.getUuid());
        CharacteristicRegister.addIgnore(CharacteristicUuid.PEDOMETER_A5_508.getUuid());
        Log.i(EventType.NOR, "band module initialized");
    }

    @Override
    public UUID getService() {
        return A5Service.PROTOCOL.getUuid();
    }

    @Override
    public String getDeviceType() {
        // This returns "Band". It must stay equal to the device type reported by peripherals of
        // this module, or accept() skips them.
        return this.getClass().getSimpleName();
    }

    @Override
    public void accept(ANCSMessage message) throws Exception {
        // A null message, or a manager with no peripheral map yet, is dropped without doing
        // anything.
        if (message == null) return;
        if (deviceManager.getPeripheral() == null) return;
        for (Peripheral peripheral : deviceManager.getPeripheral().values()) {
            // Only peripherals of this module's device type get the message. The cast below relies
            // on the PeripheralFactory registration in init() producing A5Peripheral for that
            // type.
            if (!getDeviceType().equals(peripheral.getDeviceInfo().getDeviceType())) continue;
            ((A5Peripheral) peripheral).sendANCSMessage(message.serialize());
        }
    }

    public void syncData(String mac, SynchronizeData config) {
        Log.i(EventType.NOR, mac, "start sync data,type = " + config.getType());
        // The map is read before the initialization check, but it is only used after that check
        // passes.
        Map<String, Peripheral> peripheralMap = deviceManager.getPeripheral();
        if (!deviceManager.isInitialized()) throw new IllegalStateException("unInitialized");
        // An unknown mac is rejected with an exception here, while readBatteryInfo and
        // setDialPlate report it through their consumer instead.
        if (!peripheralMap.containsKey(mac)) throw new IllegalStateException("illegal mac address");
        Peripheral peripheral = peripheralMap.get(mac);
        // Only A5Peripheral instances are accepted. Any other peripheral type is rejected with
        // IllegalArgumentException.
        if (!(peripheral instanceof A5Peripheral))
            throw new IllegalArgumentException("当前设备无需随机数配对");
        // No callback is passed, so the caller gets no result for the config update.
        peripheral.updateConfig(config, null);
    }

    public void readBatteryInfo(String mac, io.reactivex.functions.Consumer<BatteryInfo> consumer) {
        Log.i(EventType.NOR, mac, "read battery info");
        Map<String, Peripheral> peripheralMap = deviceManager.getPeripheral();
        if (!deviceManager.isInitialized()) throw new IllegalStateException("unInitialized");
        // With no consumer there is nobody to report to, so the device is not read at all.
        if (consumer == null) {
            return;
        }
        // Every failure path, including an unknown mac, a non-A5 peripheral, or an exception, ends
        // with consumer.accept(null). Callers must treat null as "no battery info".
        try {
            if (!peripheralMap.containsKey(mac)) {
                consumer.accept(null);
                return;
            }
            Peripheral peripheral = peripheralMap.get(mac);
            if (!(peripheral instanceof A5Peripheral)) {
                consumer.accept(null);
                return;
            }
            ((A5Peripheral) peripheral).readBatteryInfo(consumer);
        } catch (Exception e) {
            // An exception message may be null, so the log falls back to the literal "NPE".
            Log.e(EventType.NOR, mac, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            // The consumer itself may throw. That error is only logged so it does not escape this
            // method.
            try {
                consumer.accept(null);
            } catch (Exception e1) {
                Log.e(EventType.NOR, mac, Optional.ofNullable(e1.getMessage()).orElse("NPE"));
            }
        }
    }

    /**
     * The random number is written to the log in plain text along with the mac.
     */
    public void inputRandomNumber(String mac, String randomNumber) {
        Log.i(EventType.NOR, mac, "input random number:" + randomNumber);
        Map<String, Peripheral> peripheralMap = deviceManager.getPeripheral();
        if (!deviceManager.isInitialized()) throw new IllegalStateException("unInitialized");
        if (!peripheralMap.containsKey(mac)) throw new IllegalStateException("illegal mac address");
        Peripheral peripheral = peripheralMap.get(mac);
        if (!(peripheral instanceof A5Peripheral))
            throw new IllegalArgumentException("当前设备无需随机数配对");
        ((A5Peripheral) peripheral).writeRandomNumber(randomNumber);
    }

    public void setDialPlate(String mac, FileDialPlate fileDialPlate, io.reactivex.functions.Consumer<ConfigStatus> consumer) {
        Log.i(EventType.NOR, mac, "set dialPlate, fileDialPlate = " + fileDialPlate);
        Map<String, Peripheral> peripheralMap = deviceManager.getPeripheral();
        if (!deviceManager.isInitialized()) throw new IllegalStateException("unInitialized");
        // This logs the command only, or null when fileDialPlate is null, before any validation
        // happens.
        Log.i(EventType.NOR, mac, "update config " + (fileDialPlate == null ? null : fileDialPlate.getCommand()));
        try {
            // The checks run in a fixed order: a missing plate, then an unknown mac, then a
            // disconnected device. Each case reports its own ConfigStatus and stops there.
            if (fileDialPlate == null) {
                consumer.accept(ConfigStatus.UN_SUPPORT_CONFIG_ITEM);
                return;
            }
            if (!peripheralMap.containsKey(mac)) {
                consumer.accept(ConfigStatus.DEVICE_NOT_FOUND);
                return;
            }
            // There is no instanceof check here. A non-A5 peripheral throws ClassCastException,
            // which the catch below turns into ConfigStatus.FAILED.
            A5Peripheral peripheral = (A5Peripheral) peripheralMap.get(mac);
            if (peripheral.getConnectionState() != ConnectionState.CONNECTED) {
                consumer.accept(ConfigStatus.DEVICE_NOT_CONNECTED);
                return;
            }
            // On this path the result is reported by the peripheral through the same consumer.
            // Nothing is reported from this method.
            peripheral.setDialPlate(fileDialPlate, consumer);
            return;
        } catch (Exception e) {
            Log.e(EventType.NOR, mac, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            try {
                consumer.accept(ConfigStatus.FAILED);
            } catch (Exception e1) {
                Log.e(EventType.NOR, mac, Optional.ofNullable(e1.getMessage()).orElse("NPE"));
            }
        }
    }

    @Override
    public void destroy() {
        Log.i(EventType.NOR, "band module destroy");
        // Unsubscribe failures are ignored, so destroy() always finishes without throwing.
        try {
            ANCS.getInstance().unsubscribe();
        } catch (Exception ignored) {

        }
    }

    public void getWeathers(double lng, double lat, String adCode, io.reactivex.functions.Consumer<Weathers> consumer) {
        // The request is built and sent on the io scheduler. The result is delivered on the
        // Android main thread, so the consumer may touch the UI.
        Observable.create((ObservableEmitter<Weathers> emitter) -> {
            String url = "https://api-r1.weather-service.example/device-rest/api/weather/v1.0/local/weather/get";
            HttpsURLConnection connection = HttpsConnection.createPostConnection(url);
            JSONObject body = new JSONObject();
            body.put("lng", lng);
            body.put("lat", lat);
            body.put("adCode", adCode);
            HttpsConnection.setRequestBody(connection, body);
            int code = connection.getResponseCode();
            // getResponseCode() returns -1 when the response is not valid HTTP. That case and any
            // non-200 code are logged the same way, and the code value is appended to the message.
            if (code == -1) {
                Log.e(EventType.NET, "Could not retrieve response code from HttpUrlConnection." + code);
                emitter.onNext(null);
                return;
            }
            if (code != 200) {
                Log.e(EventType.NET, "Could not retrieve response code from HttpUrlConnection." + code);
                emitter.onNext(null);
                return;
            }
            String response = HttpsConnection.getResponseBody(connection);
            JSONObject jsonObject = new JSONObject(response);
            // optJSONObject returns null when "data" is missing or is not an object, so
            // fromJSONObject must handle a null argument.
            JSONObject object = jsonObject.optJSONObject("data");
            emitter.onNext(Weathers.fromJSONObject(object));
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((weathers) -> {
                    // This log runs before the null check on consumer, so the request is logged
                    // even when nobody receives the result.
                    Log.i(EventType.NOR, "get weather response:" + weathers.toString());
                    if (consumer != null) {
                        consumer.accept(weathers);
                    }
                }, (e) -> {
                    // Any error in the chain, such as network, JSON or I/O, reaches the consumer
                    // as null, the same signal as "no weather".
                    if (consumer != null) {
                        consumer.accept(null);
                    }
                });
    }
}
