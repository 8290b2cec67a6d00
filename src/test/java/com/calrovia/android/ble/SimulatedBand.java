package com.calrovia.android.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.calrovia.android.ble.core.BluetoothClient;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.serializer.CharacteristicRegister;
import com.calrovia.android.ble.core.serializer.HoldingMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureDataFactory;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.PeripheralFactory;
import com.calrovia.android.ble.device.band.ancs.ANCS;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a band (service A500, see /work/shared/band-protocol.md) for Robolectric tests.
 * <pre>
 * &#64;Before: SimulatedBand.resetSdk();   // SDK statics, and a TestScheduler for all Rx timers
 * &#64;After: RxJavaPlugins.reset();      // so later test classes get real schedulers again
 * SimulatedBand band = new SimulatedBand("C1:00:00:00:00:01", "Band-1");
 * manager.init(app, "app", "user", null, data::add); manager.search(10000, found::add);
 * SimulatedBand.settle(); band.advertise();              // the search reports the band
 * manager.bind(found.get(0), receiver); SimulatedBand.settle();  // band accepts the connection
 * band.login(); band.askNumber("123456"); ...inputRandomNumber...; band.bindResult(0);
 * band.deviceInfo();                                     // CONNECTED
 * band.send(0x10, "AA 01 53 ...");                        // a data packet on A503
 * band.writes("A502")                                    // what the app wrote, as "80 01 ..."
 * </pre>
 * Everything runs on the test thread: settle() runs the main looper and due Rx work, advance(ms)
 * moves the Rx clock. A push on a characteristic whose notification the app has not turned on
 * fails, as on a real band. {@link #bindAndConnect} and {@link #reconnect} play whole scripts.
 */
public class SimulatedBand {

    /**
     * Shared by every band; resetSdk replaces it, so a test must not keep an old one.
     */
    public static TestScheduler scheduler;

    public final String mac;
    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    public BluetoothGattCallback app;
    /** Everything the app wrote, as "A502 80 01 ..." (characteristic, then bytes). */
    public final List<String> writes = new ArrayList<>();
    /** Run once, right after the app's next write completes (a band that answers at once). */
    public Runnable onWrite;
    private final Set<UUID> notifying = new HashSet<>();
    private final List<BluetoothGattService> services = new ArrayList<>();

    public SimulatedBand(String mac, String name) {
        this.mac = mac;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // The numbers are Android property flags: 32 indicate, 16 notify, 8 write, 4 write without
        // response, 2 read.
        service("A500", "A501:" + BluetoothGattCharacteristic.PROPERTY_INDICATE, "A502:8", "A503:16");
        service("A700", "A701:16", "A702:8", "A703:4");
        service("FCC0", "FCC6:8", "FCC7:16", "FCC8:2");
        service("180D", "2A37:16");
        service("180A", "2A29:2", "2A24:2", "2A27:2", "2A26:2", "2A23:2");
        value("2A29", "4D 61 6B 65 72");              // "Maker"
        value("2A24", "4C 53 34 36 30");              // model "LS460"
        value("2A27", "48 31");
        value("2A26", "56 31 2E 30");
        value("2A23", "11 22 33 44 55 66 77 88");     // device id 112233445566
        value("FCC8", "00 00 00 00 00 00 01 0F 0A");  // charging, 3.85 V
        // Each connectGatt gets the band's services, and the band accepts it once the main looper runs.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            app = shadowOf(newGatt).getGattCallback();
            // The Recorder sits between the connection and the app's callback, so every write is
            // recorded before the app sees it.
            shadowOf(newGatt).setGattCallback(new Recorder());
            for (BluetoothGattService s : services) {
                shadowOf(newGatt).addDiscoverableService(s);
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                    // Notifications can be allowed here, but only the app's descriptor write turns
                    // them on.
                    shadowOf(newGatt).allowCharacteristicNotification(c);
                }
            }
            // A new link starts with no notifications on, so the app must turn them on again after
            // each reconnect.
            notifying.clear();
            new Handler(Looper.getMainLooper()).post(() -> {
                // If the app closes the connection before the looper runs, the band never accepts
                // it.
                if (!shadowOf(newGatt).isClosed()) shadowOf(newGatt).notifyConnection(mac);
            });
        });
    }

    public static UUID uuid(String shortUuid) {
        // Uses the Bluetooth base UUID, e.g. "A500" gives 0000a500-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + shortUuid.toLowerCase() + "-0000-1000-8000-00805f9b34fb");
    }

    private void service(String uuid, String... characteristics) {
        BluetoothGattService s = new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : characteristics) {
            // Each entry reads "short uuid:properties", e.g. "A502:8".
            String[] parts = c.split(":");
            int properties = Integer.parseInt(parts[1]);
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid(parts[0]), properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Notify and indicate characteristics get the 2902 descriptor, which the app writes to
            // turn them on.
            if (properties >= 16) {
                ch.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            s.addCharacteristic(ch);
        }
        services.add(s);
    }

    private BluetoothGattCharacteristic characteristic(String shortUuid) {
        for (BluetoothGattService s : services) {
            if (s.getCharacteristic(uuid(shortUuid)) != null) return s.getCharacteristic(uuid(shortUuid));
        }
        // An unknown short UUID is a setup error in the test, so it fails at once.
        throw new IllegalArgumentException(shortUuid);
    }

    /** Sets what a read of the characteristic answers. */
    public void value(String shortUuid, String hex) {
        characteristic(shortUuid).setValue(bytes(hex));
    }

    /** Delivers one advertisement (service A500, the name, rssi -60) to every running scan. */
    public void advertise() {
        byte[] name = device.getName().getBytes();
        // Nine fixed bytes plus the name: for "Band-1", 15 bytes with record[7] = 7.
        byte[] record = new byte[9 + name.length];
        System.arraycopy(bytes("02 01 06 03 03 00 A5"), 0, record, 0, 7);
        record[7] = (byte) (name.length + 1);
        // 0x09 is the complete local name type in the advertising data.
        record[8] = 0x09;
        System.arraycopy(name, 0, record, 9, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0);
        Collection<ScanCallback> callbacks = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
        // Iterates over a copy, since a callback may stop its scan while the loop runs.
        for (ScanCallback callback : new ArrayList<>(callbacks)) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        settle();
    }

    /** Notifies the frames, given in hex, on the characteristic, then settles. */
    public void push(String shortUuid, String... hexFrames) {
        UUID uuid = uuid(shortUuid);
        // Pushing on a characteristic whose notifications are off fails, so tests notice when the
        // app never turned them on.
        if (gatt == null || !notifying.contains(uuid)) {
            throw new IllegalStateException("the app has not turned on notifications of " + shortUuid);
        }
        BluetoothGattCharacteristic ch = characteristic(shortUuid);
        for (String frame : hexFrames) {
            // The same characteristic object carries each frame in turn; the app reads the value
            // during the call.
            ch.setValue(bytes(frame));
            app.onCharacteristicChanged(gatt, ch);
        }
        settle();
    }

    /** Sends one TL packet ("AA 01 cmd ...") on A503 under serial 0x80xx, split into frames. */
    public void send(int serial, String tlHex) {
        byte[] tl = bytes(tlHex);
        // A TL longer than 16 bytes gets a CRC32 of itself appended before framing.
        if (tl.length > 16) {
            tl = concat(tl, DataUtils.get_crc32_string(tl));
        }
        List<String> frames = new ArrayList<>();
        // The first frame has a 4-byte header (0x80, serial, total TL length, 1) and up to 16 TL
        // bytes; later frames have a 1-byte index and up to 19.
        int first = Math.min(16, tl.length);
        frames.add(hex(concat(new byte[]{(byte) 0x80, (byte) serial, (byte) tl.length, 1}, Arrays.copyOf(tl, first))));
        // For a 40-byte TL: frame 1 has bytes 0–15, frame 2 has 16–34, frame 3 has 35–39.
        for (int pos = first, n = 2; pos < tl.length; pos += 19, n++) {
            frames.add(hex(concat(new byte[]{(byte) n}, Arrays.copyOfRange(tl, pos, Math.min(tl.length, pos + 19)))));
        }
        push("A503", frames.toArray(new String[0]));
    }

    public void login() {
        push("A501", "80 01 04 01 AA 01 62 00");
    }

    public void askNumber(String number) {
        send(0x02, "AA 01 7B " + hex(number.getBytes()));
    }

    /** 0 paired, 1 cancelled on the band, 2 unbound on the band. */
    public void bindResult(int result) {
        // The result is appended as one hex digit, so only 0 to 9 give a single byte.
        send(0x03, "AA 01 E3 0" + result);
    }

    /** The band's device information; the app then reports CONNECTED. */
    public void deviceInfo() {
        send(0x05, "AA 01 50 00");
    }

    /** Pairing with "123456" after the app has connected for a bind; enterNumber types it in. */
    public void bindAndConnect(Runnable enterNumber) {
        login();
        askNumber("123456");
        enterNumber.run();
        // Lets the app's answer to the number go out before the band reports the result.
        settle();
        bindResult(0);
        deviceInfo();
    }

    /** A bonded band's connection: login and device information, no pairing. */
    public void reconnect() {
        login();
        deviceInfo();
    }

    /** The band drops the link. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(mac);
        settle();
    }

    /** The app's writes to one characteristic, in order. */
    public List<String> writes(String shortUuid) {
        List<String> result = new ArrayList<>();
        for (String w : writes) {
            // Drops the 4-character UUID and the space.
            if (w.startsWith(shortUuid.toUpperCase() + " ")) result.add(w.substring(5));
        }
        return result;
    }

    public boolean notifying(String shortUuid) {
        return notifying.contains(uuid(shortUuid));
    }

    private class Recorder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Recorded before the app is told, so anything the app does in reply sees this write
            // already listed.
            writes.add(c.getUuid().toString().substring(4, 8).toUpperCase() + " " + hex(c.getValue()));
            app.onCharacteristicWrite(g, c, status);
            Runnable answer = onWrite;
            // Cleared before running, so a write made by the answer does not run it again.
            onWrite = null;
            if (answer != null) answer.run();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // A first byte of 0 turns notifications off; anything else turns them on.
            if (d.getValue()[0] == 0) {
                notifying.remove(d.getCharacteristic().getUuid());
            } else {
                notifying.add(d.getCharacteristic().getUuid());
            }
            app.onDescriptorWrite(g, d, status);
        }
    }

    /** Runs the main looper and every due Rx action until both are quiet. */
    public static void settle() {
        // Rx work can post to the main looper and the other way round, so several rounds are run;
        // work needing more than 20 stays pending.
        for (int i = 0; i < 20; i++) {
            scheduler.triggerActions();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Moves the Rx clock on (timers, timeouts), then settles. */
    public static void advance(long millis) {
        scheduler.advanceTimeBy(millis, TimeUnit.MILLISECONDS);
        settle();
    }

    /**
     * Gives the SDK a fresh start: its singletons and static registries, the bonded-peripheral
     * map and parameters, and a new TestScheduler for computation, io and new-thread work.
     */
    public static void resetSdk() {
        try {
            setStatic(BluetoothClient.class, "bluetoothClient", null);
            setStatic(MeasureDataFactory.class, "measureDataFactory", null);
            setStatic(HoldingMeasureData.class, "holdingMeasureData", null);
            setStatic(ANCS.class, "instance", null);
            ((Set<?>) getStatic(CharacteristicRegister.class, "ignoreList")).clear();
            ((Map<?, ?>) getStatic(ApplicationContext.class, "params")).clear();
            ((Map<?, ?>) getStatic(BleDeviceManager.class, "peripherals")).clear();
            PeripheralFactory.peripheralTypes.clear();
            Constructor<BleDeviceManager> constructor = BleDeviceManager.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            // A new default manager through its private constructor, so getDefaultManager then
            // returns an instance with no state.
            setStatic(BleDeviceManager.class, "defaultManager", constructor.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Reset first, so handlers left by an earlier test do not stay in place.
        RxJavaPlugins.reset();
        scheduler = new TestScheduler();
        // Computation, io, new-thread and single work share one clock that only advance moves;
        // main-looper work still runs through settle.
        RxJavaPlugins.setComputationSchedulerHandler(s -> scheduler);
        RxJavaPlugins.setIoSchedulerHandler(s -> scheduler);
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> scheduler);
        RxJavaPlugins.setSingleSchedulerHandler(s -> scheduler);
    }

    private static Object getStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static byte[] bytes(String hex) {
        String h = hex.replace(" ", "");
        // Spaces are ignored, and an odd last digit is dropped.
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Upper case, single spaces, no trailing space: the format the expected strings in the
            // tests use.
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
