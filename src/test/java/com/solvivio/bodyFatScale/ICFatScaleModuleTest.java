/*
 * Drives ICFatScaleModule, taken from the app's package through JsSide, against Robolectric's
 * Bluetooth shadows and the ICDeviceManager SDK. Events reach the test as JsSide's recorded names
 * and bodies. Add and remove results arrive through callback, which logs each one as "mac code" in
 * calls. tearDown clears the SDK's static shared manager by reflection so each test starts with a
 * new one, and every test but the failure-code one calls initSDK before any other module call.
 */
package com.solvivio.bodyFatScale;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import cn.icomon.icdevicemanager.ICDeviceManager;
import cn.icomon.icdevicemanager.model.data.ICWeightData;
import cn.icomon.icdevicemanager.model.device.ICDevice;
import cn.icomon.icdevicemanager.model.other.ICConstant;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.solvivio.JsSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ICFatScaleModuleTest {
    private static final String MAC = "C8:B2:1E:00:00:01";
    private JsSide js;
    private ICFatScaleModule scale;
    private final List<String> calls = new ArrayList<>();
    /**
     * The first argument is a [mac, code] array, so ["C8:B2:1E:00:00:01", 0] logs
     * "C8:B2:1E:00:00:01 0".
     */
    private final Callback callback = args -> {
        ReadableArray arr = (ReadableArray) args[0];
        calls.add(arr.getString(0) + " " + arr.getInt(1));
    };

    @Before
    public void setUp() {
        js = new JsSide(RuntimeEnvironment.getApplication());
        scale = js.module("ICFatScale");
    }

    @After
    public void tearDown() throws Exception {
        js.close();
        // Without this reset, the next test would reuse the manager and delegate set up by this
        // one.
        Field shared = ICDeviceManager.class.getDeclaredField("shared");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Test
    public void initSdkReportsInitFinishAndBleState() {
        // The adapter is enabled before initSDK so that the reported state is PoweredOn.
        shadowOf(adapter()).setEnabled(true);
        scale.initSDK();
        // Exactly these two events are expected, in this order.
        assertEquals(Arrays.asList("onInitFinish", "onBleState"), js.names);
        assertTrue(((JavaOnlyMap) js.bodies.get(0)).getBoolean("finish"));
        assertEquals(ICConstant.ICBleState.PoweredOn.ordinal(), ((JavaOnlyMap) js.bodies.get(1)).getInt("bleState"));
    }

    @Test
    public void scanReportsEachScaleUntilStopScan() {
        scale.initSDK();
        scale.scanDevice();
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        BluetoothDevice device = adapter().getRemoteDevice(MAC);
        shadowOf(device).setName("Body Fat Scale");
        // Manufacturer data (company 0x0110): the first byte is the scale's type, 2 = FatScale.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{4, (byte) 0xFF, 0x10, 0x01, 2});
        // The result goes to every registered callback, whichever one the SDK registered.
        for (ScanCallback cb : shadowOf(scanner).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, record, -60, 0));
        }
        JavaOnlyMap found = (JavaOnlyMap) js.bodies("onScanResult").get(0);
        assertEquals("Body Fat Scale", found.getString("name"));
        assertEquals(ICConstant.ICDeviceType.FatScale.ordinal(), found.getInt("type"));
        assertEquals(MAC, found.getString("macAddr"));

        scale.stopScan();
        // stopScan must leave no scan callback registered.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void addThenRemoveCallsBackOnceWithSuccess() {
        scale.initSDK();
        scale.addDevice(MAC, callback);
        scale.removeDevice(MAC, callback);
        // Both operations report code 0.
        assertEquals(Arrays.asList(MAC + " 0", MAC + " 0"), calls);
    }

    @Test
    public void addAndRemoveFailureCodes() {
        scale.addDevice(MAC, callback);
        scale.removeDevice(MAC, callback);
        scale.initSDK();
        scale.addDevice("", callback);
        scale.removeDevice("", callback);
        scale.removeDevice(MAC, callback);
        scale.addDevice(MAC, callback);
        scale.addDevice(MAC, callback);
        // Before initSDK, add and remove give 1; an empty mac gives 3 and logs " 3"; removing a
        // scale never added gives 2; the first add gives 0, and adding the same scale again gives
        // 2.
        assertEquals(Arrays.asList(MAC + " 1", MAC + " 1", " 3", " 3", MAC + " 2", MAC + " 0", MAC + " 2"), calls);
    }

    @Test
    public void isBleEnableResolvesTheAdapterState() {
        scale.initSDK();
        Promise off = mock(Promise.class);
        // Before setEnabled the adapter reports off, so this promise gets false.
        scale.isBLEEnable(off);
        shadowOf(adapter()).setEnabled(true);
        Promise on = mock(Promise.class);
        scale.isBLEEnable(on);
        ArgumentCaptor<ReadableArray> arr = ArgumentCaptor.forClass(ReadableArray.class);
        verify(off).resolve(arr.capture());
        assertFalse(arr.getValue().getBoolean(0));
        verify(on).resolve(arr.capture());
        // The resolved array holds only the adapter state.
        assertEquals(1, arr.getValue().size());
        assertTrue(arr.getValue().getBoolean(0));
    }

    @Test
    public void scaleReadingAndConnectionChangeReachJs() {
        scale.initSDK();
        scale.addDevice(MAC, callback);
        ICDevice device = new ICDevice();
        device.setMacAddr(MAC);
        ICWeightData data = new ICWeightData();
        data.isStabilized = true;
        data.weight_kg = 70.5;
        data.bmr = 1650;
        // The delegate the module installed in initSDK is called directly, as the SDK would call
        // it for a real scale.
        ICDeviceManager.shared().getDelegate().onDeviceConnectionChanged(device, ICConstant.ICDeviceConnectState.Connected);
        ICDeviceManager.shared().getDelegate().onReceiveWeightData(device, data);

        JavaOnlyMap connection = (JavaOnlyMap) js.bodies("onDeviceConnectionChanged").get(0);
        assertEquals(MAC, connection.getString("macAddr"));
        assertEquals(ICConstant.ICDeviceConnectState.Connected.ordinal(), connection.getInt("state"));
        JavaOnlyMap weight = (JavaOnlyMap) js.bodies("onReceiveWeightData").get(0);
        assertEquals(MAC, weight.getString("macAddr"));
        assertTrue(weight.getBoolean("isStabilized"));
        // The data map carries 13 entries although the test set only a few fields.
        assertEquals(13, weight.getMap("data").toHashMap().size());
        // A delta of 0 demands the exact value.
        assertEquals(70.5, weight.getMap("data").getDouble("weight_kg"), 0);
        assertEquals(1650, weight.getMap("data").getInt("bmr"));
    }
}
