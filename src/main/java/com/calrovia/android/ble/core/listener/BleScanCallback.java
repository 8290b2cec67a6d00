/*
 * Adapts both the current ScanCallback API and the legacy LeScanCallback API into an RxJava
 * stream. Each scan result is turned into a Peripheral by PeripheralFactory and pushed to the
 * current emitter. The emitter can be swapped with setEmitter, and while it is null results are
 * dropped. Scan failures are only logged, and batch results are not forwarded.
 */
package com.calrovia.android.ble.core.listener;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.utils.PeripheralFactory;

import io.reactivex.ObservableEmitter;

import java.util.List;

public class BleScanCallback extends ScanCallback implements BluetoothAdapter.LeScanCallback {

    private ObservableEmitter<Peripheral> emitter;

    public BleScanCallback(ObservableEmitter<Peripheral> emitter) {
        this.emitter = emitter;
    }

    public void setEmitter(ObservableEmitter<Peripheral> emitter) {
        this.emitter = emitter;
    }

    /**
     * 扫描广播回调接口<br/>
     * 可在此处添加过滤器
     *
     * @param callbackType
     * @param result
     */
    @Override
    public void onScanResult(final int callbackType, final ScanResult result) {
        // Results from devices that report no name are dropped on this path, while the legacy path
        // below has no such filter.
        if (this.emitter != null && result.getDevice().getName() != null) {
            Peripheral peripheral = PeripheralFactory.create(result);
            // The factory may return null, and such results are skipped rather than emitted.
            if (peripheral != null) {
                emitter.onNext(peripheral);
            }
        }
    }

    /**
     * 旧版API的扫描回调
     *
     * @param device
     * @param rssi
     * @param scanRecord
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (this.emitter != null) {
            Peripheral peripheral;
            if ((peripheral = PeripheralFactory.create(device, rssi, scanRecord)) != null) {
                this.emitter.onNext(peripheral);
            }
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        Log.i(EventType.NOR, "onScanFailed: " + errorCode);
        // This error code means the app could not register for scanning, and the log line advises
        // restarting Bluetooth.
        if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
            Log.i(EventType.NOR, "当前app无法注册蓝牙， 需要重启蓝牙");
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // Batch results only reach the superclass and are never emitted, so the stream receives
        // only single-result callbacks.
        super.onBatchScanResults(results);
    }
}
