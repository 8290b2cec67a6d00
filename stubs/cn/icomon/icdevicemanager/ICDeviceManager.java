// Stand-in for the scale SDK (cn.icomon.icdevicemanager), which no registry here serves.
package cn.icomon.icdevicemanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import cn.icomon.icdevicemanager.callback.ICScanDeviceDelegate;
import cn.icomon.icdevicemanager.model.device.ICDevice;
import cn.icomon.icdevicemanager.model.device.ICScanDeviceInfo;
import cn.icomon.icdevicemanager.model.other.ICConstant;
import cn.icomon.icdevicemanager.model.other.ICDeviceManagerConfig;

import java.util.HashSet;
import java.util.Set;

/**
 * One shared manager: it scans for scales over Bluetooth LE and keeps the set of added scales. A
 * scale's own readings and connection changes come from the device to the delegate it holds.
 */
public class ICDeviceManager {
    private static ICDeviceManager shared;

    private ICDeviceManagerDelegate delegate;
    private BluetoothAdapter adapter;
    private boolean initialised;
    private ScanCallback scanCallback;
    private final Set<String> devices = new HashSet<>();

    public static synchronized ICDeviceManager shared() {
        if (shared == null) {
            shared = new ICDeviceManager();
        }
        return shared;
    }

    public void setDelegate(ICDeviceManagerDelegate delegate) {
        this.delegate = delegate;
    }

    public ICDeviceManagerDelegate getDelegate() {
        return delegate;
    }

    /** Reports onInitFinish(true), then the Bluetooth state. */
    public void initMgrWithConfig(ICDeviceManagerConfig config) {
        BluetoothManager manager = (BluetoothManager) config.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        initialised = true;
        delegate.onInitFinish(true);
        delegate.onBleState(adapter == null ? ICConstant.ICBleState.Unsupported
                : adapter.isEnabled() ? ICConstant.ICBleState.PoweredOn : ICConstant.ICBleState.PoweredOff);
    }

    /**
     * Scans until stopScan. Each result reaches the delegate with its name, its MAC and its type,
     * the ordinal of ICDeviceType in the first byte of its manufacturer data (UnKnown without it).
     */
    public void scanDevice(ICScanDeviceDelegate scanDelegate) {
        stopScan();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ICConstant.ICDeviceType type = ICConstant.ICDeviceType.UnKnown;
                ScanRecord record = result.getScanRecord();
                if (record != null && record.getManufacturerSpecificData().size() > 0) {
                    byte[] data = record.getManufacturerSpecificData().valueAt(0);
                    if (data != null && data.length > 0 && data[0] >= 0 && data[0] < ICConstant.ICDeviceType.values().length) {
                        type = ICConstant.ICDeviceType.values()[data[0]];
                    }
                }
                scanDelegate.onScanResult(new ICScanDeviceInfo(result.getDevice().getName(), type, result.getDevice().getAddress()));
            }
        };
        adapter.getBluetoothLeScanner().startScan(scanCallback);
    }

    public void stopScan() {
        if (scanCallback != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
            scanCallback = null;
        }
    }

    public void addDevice(ICDevice device, ICConstant.ICAddDeviceCallBack callback) {
        if (!initialised) {
            callback.onCallBack(device, ICConstant.ICAddDeviceCallBackCode.FailedAndSDKNotInit);
        } else if (device.getMacAddr() == null || device.getMacAddr().isEmpty()) {
            callback.onCallBack(device, ICConstant.ICAddDeviceCallBackCode.FailedAndDeviceParamError);
        } else if (!devices.add(device.getMacAddr())) {
            callback.onCallBack(device, ICConstant.ICAddDeviceCallBackCode.FailedAndExist);
        } else {
            callback.onCallBack(device, ICConstant.ICAddDeviceCallBackCode.Success);
        }
    }

    public void removeDevice(ICDevice device, ICConstant.ICRemoveDeviceCallBack callback) {
        if (!initialised) {
            callback.onCallBack(device, ICConstant.ICRemoveDeviceCallBackCode.FailedAndSDKNotInit);
        } else if (device.getMacAddr() == null || device.getMacAddr().isEmpty()) {
            callback.onCallBack(device, ICConstant.ICRemoveDeviceCallBackCode.FailedAndDeviceParamError);
        } else if (!devices.remove(device.getMacAddr())) {
            callback.onCallBack(device, ICConstant.ICRemoveDeviceCallBackCode.FailedAndNotExist);
        } else {
            callback.onCallBack(device, ICConstant.ICRemoveDeviceCallBackCode.Success);
        }
    }

    /** Whether the adapter is on; false until initMgrWithConfig. */
    public boolean isBLEEnable() {
        return adapter != null && adapter.isEnabled();
    }
}
