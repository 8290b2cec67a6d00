/*
 * Wraps the default Bluetooth adapter in one lazily created instance and turns BLE scanning into
 * RxJava streams of Peripheral results. Both search methods stop any scan in progress and pass the
 * new subscriber's emitter to one shared BleScanCallback. Each starts a low-latency scan only when
 * the adapter is fully on. The isScanning flag and scanTime are shared state that stopSearch reads
 * to end the scan and log its length. The timed search schedules a timeout stop and may postpone
 * the scan. The address-list search first emits devices the system already holds GATT connections
 * to and scans only for the rest.
 */
package com.calrovia.android.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.application.model.enums.DeviceSource;
import com.calrovia.android.ble.core.listener.BleScanCallback;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.utils.PeripheralFactory;
import com.calrovia.android.ble.core.utils.PreferenceUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BluetoothClient {
    private BluetoothAdapter bluetoothAdapter;
    private static BluetoothClient bluetoothClient;
    /**
     * One callback serves every search; each search hands it the current emitter through
     * setEmitter before scanning starts.
     */
    private BleScanCallback scanCallback = new BleScanCallback(null);
    /**
     * Set only after startScanInternal has actually been called, and cleared by stopSearch, so it
     * never claims a scan that was skipped because Bluetooth was off.
     */
    private boolean isScanning;
    /**
     * Start timestamp, used only by stopSearch to log how long the scan ran.
     */
    private long scanTime;
    /**
     * Pending delayed-start timer from the timed search, kept so that disposing the stream can
     * cancel a scan that has not started yet.
     */
    private Disposable delayTimeDisposable;

    /**
     * Asks the adapter to turn on at construction; on hardware without Bluetooth the adapter stays
     * null, which isBluetoothEnabled reports as unavailable.
     */
    private BluetoothClient() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                bluetoothAdapter.enable();
            }
        }
    }

    /**
     * Created on the first call; later calls return the same instance and its scan state.
     */
    public static BluetoothClient getClient() {
        if (bluetoothClient == null) {
            bluetoothClient = new BluetoothClient();
        }
        return bluetoothClient;
    }

    public Observable<Peripheral> search(final int timeoutMillis) {
        // The timeout timer starts when search is called, not when the result is subscribed to,
        // and it calls stopSearch, which ends whatever scan is running at that moment; with 10000
        // ms the scan stops 10 s after the call.
        final Disposable disposable = Observable.timer(timeoutMillis, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(aLong -> {
                    Log.i(EventType.NOR, "search device timeout");
                    stopSearch();
                });

        return Observable.<Peripheral>create(emitter -> {
            if (isScanning) {
                Log.i(EventType.NOR, "正在搜索中， 先停止搜索");
                stopSearch();
            }

            // A positive value postpones the scan by that many milliseconds instead of skipping
            // it; a value of zero or less starts at once.
            final long delayMillis = PreferenceUtils.scanDelay();
            if (delayMillis <= 0) {
                scanCallback.setEmitter(emitter);
                Log.i(EventType.NOR, "正在搜索中");
                scanTime = System.currentTimeMillis();
                if (isBluetoothEnabled()) {
                    // The empty filter list means the scanner reports every device; narrowing
                    // happens downstream through distinct and the name and protocol checks.
                    startScanInternal(new ArrayList<>(), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
                    isScanning = true;
                }
            } else {
                Log.w(EventType.NOR, "频繁扫描检测， 延迟" + delayMillis + "ms, 扫描");
                scanTime = System.currentTimeMillis();
                // Bluetooth may have been switched off during the delay, so it is checked when the
                // timer fires, as in the immediate branch.
                delayTimeDisposable = Observable.timer(delayMillis, TimeUnit.MILLISECONDS).subscribe(aLong -> {
                    scanCallback.setEmitter(emitter);
                    Log.i(EventType.NOR, "正在搜索中");
                    if (isBluetoothEnabled()) {
                        startScanInternal(new ArrayList<>(), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
                        isScanning = true;
                    }
                });
            }
        }).distinct()
                .filter(scanPeripheral -> scanPeripheral.getDeviceInfo().getDeviceName() != null)
                .filter(scanPeripheral -> scanPeripheral.getDeviceInfo().getProtocolType() != null)
                .doOnDispose(() -> {
                    // Disposal cancels the timeout and any pending delayed start before stopping,
                    // so neither timer can fire into a dead stream or restart scanning.
                    if (disposable != null && !disposable.isDisposed()) {
                        disposable.dispose();
                    }
                    if (delayTimeDisposable != null && !delayTimeDisposable.isDisposed()) {
                        delayTimeDisposable.dispose();
                    }
                    stopSearch();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation());
    }

    /**
     * Emits only peripherals whose id is in the given list, because of the filter at the end of
     * the chain; that filter reads the caller's list, not the working copy.
     */
    public Observable<Peripheral> search(final List<String> peripherals) {
        // A null or empty list gives an empty stream that completes at once, without touching the
        // scanner.
        if (peripherals == null || peripherals.isEmpty()) {
            return Observable.<Peripheral>empty();
        } else {
            return Observable.<Peripheral>create(emitter -> {
                if (isScanning) {
                    stopSearch();
                }
                scanCallback.setEmitter(emitter);
                // ApplicationContext.context must already be set when this stream is subscribed
                // to.
                BluetoothManager bluetoothManager = (BluetoothManager) ApplicationContext.context.getSystemService(Context.BLUETOOTH_SERVICE);
                Log.i(EventType.NOR, "正在搜索中");
                // Works on a copy so that removing matched addresses leaves the caller's list
                // intact for the final filter.
                List<String> peripheralCache = new ArrayList<>(peripherals);
                for (Iterator<String> iterator = peripheralCache.iterator(); iterator.hasNext();) {
                    final String target = iterator.next();
                    // getRemoteDevice throws IllegalArgumentException for an address that is not a
                    // valid MAC string.
                    final BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(target);
                    if (bluetoothManager != null) {
                        int systemConnectionState = bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT);
                        if (BluetoothProfile.STATE_CONNECTED == systemConnectionState) {
                            Log.i(EventType.NOR, target, "system connection state mac : " + target + " state: " + systemConnectionState);
                            //已经存在系统连接设备缓存则直接添加到扫描缓存中，否则按搜索处理
                            Log.i(EventType.NOR, target, "find system connected device mac : " + target);
                            Peripheral recognize = PeripheralFactory.create(target);
                            Log.i(EventType.NOR, target, "已经有扫描缓存创建直连" + bluetoothDevice.getAddress());
                            // A device is emitted straight away only when it is recognized with
                            // both a device type and a protocol type; otherwise its address stays
                            // in the copy and the device is found by scanning.
                            if (recognize != null && recognize.getDeviceInfo().getDeviceType() != null && recognize.getDeviceInfo().getProtocolType() != null) {
                                recognize.setBluetoothDevice(bluetoothDevice);
                                recognize.setDeviceSource(DeviceSource.SYSTEM_CONNECTED_DEVICE);
                                // With three addresses, two of them recognized and
                                // system-connected, one address remains and a scan starts; if all
                                // three match, the method returns below without scanning.
                                iterator.remove();
                                emitter.onNext(recognize);
                                continue;
                            }
                        }
                    }
                }
                // 如果系统设备已经全部连接上, 则不需要去搜索设备
                if (peripheralCache.size() == 0) return;

                // Unlike the timed search, a positive delay here skips the scan entirely rather
                // than postponing it.
                final long delayMillis = PreferenceUtils.scanDelay();
                if (delayMillis <= 0) {
                    if (isBluetoothEnabled()) {
                        scanTime = System.currentTimeMillis();
                        startScanInternal(new ArrayList<>(), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
                        isScanning = true;
                    }
                } else {
                    Log.w(EventType.NOR, "频繁扫描检测， 延迟" + delayMillis + "ms, 不扫描");
                }
            }).observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.computation())
                    .distinct()
                    .filter(aggregate -> peripherals.contains(aggregate.getId()));
        }
    }

    /**
     * Does nothing unless a scan was started and Bluetooth is still on; if the adapter went off,
     * isScanning stays true until a later call finds it on.
     */
    public void stopSearch() {
        Log.i(EventType.NOR, "停止搜索");
        if (isScanning && isBluetoothEnabled()) {
            Log.i(EventType.NOR, "scan time:" + (System.currentTimeMillis() - scanTime));
            isScanning = false;
            stopScanInternal(scanCallback);
        }
    }

    /**
     * Requires both isEnabled and STATE_ON, so an adapter in STATE_TURNING_ON or STATE_TURNING_OFF
     * counts as unavailable; any exception is logged and treated as unavailable.
     */
    public boolean isBluetoothEnabled() {
        try {
            if (bluetoothAdapter == null) {
                Log.e(EventType.NOR, "bluetooth is unavailable,no context.");
                return false;
            }
            final int state = bluetoothAdapter.getState();
            if (!bluetoothAdapter.isEnabled() || state != BluetoothAdapter.STATE_ON) {
                Log.e(EventType.NOR, "bluetooth is unavailable,state=:" + state + "; isEnable=" + bluetoothAdapter.isEnabled());
                return false;
            }

            return true;
        } catch (Exception e) {
            Log.e(EventType.NOR, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            return false;
        }
    }

    /**
     * On API 21 and above the filters and settings go to the LE scanner; older versions use
     * startLeScan, which ignores them, so the callback must serve both callback APIs.
     */
    private void startScanInternal(List<ScanFilter> scanFilters, ScanSettings scanSettings, BleScanCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings, callback);
        } else {
            bluetoothAdapter.startLeScan(callback);
        }
    }

    private void stopScanInternal(BleScanCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(callback);
        } else {
            bluetoothAdapter.stopLeScan(callback);
        }
    }

    /**
     * Invokes the hidden isConnected method by reflection; a missing method or a failed call is
     * logged and returns false.
     */
    private boolean isConnected(BluetoothDevice bluetoothDevice) {
        try {
            Method isConnectedMethod = bluetoothDevice.getClass().getDeclaredMethod("isConnected");
            isConnectedMethod.setAccessible(true);
            return (boolean) isConnectedMethod.invoke(bluetoothDevice);
        } catch (Exception e) {
            Log.e(EventType.NOR, bluetoothDevice.getAddress(), Optional.ofNullable(e.getMessage()).orElse("NPE"));
            return false;
        }
    }

    /**
     * True only when the device is not connected, has a non-empty stored name for its address, and
     * reports a known device type.
     */
    private boolean haveScanCache(BluetoothDevice device) {
        return !isConnected(device)
                && !TextUtils.isEmpty(PreferenceUtils.getDeviceName(device.getAddress()))
                && device.getType() != BluetoothDevice.DEVICE_TYPE_UNKNOWN;
    }
}
