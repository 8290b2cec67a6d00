/*
 * Holds what the app knows about one BLE device: identity from a scan or from saved preferences,
 * and values read later over GATT. The two scan constructors take name, address and RSSI from the
 * Android scan objects and derive registerStatus from the raw advertisement bytes. The mac-only
 * constructor restores name, types and device id from PreferenceUtils keyed by the mac. After a
 * connection, the DeviceInfoUUID handlers fill manufacturer, model, versions and device id through
 * the setters. setDeviceId and setCtei each update a second value as a side effect, so other code
 * should call them rather than write those fields directly.
 */
package com.calrovia.android.ble.core.valueobject;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.application.model.Battery;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.utils.ConvertUtil;
import com.calrovia.android.ble.core.utils.PreferenceUtils;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DeviceInfo implements Serializable {
    /**
     * 手动绑定设备
     */
    private static final List<String> MANUAL_BIND_DEVICES = Arrays.asList("HR6", "Mambo Watch 1", "Mambo Watch 2","LS456-B1","LS460-B1","LS460-B2","LS460-B3");
    /**
     * 设备名称
     */
    private String deviceName;
    /**
     * 设备的mac
     */
    private String mac;
    /**
     * rssi
     */
    private int rSSI;
    /**
     * 设备类型编号
     */
    private String protocolType;
    private String deviceType;
    /**
     * Filled from the Hardware Revision String characteristic by DeviceInfoUUID after a GATT read.
     */
    private String hardwareVersion;
    /**
     * Filled from the Manufacturer Name String characteristic by DeviceInfoUUID.
     */
    private String manufactureName;
    private String manufactureId;
    private String imgUrl;
    /**
     * 注册状态
     */
    private int registerStatus = 1;
    /**
     * 固件版本
     */
    private String softwareVersion;
    /**
     * 表盘
     */
    List<String> dialPlaces;
    /**
     * 设备id
     */
    private String deviceId;
    /**
     * 设备sn
     */
    private String sn;
    /**
     * 设备型号
     */
    private String modelNumber;
    /**
     * 随机数
     */
    private String randomNumber;
    private boolean readed = false;
    private Battery battery;
    /**
     * 子设备ctei
     */
    private String ctei;

    public void setBattery(Battery battery) {
        this.battery = battery;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDialPlaces(List<String> dialPlaces) {
        this.dialPlaces = dialPlaces;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setManufactureId(String manufactureId) {
        this.manufactureId = manufactureId;
    }

    public void setManufactureName(String manufactureName) {
        this.manufactureName = manufactureName;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    public void setRSSI(int rSSI) {
        this.rSSI = rSSI;
    }

    public void setRandomNumber(String randomNumber) {
        this.randomNumber = randomNumber;
    }

    public void setReaded(boolean readed) {
        this.readed = readed;
    }

    public void setRegisterStatus(int registerStatus) {
        this.registerStatus = registerStatus;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMac() {
        return mac;
    }

    public int getRSSI() {
        return rSSI;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSn() {
        return sn;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getManufactureName() {
        return manufactureName;
    }

    public DeviceInfo() {

    }

    public DeviceInfo(BluetoothDevice bluetoothDevice, int rssi, byte[] rawData) {
        this.deviceName = bluetoothDevice.getName();
        this.mac = bluetoothDevice.getAddress();
        this.rSSI = rssi;
        // Starts from 1 and changes only when the advertisement holds a long enough
        // manufacturer-specific field; see getRegisterStatus.
        this.registerStatus = getRegisterStatus(rawData);
        parseGattServicesUuid(rawData);
    }

    public DeviceInfo(ScanResult scanResult) {
        this.deviceName = scanResult.getDevice().getName();
        this.mac = scanResult.getDevice().getAddress();
        this.rSSI = scanResult.getRssi();
        // The scan record bytes are the raw advertisement, parsed the same way as rawData in the
        // other constructor.
        this.registerStatus = getRegisterStatus(scanResult.getScanRecord().getBytes());
        parseGattServicesUuid(scanResult.getScanRecord().getBytes());
    }

    public DeviceInfo(String mac) {
        this.mac = mac;
        this.deviceName = PreferenceUtils.getDeviceName(mac);
        this.protocolType = PreferenceUtils.getProtocolType(mac);
        this.deviceType = PreferenceUtils.getDeviceType(mac);
        // Goes through setDeviceId rather than a field write, so sn is also derived from the
        // stored id.
        setDeviceId(PreferenceUtils.getDeviceId(mac));
    }

    public int getRegisterStatus() {
        return registerStatus;
    }

    public String getManufactureId() {
        return manufactureId;
    }

    public String getProtocolType() {
        return protocolType;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getRandomNumber() {
        return randomNumber;
    }

    public List<String> getDialPlaces() {
        return dialPlaces;
    }

    public Battery getBattery() {
        return battery;
    }

    public boolean isReaded() {
        return readed;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        // sn is recomputed from every new id and overwrites any earlier setSn value; a later setSn
        // call overrides it in turn.
        this.sn = ConvertUtil.converDeviceIdToDeviceSNFor16Digits(deviceId);
    }

    /**
     * Walks the advertisement's length-type-data fields. For example, with bytes 02 01 06 0B FF a
     * b c d e: the first field has length 2 and type 01, so pos moves to 3; the next field has
     * length 11 and type FF, and the status becomes e.
     */
    private int getRegisterStatus(byte[] rawDeviceData) {
        int status = 1;
        int pos = 0;
        // Stops two bytes before the end, so a length byte and a type byte can always be read.
        while (pos < rawDeviceData.length - 2) {
            int fieldLen = rawDeviceData[pos++] & 0xFF;
            // A zero length marks the padding after the last field, so parsing ends there.
            if (fieldLen == 0) {
                break;
            }
            // The byte stays signed, so type 0xFF arrives as -1, and the case label casts to byte
            // to match it.
            int type = rawDeviceData[pos++];
            switch (type) {
                // manufacturer specific data
                case (byte) 0xFF:
                    // Needs a field of at least 11 bytes and an index in range. pos points at the
                    // first data byte, so pos + 4 is the fifth data byte; values above 0x7F come
                    // out negative.
                    if(fieldLen >= 11 && pos + 4 < rawDeviceData.length) {
                        status = rawDeviceData[pos + 4];
                    }
                    break;
            }
            // The length counts the type byte already read, so fieldLen - 1 skips exactly to the
            // next field. If several FF fields qualify, the last one sets the status.
            pos += fieldLen - 1;
        }
        return status;
    }

    /**
     * Collects the 16-bit and 128-bit service UUID lists from the advertisement as full UUIDs. A
     * parse error ends the walk and returns what was gathered so far.
     */
    public static List<UUID> parseGattServicesUuid(byte[] data) {
        List<UUID> uuids = new ArrayList<>();
        try {
            // Advertisement values are little-endian, so the multi-byte reads below get the
            // correct UUID bits.
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            while (buffer.remaining() > 2) {
                int length = buffer.get() & 0xFF;
                if (length == 0) break;
                byte type = buffer.get();
                switch (type) {
                    case 0x02:
                    case 0x03:
                        // List of 16-bit UUIDs
                        while (length >= 2) {
                            // Expands the 16-bit value into the Bluetooth base UUID.
                            uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                            length -= 2;
                        }
                        break;
                    case 0x06:
                    case 0x07:
                        // List of 128-bit UUIDs
                        while (length >= 16) {
                            // Bytes arrive least significant first, so the low 64 bits are read
                            // before the high 64.
                            long lsb = buffer.getLong();
                            long msb = buffer.getLong();
                            uuids.add(new UUID(msb, lsb));
                            length -= 16;
                        }
                        break;
                    default:
                        ((Buffer) buffer).position(buffer.position() + length - 1);
                        break;
                }
            }
        } catch (Exception e) {
            // Buffer underflow exceptions can carry a null message, so fixed text is logged
            // instead.
            Log.i(EventType.NOR, Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
        return uuids;
    }

    /**
     * get sub_device ctei
     */
    public String getCtei() {
        // When the field was never set, the value falls back to the one persisted under mac +
        // "_ctei".
        return ctei == null ? PreferenceUtils.getString(mac + "_ctei") : ctei;
    }

    /**
     * set sub_device ctei
     */
    public void setCtei(String ctei) {
        this.ctei = ctei;
        // The preference key uses the current mac, so the mac must be set before this call.
        PreferenceUtils.putString(mac + "_ctei", ctei);
    }

    /**
     * Bind code 5 for manually bound devices, 3 otherwise
     */
    public byte getBindCode() {
        // Requires an exact, case-sensitive match against the list; a null name gives 3.
        if (MANUAL_BIND_DEVICES.contains(deviceName)) {
            return 5;
        }
        return 3;
    }
}
