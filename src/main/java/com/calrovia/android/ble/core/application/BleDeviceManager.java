/*
 * Manages Bluetooth LE devices for the SDK. init stores app parameters, loads DeviceEntry services
 * through ServiceLoader, registers a broadcast receiver and starts reconnecting bonded addresses.
 * Bonded devices are found again by a search-and-retry loop whose state lives in three Disposable
 * fields, while user-started discovery fills searchCache, from which bind moves a peripheral into
 * the shared peripherals map. Many public methods throw IllegalStateException until init has run,
 * and releaseResource tears everything down and clears initialized so init can work again.
 * Measurement data and connection events reach callers through the consumer field and
 * innerConnectionStatusReceiver, which are attached to each peripheral before it connects.
 */
package com.calrovia.android.ble.core.application;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.BleBroadcastReceiver;
import com.calrovia.android.ble.core.BluetoothClient;
import com.calrovia.android.ble.core.aggregate.DeviceEntry;
import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConfigStatus;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.application.model.enums.DeviceSource;
import com.calrovia.android.ble.core.listener.InnerConnectionStatusReceiver;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.utils.PeripheralFactory;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BleDeviceManager {

    /**
     * Set only at the end of the first init and cleared by releaseResource; guards against a
     * second init and makes the checked public methods throw while false.
     */
    private boolean initialized;

    /**
     * Created eagerly when the class loads, and the constructor is private, so getDefaultManager
     * always hands out this one instance.
     */
    private static BleDeviceManager defaultManager = new BleDeviceManager();

    private BluetoothClient client;

    private Consumer<AbstractMeasureData> consumer;

    /**
     * Peripherals found by the latest user search, keyed by id; search clears it first, so bind
     * only accepts devices from the most recent search.
     */
    private Map<String, Peripheral> searchCache = new HashMap<>();

    /**
     * Bonded or bound peripherals keyed by address, shared with the retry loop's subscriber and
     * with callers of getPeripheral(); a ConcurrentHashMap lets search callbacks write while other
     * code reads.
     */
    private static Map<String, Peripheral> peripherals = new ConcurrentHashMap<>();

    private InnerConnectionStatusReceiver innerConnectionStatusReceiver = new InnerConnectionStatusReceiver();

    /**
     * Addresses treated as bonded; a copy-on-write set lets the reconnect loop iterate it while
     * unBind or addBondedMac change it, and repeated addresses collapse to one entry.
     */
    private Set<String> bondedMacs = new CopyOnWriteArraySet<>();

    private Disposable searchDisposable;

    private BleBroadcastReceiver bleBroadcastReceiver = new BleBroadcastReceiver();

    /**
     * Keyed by each loaded service's concrete class, so getDevice needs that exact class to find
     * an entry.
     */
    private Map<Class<? extends DeviceEntry>, DeviceEntry> deviceEntries = new HashMap<>(); // 实现了DeviceEntry的服务,通过ServiceLoader加载

    private BleDeviceManager() {
        client = BluetoothClient.getClient();
    }

    public static BleDeviceManager getDefaultManager() {
        return defaultManager;
    }

    public void inputDeviceId(String key, String deviceId) {
    }

    /**
     * 初始化
     *
     * @param context 上下文
     * @param appId appId
     * @param userId userId
     * @param bondedDeviceMacs 已绑定设备的mac
     */
    public void init(final Context context, final String appId, final String userId
            , final List<String> bondedDeviceMacs, final Consumer<AbstractMeasureData> consumer) {
        // Passes ctei as false, so no "ctei" parameter is stored on this path.
        this.init(context, appId, userId, false, bondedDeviceMacs, consumer);
    }

    /**
     * 初始化
     *
     * @param context 上下文
     * @param appId appId
     * @param userId userId
     * @param ctei ctei
     * @param bondedDeviceMacs 已绑定设备的mac
     * @param consumer 测量数据的接收者
     */
    public void init(final Context context,
                     final String appId,
                     final String userId,
                     final boolean ctei,
                     final List<String> bondedDeviceMacs,
                     final Consumer<AbstractMeasureData> consumer) {
        // Every call after the first does nothing, including its consumer and bonded list, until
        // releaseResource resets the flag.
        if (!initialized) {
            ApplicationContext.context = context.getApplicationContext();
            ApplicationContext.putParams("appId", appId);
            ApplicationContext.putParams("userId", userId);
            if (ctei) {
                // Only a true value is stored; a false ctei leaves any earlier "ctei" parameter
                // untouched.
                ApplicationContext.putParams("ctei", ctei);
            }
            // Must run before connectBondedDevices below, which reads bondedMacs.
            setBondedMacs(bondedDeviceMacs);
            ServiceLoader<DeviceEntry> deviceLoadAbleServiceLoader = ServiceLoader.load(DeviceEntry.class);
            Iterator<DeviceEntry> iterator = deviceLoadAbleServiceLoader.iterator();
            while (iterator.hasNext()) {
                DeviceEntry loader = iterator.next();
                // Each service gets this manager before initialized is set, so a service calling a
                // checked method from its init would get IllegalStateException.
                loader.init(this);
                deviceEntries.put(loader.getClass(), loader);
            }
            this.initialized = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Android 9 监测到 App 调用了非 SDK 接口
                this.closeAndroidPDialog();
            }

            // Stored before connectBondedDevices so the peripherals it connects receive this
            // consumer.
            this.consumer = consumer;
            final IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            // The receiver is registered on the application context stored above; releaseResource
            // unregisters it.
            ApplicationContext.context.registerReceiver(bleBroadcastReceiver, filter);
            // Starts the reconnect loop at once when Bluetooth is on; if it is off the call
            // returns and nothing retries from here.
            connectBondedDevices();
            Log.i(EventType.NOR, "sdk initialized");
        }
    }

    /**
     * 连接所有已绑定的设备
     */
    public void connectBondedDevices() {
        // Returns quietly while Bluetooth is off, with no timers started.
        if (!isBluetoothEnabled()) {
            return;
        }

        if (bondedMacs == null || bondedMacs.isEmpty()) {
            Log.e(EventType.NOR, "bonded devices is empty");
            return;
        }

        for (final String mac : bondedMacs) {
            // Addresses that already have a peripheral keep it; the factory only fills gaps, and a
            // null result leaves the address to be created from a search hit.
            if (peripherals.get(mac) == null) {
                Peripheral peripheral = PeripheralFactory.create(mac);
                if (peripheral != null) {
                    peripherals.put(mac, peripheral);
                } else {
                    Log.i(EventType.NOR, "no device type cache device, will create after search");
                }
            }
        }
        // Passes a copy because startConnectProcess removes found addresses from its list, which
        // must not touch bondedMacs.
        final List<String> available = new ArrayList<>(bondedMacs);
        Log.i(EventType.NOR, "connect bonded devices");
        // Count 0 becomes 1 inside, giving a first search window of 14 seconds.
        startConnectProcess(available, 0);
    }

    private Disposable timeoutDisposable;
    private Disposable intervalDisposable;
    private Disposable connectDisposable;

    /**
     * 为已绑定设备建立连接
     */
    private void startConnectProcess(final List<String> macs, int count) {
        // Cancels the pending timeout of the previous round first, so the early return on an empty
        // list below also ends the retry chain.
        if (timeoutDisposable != null && !timeoutDisposable.isDisposed()) {
            timeoutDisposable.dispose();
        }
        // Rounds are numbered from 1; the search window is max(5, 15 - round) and the pause before
        // the next round is min(30, round + 8), e.g. round 1: 14 s then 9 s, round 10: 5 s then 18
        // s, round 22 and later: 5 s then 30 s.
        final int _count = ++count;
        if (macs == null || macs.isEmpty()) {
            return;
        }
        // 超时后停止搜索, 间隔一段时间后重试
        timeoutDisposable = Observable.timer(Math.max(5, 15 - _count), TimeUnit.SECONDS).subscribe((timeoutTick) -> {
            // Ends this round's search when the window closes, then schedules the next round with
            // the same list, which by then holds only addresses not yet found.
            client.stopSearch();
            if (intervalDisposable != null && !intervalDisposable.isDisposed()) {
                intervalDisposable.dispose();
            }
            // Any earlier pending pause is disposed first, so only one next round is ever queued.
            intervalDisposable = Observable.timer(Math.min(30, (_count + 8)), TimeUnit.SECONDS)
                    .subscribe((intervalTick) -> startConnectProcess(macs, _count));
        });

        if (connectDisposable != null && !connectDisposable.isDisposed()) {
            connectDisposable.dispose();
        }
        // Gets its own copy of the list because the subscriber below removes found addresses from
        // macs while the search is running.
        connectDisposable = client.search(new ArrayList<>(macs))
                .subscribe(peripheral -> {
                    Log.i(EventType.NOR, peripheral.getId(),
                            "searched : " + peripheral.getId());
                    // An address unbound after the round started is ignored and stays in macs,
                    // though the next round's search result is again skipped here.
                    if (!bondedMacs.contains(peripheral.getId())) {
                        Log.i(EventType.NOR, peripheral.getId(),
                                "搜索到可能已经被解绑的设备， 跳过连接");
                        return;
                    } else {
                        // Removing the hit from macs means later rounds search only for devices
                        // not yet found.
                        macs.remove(peripheral.getId());
                    }
                    // 判断之前的p是连接还是未连接
                    ConnectionState connectionState = ConnectionState.CONNECTION_UNINITIALIZED;
                    // An existing peripheral that is connecting, connected or in CONNECT_GATT is
                    // kept as it is; the fresh search result is dropped so a live link is not
                    // replaced.
                    if (peripherals.containsKey(peripheral.getId())) {
                         connectionState = peripherals.get(peripheral.getId()).getConnectionState();
                    }
                    if (connectionState != ConnectionState.CONNECT_GATT
                            && connectionState != ConnectionState.CONNECTED
                            && connectionState != ConnectionState.CONNECTING) {
                        // Consumer and status receiver are attached before connecting so the first
                        // events already reach them.
                        peripheral.setConsumer(consumer);
                        peripheral.setConnectionStatusReceivers(innerConnectionStatusReceiver);
                        peripherals.put(peripheral.getId(), peripheral);
                        // Peripherals that do not allow auto-connect are queued on the broadcast
                        // receiver, which starts their connection; the rest connect directly.
                        if (!peripheral.isAllowAutoConnect()) {
                            bleBroadcastReceiver.add(peripheral.getId());
                            bleBroadcastReceiver.connect();
                        } else {
                            peripheral.connect();
                        }
                    }
                    // Checked after every bonded hit, including hits whose existing link was kept.
                    stopSearchIfNeeded();
                });
    }

    private void stopSearchIfNeeded() {
        // Counts peripherals whose source is anything other than INITIALIZED; search results put
        // into the map in startConnectProcess are among them.
        List<Peripheral> connected = Stream.of(peripherals.values())
                .filter(p -> p.getDeviceSource() != DeviceSource.INITIALIZED).collect(Collectors.toList());
            // Only an exact match with the bonded count stops the loop; with one bonded address
            // and one such peripheral, the search and all three timers end here.
            if (connected.size() == bondedMacs.size()) {
                Log.i(EventType.NOR, "stopSearchIfNeeded true");
                client.stopSearch();
                if (intervalDisposable != null && !intervalDisposable.isDisposed()) {
                    intervalDisposable.dispose();
                }
                if (timeoutDisposable != null && !timeoutDisposable.isDisposed()) {
                    timeoutDisposable.dispose();
                }
                if (connectDisposable != null && !connectDisposable.isDisposed()) {
                    connectDisposable.dispose();
                }
            }
    }

    private void closeAndroidPDialog(){
        try {
            // The constructor is looked up and made accessible but not invoked; any failure is
            // only logged.
            Class packageClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = packageClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            Log.e(EventType.NOR, e.getMessage());
        }
        try {
            // Reads the current ActivityThread by reflection and sets its mHiddenApiWarningShown
            // flag to true; a reflection failure is logged and init continues.
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            Log.e(EventType.NOR, e.getMessage());
        }
    }



    /**
     * 根据超时时间搜索设备
     * @param timeoutMills 超时时间
     * @param consumer 搜索到设备信息的接收者
     * @throws IllegalStateException 状态不对的异常
     */
    public void search(int timeoutMills, Consumer<DeviceInfo> consumer) throws IllegalStateException {
        // Checked before anything is disposed, so an uninitialized call leaves a running search
        // alone.
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        // A new search replaces any running one; its consumer stops receiving results.
        if (searchDisposable != null && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
        }
        // Cleared even when Bluetooth is off, so bind then rejects devices from the previous
        // search.
        searchCache.clear();
        if (!isBluetoothEnabled()) {
            return;
        }
        Log.i(EventType.NOR, "search device, timeout mills = " + timeoutMills);
        // Results are deduplicated by Peripheral equality, bonded addresses are filtered out, and
        // each remaining result is stored in searchCache before its DeviceInfo reaches the
        // consumer.
        searchDisposable = client.search(timeoutMills)
            .distinct()
            .filter(p -> !bondedMacs.contains(p.getId()))
            .map( peripheral->{
                searchCache.put(peripheral.getId(), peripheral);
                return peripheral.getDeviceInfo();
        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe(consumer);
    }

    public void stopSearch() throws IllegalStateException {
        if(!initialized){
            throw new IllegalStateException("unInitialized");
        }
        Log.i(EventType.NOR, "stop search");
        // Disposes the subscription and also stops the client's scan, which the retry loop for
        // bonded devices shares.
        if (searchDisposable != null && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
        }
        client.stopSearch();
    }

    public List<DeviceInfo> getBondedDeviceInfo() {
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        if (bondedMacs == null || bondedMacs.isEmpty()) {
            return Collections.emptyList();
        }
        // A bonded address without a peripheral yet (before its first search hit) is left out.
        return Stream.of(bondedMacs).map(peripherals::get).filter(Objects::nonNull).map(Peripheral::getDeviceInfo).collect(Collectors.toList());
    }

    /**
     * 根据mac地址获取device信息（设备来源， 绑定时间之类的）
     * @param key 地址
     * @return device info or null
     */
    public DeviceInfo getDeviceInfoWithMac(final String key) {
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        // Addresses that are not bonded return null even when a peripheral for them exists in the
        // map.
        if (!bondedMacs.contains(key)) {
            return null;
        }
        Peripheral peripheral = peripherals.get(key);
        return peripheral == null ? null : peripheral.getDeviceInfo();
    }

    /**
     * 保存存在搜索缓存内的p, 以便蓝牙重置后可以直接连接
     * @param key p mac
     */
    public void saveBindIfNecessary(final String key) {
        // Never replaces an existing peripheral, and does nothing when the address is missing from
        // the latest search.
        if (!peripherals.containsKey(key) && searchCache.containsKey(key) ) {
            peripherals.put(key, searchCache.get(key));
        }
    }

    /**
     * 绑定设备,可以多次调用
     * @param deviceInfo 设备信息
     * @param bindReceiver 结果异常接收者
     */
    public void bind(DeviceInfo deviceInfo, BindReceiver bindReceiver) {
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        // The device must come from the latest search; otherwise the receiver gets INVALID_DEVICE
        // and nothing connects.
        if (!searchCache.isEmpty() && searchCache.containsKey(deviceInfo.getMac())) {
            Log.i(EventType.NOR, "bind device");
            Peripheral peripheral = searchCache.get(deviceInfo.getMac());
            // The caller's DeviceInfo replaces the searched one before the peripheral is copied
            // into peripherals.
            peripheral.setDeviceInfo(deviceInfo);
            saveBindIfNecessary(deviceInfo.getMac());
            // Receivers, consumer and the binding flag are all set before connect so the bind
            // outcome can reach bindReceiver.
            peripheral.setBindReceiver(bindReceiver);
            peripheral.setConnectionStatusReceivers(innerConnectionStatusReceiver);
            peripheral.setConsumer(consumer);
            peripheral.setBinding(true);
            peripheral.connect();
        } else {
            // Reported synchronously on the caller's thread.
            bindReceiver.onReceiveBindState(BindState.INVALID_DEVICE);
        }
    }

    public void bindWithRecovery(DeviceInfo deviceInfo, BindReceiver bindReceiver) {
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        if (!searchCache.isEmpty() && searchCache.containsKey(deviceInfo.getMac())) {
            Log.i(EventType.NOR, "bind device");
            Peripheral peripheral = searchCache.get(deviceInfo.getMac());
            peripheral.setDeviceInfo(deviceInfo);
            saveBindIfNecessary(deviceInfo.getMac());
            peripheral.setBindReceiver(bindReceiver);
            peripheral.setConnectionStatusReceivers(innerConnectionStatusReceiver);
            peripheral.setConsumer(consumer);
            peripheral.setBinding(true);
            // The only step that differs from bind: the peripheral is also flagged for recovery
            // before connecting.
            peripheral.setRecovery(true);
            peripheral.connect();
        } else {
            bindReceiver.onReceiveBindState(BindState.INVALID_DEVICE);
        }
    }

    /**
     * 注册测量数据的接收者
     * @param consumer 接收者
     * @throws IllegalStateException 状态异常
     */
    public void registerDataReceiver(Consumer<AbstractMeasureData> consumer) throws IllegalStateException {
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        // Only replaces the field; peripherals that already got the earlier consumer through
        // setConsumer are not updated here, while later binds and reconnects get this one.
        this.consumer = consumer;
    }

    /**
     * 为所有的设备注册一个连接状态改变时的接收者
     * @param connectionEventReceiver 接收者
     */
    public void registerConnectionStatusReceiver(ConnectionStateReceiver connectionEventReceiver) {
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        // One shared receiver is attached to every peripheral, so registering here covers devices
        // bound before and after this call.
        innerConnectionStatusReceiver.register(connectionEventReceiver);
    }

    public void unRegisterConnectionStatusReceiver(ConnectionStateReceiver connectionEventReceiver) {
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        innerConnectionStatusReceiver.unRegister(connectionEventReceiver);
    }

    /**
     * 为p解绑
     *
     * @param mac p地址
     * @return true
     */
    public boolean unBind(final String mac) {
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        Log.i(EventType.NOR, mac, "unbind device");
        // Removed from bondedMacs first, so a search hit arriving meanwhile is skipped by the
        // bonded check in the reconnect loop.
        bondedMacs.remove(mac);
        Peripheral peripheral = peripherals.get(mac);
        if (peripheral != null) {
            // Disconnects only when a peripheral exists; the result is true either way, even for
            // an unknown address.
            peripheral.disconnect();
        }
        peripherals.remove(mac);
        return true;
    }

    public ConnectionState getDeviceConnectState(final String key) {
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        // An address with no peripheral reports CONNECTION_UNINITIALIZED instead of null.
        if (!peripherals.containsKey(key)) {
            return ConnectionState.CONNECTION_UNINITIALIZED;
        }
        return Objects.requireNonNull(peripherals.get(key)).getConnectionState();
    }

    /**
     * 更新设备配置
     * @param mac 地址
     * @param config 配置
     * @param consumer 结果接收者
     */
    public void updateConfig(String mac, AbstractConfig config, Consumer<ConfigStatus> consumer) {
        if(!initialized){
            throw new IllegalStateException("unInitialized");
        }
        Log.i(EventType.NOR, mac, "update config " + (config == null ? null : config.getCommand()));
        try {
            // Checks run in this order, each ending the call with one status: null config, then
            // unknown address, then not CONNECTED.
            if (config == null) {
                consumer.accept(ConfigStatus.UN_SUPPORT_CONFIG_ITEM);
                return;
            }
            if (!peripherals.containsKey(mac)) {
                consumer.accept(ConfigStatus.DEVICE_NOT_FOUND);
                return;
            }
            // The latch is handed to the peripheral with the config; SUCCESS depends on its count
            // reaching zero.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            if (peripherals.get(mac).getConnectionState() != ConnectionState.CONNECTED) {
                consumer.accept(ConfigStatus.DEVICE_NOT_CONNECTED);
                return;
            }
            // The config is handed over before the waiting observable starts; the three-second
            // wait is measured from its subscription.
            peripherals.get(mac).updateConfig(config, countDownLatch);
            Observable.create(emitter -> {
                // The wait blocks an io thread, never the caller; e.g. if the latch has not
                // reached zero after 3 seconds, the result is SETTING_TIMEOUT.
                if (!countDownLatch.await(3, TimeUnit.SECONDS)) {
                    emitter.onNext(ConfigStatus.SETTING_TIMEOUT);
                } else {
                    emitter.onNext(ConfigStatus.SUCCESS);
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(
                            s -> {
                                // Timeout and success results are delivered on the main thread,
                                // unlike the early statuses, which arrive on the caller's thread.
                                consumer.accept((ConfigStatus)s);
                            });

        } catch (Exception e) {
            // A null exception message is logged as the text "NPE".
            Log.e(EventType.NOR, mac, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            // Consumer.accept may itself throw, so reporting FAILED is wrapped and its own failure
            // only logged.
            try {
                consumer.accept(ConfigStatus.FAILED);
            } catch (Exception ex) {
                Log.e(EventType.NOR, mac, Optional.ofNullable(ex.getMessage()).orElse("NPE"));
            }
        }
    }

    /**
     * 蓝牙是否开启
     * @return boolean
     */
    public boolean isBluetoothEnabled() {
        return client.isBluetoothEnabled();
    }

    /**
     * 释放当前客户端使用的的资源
     */
    public void releaseResource() {
        // Every known peripheral is disconnected before the maps are cleared below.
        if (!peripherals.isEmpty()) {
            Stream.of(peripherals.values()).forEach(Peripheral::disconnect);
        }
        // The bonded devices' retry timers and searches end too; init starts them again.
        for (Disposable disposable : new Disposable[]{searchDisposable, timeoutDisposable, intervalDisposable, connectDisposable}) {
            // Ends the user search together with the reconnect loop's timeout, pause and search.
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
        }
        if (client != null) {
            client.stopSearch();
        }
        // Each service gets destroy, but the map keeps its entries; a later init replaces them
        // under the same class keys.
        if (deviceEntries != null) {
            for (Map.Entry<Class<? extends DeviceEntry>, DeviceEntry> entry : deviceEntries.entrySet()) {
                entry.getValue().destroy();
            }
        }
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that and any other failure are swallowed.
        try {
            ApplicationContext.context.unregisterReceiver(bleBroadcastReceiver);
        } catch (Exception ignore) {

        }
        // Bonded addresses are dropped too, so the next init must pass them again.
        peripherals.clear();
        searchCache.clear();
        bondedMacs.clear();
        // Cleared last so init can run its full setup again.
        initialized = false;
    }

    public void markUserDisconnect() {
        // Unlike releaseResource, bonded addresses, timers and the receiver stay; a later
        // connectBondedDevices rebuilds peripherals for the bonded addresses.
        Stream.of(peripherals.values()).forEach(Peripheral::disconnect);
        peripherals.clear();
    }

    private void setBondedMacs(final List<String> macs) {
        // A null list leaves the current set untouched; a non-null list replaces it completely.
        if (macs != null) {
            bondedMacs.clear();
            bondedMacs.addAll(macs);
        }
    }

    public Peripheral getPeripheral(final String mac) {
        // Bonded or bound peripherals win; the latest search cache is used only when the address
        // has none.
        Peripheral peripheral = peripherals.get(mac);
        if (peripheral == null) {
            return searchCache.get(mac);
        } else {
            return peripheral;
        }
    }

    public Map<String, Peripheral> getPeripheral() {
        // Returns the live shared map, so callers see later changes and their own writes affect
        // the manager.
        return peripherals;
    }

    public void addBondedMac(final String mac) {
        // Null and empty addresses are ignored; the set ignores duplicates.
        if (!TextUtils.isEmpty(mac)) {
            bondedMacs.add(mac);
        }
    }

    public void setDebug(final boolean debug) {
        // Stored as the "log" parameter in ApplicationContext.
        ApplicationContext.putParams("log", debug);
    }

    public BleBroadcastReceiver getBleBroadcastReceiver() {
        // Exposes the same receiver that queues devices which do not allow auto-connect.
        return this.bleBroadcastReceiver;
    }

    public boolean isInitialized() {
        // Becomes true only at the end of init and false again after releaseResource.
        return initialized;
    }

    public <T> T getDevice(final Class<T> deviceEntry) {
        // Unchecked cast: returns null when no service of exactly this class was loaded.
        return (T) deviceEntries.get(deviceEntry);
    }

    public Map<Class<? extends  DeviceEntry>, DeviceEntry> getDeviceEntries() {
        // Returns the live map of loaded services, keyed by their concrete class.
        return deviceEntries;
    }
}
