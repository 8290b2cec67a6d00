/*
 * Represents an A5 band and turns app requests into link-layer frames or direct GATT operations.
 * Config updates, pairing random numbers and dial-plate commands become protocol frames with
 * serial 0x80 0x00 sent through A5LLayer.writeValue; ANCS data goes out as ANCS-flagged frames.
 * The heart-rate switch uses GATT notify directly, and the battery read uses a GATT read. GATT
 * callbacks finish those operations: descriptor writes release the heart-rate latch or notify the
 * link layer for OTA, and a read of the ANCS read characteristic delivers battery data. A5LLayer
 * reads the dial-plate upgrade file stored here when sending header and data.
 */
package com.calrovia.android.ble.device.band.a5;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.application.model.Battery;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConfigStatus;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Service;
import com.calrovia.android.ble.core.valueobject.DeviceInfoUUID;
import com.calrovia.android.ble.device.band.enums.CharacteristicUuid;
import com.calrovia.android.ble.device.band.model.BatteryInfo;
import com.calrovia.android.ble.device.band.model.config.FileDialPlate;
import com.calrovia.android.ble.device.band.model.config.RealTimeHeartRateSwitch;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class A5Peripheral extends Peripheral<A5LLayer> {

    private boolean confirmBind;
    /**
     * Latch from the last heart-rate switch update, released in afterDescriptorWrite when the
     * heart-rate descriptor write completes.
     */
    private CountDownLatch realTimeHrCountDown;
    private DfuUpgradeFile dfuUpgradeFile;
    /**
     * Receiver from the last connected readBatteryInfo call. It stays set, so later reads of the
     * ANCS read characteristic also reach it.
     */
    private Consumer<BatteryInfo> batteryInfoConsumer;
    private Consumer<ConfigStatus> dialPlateReceiver;

    public A5Peripheral(ScanResult scanResult) {
        super(scanResult);
    }

    public A5Peripheral(String macAddress) {
        super(macAddress);
    }

    public A5Peripheral(BluetoothDevice device, int rssi, byte[] scanRecord) {
        super(device,rssi,scanRecord);
    }

    @Override
    protected void afterDescriptorWrite(BluetoothGattDescriptor descriptor) {
        if (CharacteristicUuid.STANDARD_HEART_RATE_MEASUREMENT_UUID.getUuid().equals(descriptor.getCharacteristic().getUuid())) {
            if (realTimeHrCountDown != null) {
                try {
                    realTimeHrCountDown.countDown();
                } catch (Exception e) {
                    Log.e(EventType.NOR, getId(), e.getMessage());
                }
            }
        } else if (CharacteristicUuid.PEDOMETER_A5_OTA_UUID.getUuid().equals(descriptor.getCharacteristic().getUuid())) {
            getlLayer().onLLFrameWriteDone();
        }
    }

    @Override
    public void updateConfig(AbstractConfig config, CountDownLatch countDownLatch) {
        if (config instanceof RealTimeHeartRateSwitch) {
            RealTimeHeartRateSwitch hrSwitch = (RealTimeHeartRateSwitch) config;
            this.realTimeHrCountDown = countDownLatch;
            BluetoothGattCharacteristic characteristic = bluetoothGattAttributes.getEnableCharacteristicByUUid(CharacteristicUuid.STANDARD_HEART_RATE_MEASUREMENT_UUID.getUuid().toString());
            bluetoothGattAttributes.notify(characteristic, hrSwitch.isEnable());
            return;
        }

        A5TLFrame tlFrame = new A5TLFrame();
        tlFrame.setCommand((A5Command) config.getCommand());
        tlFrame.wrapBytes(config.createBuffer());
        tlFrame.setPacketSerialNumber(new byte[]{(byte) 0x80, 0x00});
        tlFrame.setAckFrame(false);
        getlLayer().writeValue(tlFrame, countDownLatch);
    }

    /**
     * Each call replaces the stored upgrade file, which A5LLayer reads in writeHeaderFile and
     * writeBinFile.
     */
    public void setDialPlate(FileDialPlate fileDialPlate, Consumer<ConfigStatus> receiver) {
        A5TLFrame tlFrame = new A5TLFrame();
        tlFrame.setCommand((A5Command) fileDialPlate.getCommand());
        tlFrame.wrapBytes(fileDialPlate.createBuffer());
        tlFrame.setPacketSerialNumber(new byte[]{(byte) 0x80, 0x00});
        tlFrame.setAckFrame(false);
        // The DFU file and receiver are set before the dial-plate command is queued, since the
        // device may ask for the header or data as soon as the command is written.
        dfuUpgradeFile = new DfuUpgradeFile(new File(fileDialPlate.getFilePath()));
        dialPlateReceiver = receiver;
        getlLayer().writeValue(tlFrame, null);
    }


    /**
     * Compares the user's number with the device info's number, ignoring case. An empty input, an
     * empty device number or a mismatch reports a bind state and sends nothing. A mismatch also
     * asks the receiver for a new number.
     */
    public void writeRandomNumber(String randomNumber) {
        if (TextUtils.isEmpty(randomNumber)) {
            getBindReceiver().onReceiveBindState(BindState.ILLEGAL_USER_RANDOM_NUMBER);
            return;
        }
        String deviceRandomNumber = deviceInfo.getRandomNumber();
        if (TextUtils.isEmpty(deviceRandomNumber)) {
            getBindReceiver().onReceiveBindState(BindState.ILLEGAL_DEVICE_RANDOM_NUMBER);
            return;
        }
        if (!deviceRandomNumber.equalsIgnoreCase(randomNumber)) {
            getBindReceiver().onReceiveBindState(BindState.RANDOM_NUMBER_MISS_MATCH);
            if (getBindReceiver() != null) {
                getBindReceiver().onReceiveRandomNumberRequest();
            }
            return;
        }
        // The payload is AA 01, the pairing command, 00, then the number's bytes in the platform
        // default charset. onReceiveFullPackage skips replies to this command.
        byte[] numberBuffer = randomNumber.getBytes();
        byte[] buffer = ByteBuffer.allocate(4 + numberBuffer.length).order(ByteOrder.BIG_ENDIAN)
                .put((byte) 0xAA)
                .put((byte) 0x01)
                .put((byte) A5Command.PEDOMETER_PAIRING_RANDOM.getCommandValue())
                .put((byte) 0)
                .put(numberBuffer)
                .array();

        A5TLFrame tlFrame = new A5TLFrame();
        tlFrame.setPacketSerialNumber(new byte[]{(byte) 0x80, 0x00});
        tlFrame.setCommand(A5Command.PEDOMETER_PAIRING_RANDOM);
        tlFrame.setPayload(buffer);
        tlFrame.setAckFrame(false);
        lLayer.writeValue(tlFrame, null);
    }

    /**
     * writeValue splits ANCS-flagged frames by mtu and writes them to the ANCS characteristic with
     * no latch.
     */
    public void sendANCSMessage(byte[] data) {
        A5TLFrame a5TLFrame = new A5TLFrame();
        a5TLFrame.setPayload(data);
        a5TLFrame.setAckFrame(false);
        a5TLFrame.setANCSMessage(true);
        lLayer.writeValue(a5TLFrame, null);
    }

    /**
     * When not connected, this answers at once from the cached battery in the device info, leaving
     * fields at their defaults if none is cached. When connected, the result arrives later through
     * afterCharacteristicRead.
     */
    public void readBatteryInfo(Consumer<BatteryInfo> receiver) throws Exception {

        if (connectionState != ConnectionState.CONNECTED) {
            BatteryInfo batteryInfo = new BatteryInfo();
            batteryInfo.setDeviceInfo(deviceInfo);
            if (deviceInfo.getBattery() != null) {
                batteryInfo.setState(deviceInfo.getBattery().getState());
                batteryInfo.setVoltage(deviceInfo.getBattery().getVoltage());
                batteryInfo.setBatteryPercent(deviceInfo.getBattery().getBatteryPercent());
            }
            receiver.accept(batteryInfo);
            return;
        }
        this.batteryInfoConsumer = receiver;

        // the battery characteristic is read one second later
        Observable.timer(1, TimeUnit.SECONDS).subscribe(t -> {
            BluetoothGattCharacteristic readCharacteristic = bluetoothGattAttributes.getReadCharacteristicByUUid(A5Service.ANCS.getReadCharacteristic().get(0));
            bluetoothGatt.readCharacteristic(readCharacteristic);
        });
    }


    @Override
    public void afterCharacteristicRead(DeviceInfoUUID uuid, BluetoothGattCharacteristic characteristic) {
        super.afterCharacteristicRead(uuid, characteristic);
        if (characteristic.getUuid().equals(CharacteristicUuid.PEDOMETER_ANCS_READ_CHARACTERISTIC_UUID.getUuid())) {
            if (batteryInfoConsumer != null) {
                try {
                    BatteryInfo batteryInfo = new BatteryInfo();
                    batteryInfo.setDeviceInfo(deviceInfo);
                    batteryInfo.decode(characteristic.getValue());
                    Battery battery = new Battery();
                    battery.setState(batteryInfo.getState());
                    battery.setVoltage(batteryInfo.getVoltage());
                    battery.setBatteryPercent(batteryInfo.getBatteryPercent());
                    deviceInfo.setBattery(battery);
                    if (batteryInfoConsumer != null) {
                        batteryInfoConsumer.accept(batteryInfo);
                    }

                } catch (Exception e) {
                    Log.e(EventType.NOR, getId(), e.getMessage());
                }
            }
        }
    }

    public boolean isConfirmBind() {
        return confirmBind;
    }

    public void setConfirmBind(boolean confirmBind) {
        this.confirmBind = confirmBind;
    }

    @Override
    public Service getService() {
        return A5Service.PROTOCOL;
    }

    @Override
    public String getProtocolType() {
        return "A5";
    }

    @Override
    public boolean isAllowAutoConnect() {
        // Automatic reconnection is turned off for this device type.
        return false;
    }

    public DfuUpgradeFile getDfuUpgradeFile() {
        return dfuUpgradeFile;
    }

    public Consumer<ConfigStatus> getDialPlateReceiver() {
        return dialPlateReceiver;
    }

    public void setDialPlateReceiver(Consumer<ConfigStatus> dialPlateReceiver) {
        this.dialPlateReceiver = dialPlateReceiver;
    }
}
