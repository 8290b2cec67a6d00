/*
 * Runs the band SDK under Robolectric against a simulated Bluetooth stack and checks five areas:
 * manager start-up and release, rebuilding a cached peripheral from its MAC, the scan rate limit,
 * the A5 band's GATT setup order, and debug-only logging. setUp initializes the default manager
 * and names the remote device, and tearDown turns debug off and releases the manager. The GATT
 * tests go through discover. It puts three services on a shadow gatt and routes the gatt callbacks
 * to the band. Along the way it records each read and each descriptor write as a short string, so
 * a test can assert the exact order the band issued them.
 */
package com.calrovia.android.ble.core;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.MeasureDataFactory;
import com.calrovia.android.ble.core.utils.PeripheralFactory;
import com.calrovia.android.ble.core.utils.PreferenceUtils;
import com.calrovia.android.ble.device.band.Band;
import com.calrovia.android.ble.device.band.a5.A5Command;
import com.calrovia.android.ble.device.band.a5.A5Peripheral;
import com.calrovia.android.ble.device.band.model.HeartRates;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkJoinTest {
    /**
     * The same address backs the shadow device named in setUp and every peripheral built here from
     * a MAC, which is why the rebuilt peripheral reports the name LS-Band.
     */
    private static final String MAC = "C0:FF:EE:00:00:01";
    private final BleDeviceManager manager = BleDeviceManager.getDefaultManager();
    private Application app;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager.init(app, "app", "user", Collections.emptyList(), data -> { });
        // The name set on this shadow device is the one aBandCachedAtConnectedIsRebuiltFromItsMac
        // expects back from the rebuilt peripheral.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName("LS-Band");
    }

    @After
    public void tearDown() {
        // Debug is switched off before release so a test that turned it on does not leave it on
        // for the next test.
        manager.setDebug(false);
        manager.releaseResource();
    }

    @Test
    public void initLoadsBandThroughItsServicesFileAndReleaseLetsItRunAgain() {
        Band band = manager.getDevice(Band.class);
        // After init the band is expected to be the only registered device entry.
        assertEquals(Collections.singletonList(band), new ArrayList<>(manager.getDeviceEntries().values()));
        assertTrue(MeasureDataFactory.getInstance().create(A5Command.HEART_RATE_DATA) instanceof HeartRates);

        // Release followed by init must leave the manager initialized again and hand out a new
        // Band instance rather than the old one.
        manager.releaseResource();
        manager.init(app, "app", "user", Collections.emptyList(), data -> { });
        assertTrue(manager.isInitialized());
        assertNotSame(band, manager.getDevice(Band.class));
    }

    @Test
    public void aBandCachedAtConnectedIsRebuiltFromItsMac() {
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{3, 3, 0x00, (byte) 0xA5});
        // The scan result carries this minimal record into PeripheralFactory, and the device id is
        // set before CONNECTED is reached. create(MAC) below is expected to restore the name,
        // type, protocol and id from that connected state.
        Peripheral band = PeripheralFactory.create(new ScanResult(device, record, -60, 0));
        band.getDeviceInfo().setDeviceId("0a1b2c3d4e5f");
        band.updateConnectStatus(ConnectionState.CONNECTED);

        Peripheral rebuilt = PeripheralFactory.create(MAC);
        assertTrue(rebuilt instanceof A5Peripheral);
        assertEquals("LS-Band", rebuilt.getDeviceInfo().getDeviceName());
        assertEquals("Band", rebuilt.getDeviceInfo().getDeviceType());
        assertEquals("A5", rebuilt.getDeviceInfo().getProtocolType());
        assertEquals("0a1b2c3d4e5f", rebuilt.getDeviceInfo().getDeviceId());
    }

    @Test
    public void scanDelayAllowsFiveStartsIn30Seconds() {
        // Five starts one second apart, at t = 0 to 4 s, all fit in the window and get no delay.
        for (int i = 0; i < 5; i++) {
            assertEquals(0, PreferenceUtils.scanDelay());
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        }
        // The sixth start comes at t = 5 s and must wait until the first leaves the 30 s window:
        // 30 000 − 5 000 = 25 000 ms.
        assertEquals(25_000, PreferenceUtils.scanDelay());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
        // At t = 30 s the first start has dropped out, so this call starts at once. The next call
        // finds the oldest start at t = 1 s and must wait 1 000 ms.
        assertEquals(0, PreferenceUtils.scanDelay());
        assertEquals(1_000, PreferenceUtils.scanDelay());
    }

    @Test
    public void gattAttributesReadTheDeviceInformationThenEnableOneByOneAndRetryWithinABound() {
        List<String> events = new ArrayList<>();
        A5Peripheral band = new A5Peripheral(MAC);
        BluetoothGatt gatt = discover(band, "LS-B1", events);
        // The five Device Information reads run in this order, then fcc8 is read, then each
        // notifying characteristic is enabled one write at a time. The value 1 turns on
        // notifications and 2 turns on indications.
        assertEquals(Arrays.asList("read 2a29", "read 2a24", "read 2a27", "read 2a26", "read 2a23", "read fcc8",
                "enable fcc7 1", "enable a503 1", "enable a501 2"), events);
        // The model number comes from the 2a24 value passed to discover.
        assertEquals("LS-B1", band.getDeviceInfo().getModelNumber());

        // A failed write: the characteristic is turned on again, and after a refresh all are.
        BluetoothGattDescriptor fcc7 = descriptor(gatt, "fcc7");
        events.clear();
        // The failure is passed straight to the band, so it is not recorded itself. Only the
        // writes the band issues in response appear in events.
        band.onDescriptorWrite(gatt, fcc7, BluetoothGatt.GATT_FAILURE);
        assertEquals(Arrays.asList("enable fcc7 1", "enable fcc7 1", "enable a503 1", "enable a501 2"), events);
        int writes = events.size();
        // Four more failures follow. writes keeps the count from before the last call, so the
        // final assertion shows that the last failure caused no further writes.
        for (int i = 0; i < 4; i++) {
            writes = events.size();
            band.onDescriptorWrite(gatt, fcc7, BluetoothGatt.GATT_FAILURE);
        }
        assertEquals(writes, events.size());
    }

    @Test
    public void aBandWithNoModelNumberFailsAuthorization() {
        List<String> events = new ArrayList<>();
        A5Peripheral band = new A5Peripheral(MAC);
        discover(band, "", events);
        // With an empty model number the band stops after reading 2a24 and never enables any
        // characteristic.
        assertEquals(Arrays.asList("read 2a29", "read 2a24"), events);
        assertEquals(ConnectionState.CONNECTION_AUTHORIZATION_FAILED, band.getConnectionState());
    }

    @Test
    public void localLogHandlerWritesOnlyInDebug() {
        // Only the message logged while debug is on should reach the platform log under the NOR
        // tag.
        Log.i(EventType.NOR, "quiet");
        manager.setDebug(true);
        Log.i(EventType.NOR, "heard");
        manager.setDebug(false);
        Log.i(EventType.NOR, "quiet again");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(EventType.NOR.getTag())) {
            logged.add(item.msg);
        }
        assertEquals(Collections.singletonList("heard"), logged);
    }

    /**
     * A band's services on a Robolectric gatt whose callbacks are recorded and passed to the
     * band; the discovery runs the band's onServicesDiscovered.
     */
    private BluetoothGatt discover(A5Peripheral band, String model, List<String> events) {
        // Each callback records its event first and then forwards it to the band. The band's own
        // follow-up calls therefore land in events in the order they happen.
        BluetoothGattCallback recorder = new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                band.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                // Chars 4 to 8 of a UUID built by uuid() are its 16-bit short form. For example,
                // 00002a29-0000-1000-8000-00805f9b34fb gives 2a29.
                events.add("read " + c.getUuid().toString().substring(4, 8));
                band.onCharacteristicRead(gatt, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
                // The first byte of the written configuration value is recorded: 1 for
                // notifications, 2 for indications.
                events.add("enable " + d.getCharacteristic().getUuid().toString().substring(4, 8) + " " + d.getValue()[0]);
                band.onDescriptorWrite(gatt, d, status);
            }
        };
        // Connecting with the recorder means every gatt callback below goes through it.
        BluetoothGatt gatt = device.connectGatt(app, false, recorder);
        BluetoothGattService info = service("180a");
        for (String uuid : new String[]{"2a29", "2a24", "2a27", "2a26", "2a23"}) {
            // Only 2a24, the model number, takes the value under test. The other Device
            // Information characteristics all read v1.0.0.0.
            add(info, uuid, BluetoothGattCharacteristic.PROPERTY_READ).setValue(uuid.equals("2a24") ? model : "v1.0.0.0");
        }
        BluetoothGattService ancs = service("fcc0");
        add(ancs, "fcc8", BluetoothGattCharacteristic.PROPERTY_READ).setValue(new byte[]{0, 0x64, 0x1e});
        add(ancs, "fcc7", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService protocol = service("a500");
        add(protocol, "a503", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(protocol, "a501", BluetoothGattCharacteristic.PROPERTY_INDICATE);
        // a701 is offered with notify but no write for it appears in the expected sequence.
        add(protocol, "a701", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        for (BluetoothGattService service : Arrays.asList(info, ancs, protocol)) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        // Discovery calls the recorder's onServicesDiscovered, which hands the gatt to the band
        // and starts its reads.
        gatt.discoverServices();
        return gatt;
    }

    private static BluetoothGattService service(String uuid) {
        return new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static BluetoothGattCharacteristic add(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(uuid), properties, BluetoothGattCharacteristic.PERMISSION_READ);
        // Every characteristic gets a 2902 client configuration descriptor so the band has
        // somewhere to write its enable value.
        c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    private static BluetoothGattDescriptor descriptor(BluetoothGatt gatt, String uuid) {
        // Finds the configuration descriptor of a characteristic in the fcc0 service. The test
        // uses it to fail the fcc7 write by hand.
        return gatt.getService(uuid("fcc0")).getCharacteristic(uuid(uuid)).getDescriptor(uuid("2902"));
    }

    private static UUID uuid(String uuid) {
        // Expands a 16-bit short id onto the Bluetooth base UUID.
        return UUID.fromString("0000" + uuid + "-0000-1000-8000-00805f9b34fb");
    }
}
