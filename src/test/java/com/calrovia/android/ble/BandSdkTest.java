/*
 * Robolectric tests that drive the SDK's BleDeviceManager and Band against a SimulatedBand, all on
 * the test thread. setUp resets the SDK's statics and sends Rx work to a TestScheduler. Each step
 * then advances through settle, advance, advertise, push or send calls. The helpers search and
 * bindAndConnect bring the band to a searched or a bonded-and-connected state. found, data and
 * events collect what the SDK reports through its callbacks, and band.writes records what the app
 * wrote to each characteristic. tearDown releases the manager and restores real Rx schedulers so
 * that later test classes are unaffected.
 */
package com.calrovia.android.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.calrovia.android.ble.core.application.BindReceiver;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConfigStatus;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;
import com.calrovia.android.ble.device.band.Band;
import com.calrovia.android.ble.device.band.model.BatteryInfo;
import com.calrovia.android.ble.device.band.model.BloodOxygen;
import com.calrovia.android.ble.device.band.model.DailyMeasureData;
import com.calrovia.android.ble.device.band.model.HeartRates;
import com.calrovia.android.ble.device.band.model.SleepAnalysisResult;
import com.calrovia.android.ble.device.band.model.SleepBloodOxygen;
import com.calrovia.android.ble.device.band.model.Step;
import com.calrovia.android.ble.device.band.model.config.FileDialPlate;
import com.calrovia.android.ble.device.band.model.config.HeartRateAlert;
import com.calrovia.android.ble.device.band.model.config.HeartRateSmartSwitch;
import com.calrovia.android.ble.device.band.model.config.NewEventReminder;
import com.calrovia.android.ble.device.band.model.config.RealTimeHeartRateSwitch;
import com.calrovia.android.ble.device.band.model.config.SwitchBasedTLVConfig;
import com.calrovia.android.ble.device.band.model.config.SynchronizeData;
import com.calrovia.android.ble.device.band.model.config.TLVConfig;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import static com.calrovia.android.ble.SimulatedBand.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BandSdkTest {
    /**
     * Same MAC as the band built in setUp, so bonded lists, getPeripheral lookups and the
     * simulated GATT all refer to one device.
     */
    private static final String MAC = "C1:00:00:00:00:01";

    private Application app;
    private BleDeviceManager manager;
    private SimulatedBand band;
    /**
     * Devices reported by the running search, in report order; found.get(0) is the first band that
     * advertised.
     */
    private final List<DeviceInfo> found = new ArrayList<>();
    /**
     * Measurement records handed to init's data callback, in the order the SDK decoded them.
     */
    private final List<AbstractMeasureData> data = new ArrayList<>();
    /**
     * Mixes BindState values with the strings "number?" and "id?", so one list shows the order of
     * every bind callback.
     */
    private final List<Object> events = new ArrayList<>();
    private final BindReceiver receiver = new BindReceiver() {
        @Override
        public void onReceiveBindState(BindState state) {
            events.add(state);
        }

        @Override
        public void onReceiveRandomNumberRequest() {
            events.add("number?");
        }

        @Override
        public void onReceiveDeviceIdRequest() {
            events.add("id?");
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // resetSdk replaces the default manager through reflection, so it must run before
        // getDefaultManager; otherwise the manager from the previous test would be reused.
        SimulatedBand.resetSdk();
        manager = BleDeviceManager.getDefaultManager();
        band = new SimulatedBand(MAC, "Band-1");
    }

    @After
    public void tearDown() {
        // Closes connections and ends scans; the later tests assert both effects. Without it,
        // state would carry into the next test.
        manager.releaseResource();
        // resetSdk put a TestScheduler into RxJavaPlugins; resetting here gives later test classes
        // real schedulers again.
        RxJavaPlugins.reset();
    }

    private Band sdkBand() {
        return manager.getDevice(Band.class);
    }

    /**
     * Passing null means no bonded devices, so every advertising band is reported.
     */
    private void search(List<String> bonded) {
        manager.init(app, "app", "user", bonded, data::add);
        manager.search(10000, found::add);
        // advertise only reaches scan callbacks that are already registered. settle first lets the
        // search actually start, so that the following advertisement is reported.
        settle();
        band.advertise();
    }

    /**
     * Leaves the band bonded and CONNECTED. The writes and events lists are then emptied, so each
     * test sees only the traffic it causes itself.
     */
    private void bindAndConnect() {
        search(null);
        manager.bind(found.get(0), receiver);
        settle();
        // The number typed in matches the one the band asks for, so pairing succeeds and
        // bindResult(0) follows.
        band.bindAndConnect(() -> sdkBand().inputRandomNumber(MAC, "123456"));
        band.writes.clear();
        events.clear();
    }

    private ConfigStatus update(String mac, AbstractConfig config) {
        List<ConfigStatus> result = new ArrayList<>();
        manager.updateConfig(mac, config, result::add);
        settle();
        // get(0) throws if the status callback has not fired, so this assumes the SDK answers
        // within one settle.
        return result.get(0);
    }

    @Test
    public void searchReportsANearbyBandOnceAndSkipsBondedOnes() {
        SimulatedBand bonded = new SimulatedBand("C1:00:00:00:00:02", "Band-2");
        search(Collections.singletonList(bonded.mac));
        band.advertise();
        bonded.advertise();
        // The band advertised twice (once in search, once here) and the bonded band once. Only one
        // report shows that repeats are suppressed and that bonded MACs are skipped.
        assertEquals(1, found.size());
        DeviceInfo info = found.get(0);
        // The rssi of -60 is the value SimulatedBand.advertise always uses.
        assertEquals(Arrays.asList("Band-1", MAC, -60, "Band", "A5"),
                Arrays.asList(info.getDeviceName(), info.getMac(), info.getRSSI(), info.getDeviceType(), info.getProtocolType()));
        // After stopSearch a further advertisement must not add a report, so the count stays at 1.
        manager.stopSearch();
        band.advertise();
        assertEquals(1, found.size());
    }

    @Test
    public void bindReadsTheBandPairsWithTheRandomNumberAndConnects() {
        search(null);
        manager.bind(found.get(0), receiver);
        settle();
        // The device id and model are already known before login, so bind reads the band's
        // device-information characteristics right after connecting.
        DeviceInfo info = manager.getPeripheral(MAC).getDeviceInfo();
        assertEquals("112233445566", info.getDeviceId());
        assertEquals("LS460", info.getModelNumber());
        band.login();
        // The band's login frame on A501 gets exactly one answer written to A502.
        assertEquals(Collections.singletonList("80 01 07 01 AA 01 03 54 FD B8 4D"), band.writes("A502"));
        band.askNumber("123456");
        sdkBand().inputRandomNumber(MAC, "654321");
        // A wrong number is rejected with RANDOM_NUMBER_MISS_MATCH, and the SDK asks for the
        // number again, hence two "number?" entries around the mismatch.
        assertEquals(Arrays.asList("number?", BindState.RANDOM_NUMBER_MISS_MATCH, "number?"), events);
        sdkBand().inputRandomNumber(MAC, "123456");
        // Index 1 is the write that follows the login answer: the frame carrying the correctly
        // typed number.
        assertEquals("80 00 0E 01 AA 01 7B 00 31 32 33 34 35 36 E0 8B 71 5F", band.writes("A502").get(1));
        band.bindResult(0);
        // Index 3 follows the three events asserted above.
        assertEquals(BindState.BIND_SUCCESS, events.get(3));
        List<String> written = band.writes("A502");
        // Only the prefix of this write is fixed by the test; the bytes after it are not asserted.
        assertTrue(written.get(2).startsWith("80 03 16 01 AA 01 E3 00"));
        assertEquals("80 03 0C 01 AA 01 A9 00 00 00 00 00 A3 E9 B0 D6", written.get(written.size() - 1));
        // CONNECTED is reported only after the band's device-information packet, not on pairing
        // alone.
        band.deviceInfo();
        assertEquals(ConnectionState.CONNECTED, manager.getDeviceConnectState(MAC));
        assertEquals("Band", manager.getBondedDeviceInfo().get(0).getDeviceType());
    }

    @Test
    public void bindWithRecoveryLogsInInCheckModeFirst() {
        search(null);
        manager.bindWithRecovery(found.get(0), receiver);
        settle();
        band.login();
        assertEquals("80 01 10 01 AA 01 63 68 65 63 6B 20 6D 6F 64 65 B9 0D AF FB", band.writes("A502").get(0));
        assertEquals(ConnectionState.CONNECT_GATT, manager.getDeviceConnectState(MAC));
        band.bindAndConnect(() -> sdkBand().inputRandomNumber(MAC, "123456"));
        assertEquals("80 01 07 01 AA 01 03 54 FD B8 4D", band.writes("A502").get(1));
        assertEquals(Arrays.asList("number?", BindState.BIND_SUCCESS), events);
        assertEquals(ConnectionState.CONNECTED, manager.getDeviceConnectState(MAC));
    }

    @Test
    public void aBondedBandReconnectsAfterARestartWithoutPairing() {
        bindAndConnect();
        manager.releaseResource();
        SimulatedBand.resetSdk();
        manager = BleDeviceManager.getDefaultManager();
        band = new SimulatedBand(MAC, "Band-1");
        List<Object> states = new ArrayList<>();
        manager.init(app, "app", "user", Collections.singletonList(MAC), data::add);
        // The listener records "off main" for any state reported on another thread, so the later
        // list assertion also proves that callbacks arrive on the main looper.
        manager.registerConnectionStatusReceiver((mac, state) -> states.add(Looper.myLooper() == Looper.getMainLooper() ? state : "off main"));
        // The peripheral and its device type are available from init alone, before the band
        // advertises.
        assertEquals("Band", manager.getPeripheral(MAC).getDeviceInfo().getDeviceType());
        settle();
        band.advertise();
        band.reconnect();
        // A bonded reconnect goes straight from CONNECT_GATT to CONNECTED, and no bind events
        // fire.
        assertEquals(Arrays.asList(ConnectionState.CONNECT_GATT, ConnectionState.CONNECTED), states);
        assertTrue(events.isEmpty());
        // After the band drops the link, the SDK reconnects by itself. No new search or connect
        // call is made before reconnect succeeds.
        band.disconnect();
        settle();
        band.reconnect();
        assertEquals(ConnectionState.CONNECTED, manager.getDeviceConnectState(MAC));
    }

    @Test
    public void measurementDataIsDecodedPassedOnAndAcknowledged() {
        bindAndConnect();
        // send builds the 0x80 first frame (serial, length, then 1) and splits anything longer
        // into numbered continuation frames.
        band.send(0x10, "AA 01 53 5F 5E 10 00 03 00 00 00 00 48 49 4A");
        band.send(0x11, "AA 01 8E 00 00 00 01 5F 5E 10 00 0C 00 61 3C");
        // A multi-frame packet pushed frame by frame: a first frame, then frames numbered 02, 03
        // and 04.
        band.push("A503", "80 13 3A 01 AA 01 82 5F 5E 10 00 5F 5E 8C 20 00 00 00 0A 00",
                "02 00 00 02 00 00 00 01 00 00 00 B4 00 00 00 78 01 00 00 07",
                "03 00 00 01 5F 5E 10 00 5F 5E 2C 20 02 00 00 1C 20 50 01 5A", "04 FE EC 88 F4");
        band.send(0x14, "AA 01 83 00 00 00 00 00 01 5F 5E 10 00 62 48");
        band.send(0x15, "AA 01 51 00 03 E8 5F 5E 10 00 00 00 00 00 00 64 00 1E 00 32 00 96");
        band.send(0x16, "AA 01 86 5F 5E 10 00 05 00 00 00 00 00 02 00 00 00 0A 00 00 00 14");
        // Six packets, each decoded into one record, kept in arrival order so they can be cast by
        // index below.
        assertEquals(6, data.size());
        HeartRates rates = (HeartRates) data.get(0);
        assertEquals(Arrays.asList(72, 73, 74), rates.getHeartRates());
        assertEquals(1600000000, rates.getUtc());
        assertEquals(97, ((SleepBloodOxygen) data.get(1)).getBloodOxygenStatuses().get(0).getBloodOxygenValue());
        SleepAnalysisResult sleep = (SleepAnalysisResult) data.get(2);
        assertEquals(Arrays.asList(180, 120, 7200, 80, 1, 90), Arrays.asList(sleep.getLightDuration(), sleep.getDeepDuration(),
                sleep.getSleepStatuses().get(0).getDuration(), sleep.getBreathScore(), sleep.getBreathLevel(), sleep.getSleepScore()));
        BloodOxygen.BloodOxygenStatus oxygen = ((BloodOxygen) data.get(3)).getBloodOxygenStatuses().get(0);
        assertEquals(Arrays.asList(1600000000, 98, 72), Arrays.asList(oxygen.getUtc(), oxygen.getBloodOxygenValue(), oxygen.getHeartRate()));
        DailyMeasureData daily = (DailyMeasureData) data.get(4);
        assertEquals(1000, daily.getStep());
        assertEquals(3.1f, daily.getVoltage(), 0.001f);
        assertEquals(Arrays.asList(10, 20), ((Step) data.get(5)).getSteps());
        // Six packets give six A502 writes; one acknowledgment is checked byte for byte.
        assertTrue(band.writes("A502").contains("80 10 08 01 AA 01 53 01 C5 85 AD 57"));
        assertEquals(6, band.writes("A502").size());
    }

    @Test
    public void syncDataRequestsAllRecordsAndAcknowledgesTheEnd() {
        bindAndConnect();
        SynchronizeData sync = new SynchronizeData();
        sync.setType(SynchronizeData.Type.ALL_DATA);
        sdkBand().syncData(MAC, sync);
        assertEquals(Collections.singletonList("80 00 0C 01 AA 01 F0 FE 00 00 00 00 7F 6C 07 D5"), band.writes("A502"));
        band.send(0x10, "AA 01 53 5F 5E 10 00 03 00 00 00 00 48 49 4A");
        band.push("A503", "80 14 04 01 AA 01 8B FE");
        // The heart-rate packet is still passed on while syncing.
        assertEquals(1, data.size());
        // Index 2 because the sync request and the data packet's acknowledgment were written
        // first.
        assertEquals("80 14 08 01 AA 01 8B 01 8C 64 E2 40", band.writes("A502").get(2));
    }

    @Test
    public void updateConfigWritesTheSettingAndReportsSuccess() {
        bindAndConnect();
        HeartRateSmartSwitch smart = new HeartRateSmartSwitch();
        smart.setMode(HeartRateSmartSwitch.Mode.SMART);
        assertEquals(ConfigStatus.SUCCESS, update(MAC, smart));
        SwitchBasedTLVConfig oxygen = new SwitchBasedTLVConfig();
        oxygen.setType(TLVConfig.Type.BLOOD_OXYGEN_SWITCH);
        oxygen.setEnable(true);
        assertEquals(ConfigStatus.SUCCESS, update(MAC, oxygen));
        NewEventReminder reminder = new NewEventReminder();
        reminder.setContent("Run");
        assertEquals(ConfigStatus.SUCCESS, update(MAC, reminder));
        // Only the first two config writes are compared exactly.
        assertEquals(Arrays.asList("80 00 08 01 AA 01 76 02 B4 7F 2C 0A", "80 00 0B 01 AA 01 FB 01 20 01 01 F9 8E 1E 9B"),
                band.writes("A502").subList(0, 2));
        RealTimeHeartRateSwitch realTime = new RealTimeHeartRateSwitch();
        realTime.setEnable(true);
        assertEquals(ConfigStatus.SUCCESS, update(MAC, realTime));
        // push throws unless the app has enabled notifications on 2A37, so this also shows that
        // enabling real-time heart rate turned them on. The frame arrives as a HeartRates record
        // of type 6.
        band.push("2A37", "00 50");
        assertEquals(6, ((HeartRates) data.get(0)).getType());
        HeartRateAlert alert = new HeartRateAlert();
        alert.setType(1);
        // Sending the same alert twice must produce two identical frames, so nothing in the frame
        // changes between sends.
        update(MAC, alert);
        update(MAC, alert);
        List<String> written = band.writes("A502");
        assertEquals(written.get(written.size() - 2), written.get(written.size() - 1));
        assertTrue(written.get(written.size() - 1).contains(" 00 00 00 02 B4 28 01 "));
    }

    @Test
    public void readBatteryInfoReadsTheBandOrGivesTheCachedOne() {
        bindAndConnect();
        List<BatteryInfo> batteries = new ArrayList<>();
        sdkBand().readBatteryInfo(MAC, batteries::add);
        SimulatedBand.advance(1000);
        assertEquals(Arrays.asList(1, 3.85f, 50), Arrays.asList(batteries.get(0).getState(), batteries.get(0).getVoltage(), batteries.get(0).getBatteryPercent()));
        // The band's stored value changes and the link drops, yet the second read still reports
        // 3.85 V. With no connection the SDK answers from its cached reading.
        band.value("FCC8", "00 00 00 00 00 00 00 0E 74");
        band.disconnect();
        sdkBand().readBatteryInfo(MAC, batteries::add);
        assertEquals(3.85f, batteries.get(1).getVoltage(), 0.001f);
    }

    private FileDialPlate dialPlate(byte[] content) throws Exception {
        // Writes the bytes to a file in the cache directory and returns a FileDialPlate that
        // points at that file's path.
        File file = new File(app.getCacheDir(), "dial.lsf");
        Files.write(file.toPath(), content);
        FileDialPlate dial = new FileDialPlate();
        dial.setUniqueId("u");
        dial.setDialPlateName("d");
        dial.setBackgroundImageName("b");
        dial.setFilePath(file.getPath());
        return dial;
    }

    @Test
    public void setDialPlateSendsTheFileThroughTheDfuService() throws Exception {
        bindAndConnect();
        byte[] content = new byte[200];
        new Random(1).nextBytes(content);
        FileDialPlate dial = dialPlate(content);
        List<ConfigStatus> results = new ArrayList<>();
        sdkBand().setDialPlate(MAC, dial, results::add);
        // The first 50 characters cover the first 17 bytes of the dial-plate command.
        assertEquals("80 00 11 01 AA 01 F9 00 01 75 00 01 64 01 62 00 00", band.writes("A502").get(0).substring(0, 50));
        band.send(0x20, "AA 01 F9 00");
        // After the band accepts the command, a second of Rx time lets the transfer start on the
        // A700 service.
        SimulatedBand.advance(1000);
        List<String> header = band.writes("A702");
        // Seven header writes on A702; the first carries the first 17 bytes of the file after its
        // three leading bytes.
        assertEquals(7, header.size());
        assertTrue(header.get(0).startsWith("02 01 78 " + SimulatedBand.hex(Arrays.copyOf(content, 17))));
        // The band answers on A701 only once the app has turned its notification on.
        band.push("A701", "10 01 10 02 00 14 0A 00 00 00 00 00 00 00 00 00 00 00 C8");
        // The 200 file bytes go out as ten A703 writes.
        assertEquals(10, band.writes("A703").size());
        // The eighth A702 write carries the CRC32 of the whole file, from
        // DataUtils.get_crc32_string.
        assertEquals("03 01 0C 00 00 00 C8 " + SimulatedBand.hex(DataUtils.get_crc32_string(content)) + " 00 00 00 00", band.writes("A702").get(7));
        band.push("A701", "10 02 06 03 00 00 00 00 C8");
        band.push("A701", "10 03 02 04 00");
        band.push("A701", "10 04 02 05 00");
        band.push("A701", "10 05 01 07"); // an unknown step is ignored
        band.push("A701", "10 06 02 06 00");
        // Four step frames follow, but one of them is unknown, so only three answers appear, as
        // A702 writes at indexes 8 to 10.
        assertEquals(Arrays.asList("04 01 00", "05 01 00", "06 01 00"), band.writes("A702").subList(8, 11));
        // The transfer ends with a final frame on A502.
        assertTrue(band.writes.get(band.writes.size() - 1).startsWith("A502 80 00 08 01 AA 01 FA 01"));
        sdkBand().setDialPlate(MAC, dial, results::add);
        band.send(0x21, "AA 01 F9 00");
        SimulatedBand.advance(1000);
        // On the second transfer the band reports a failed step, which ends as FILE_ERROR after
        // the first SUCCESS.
        band.push("A701", "10 07 02 02 01");
        assertEquals(Arrays.asList(ConfigStatus.SUCCESS, ConfigStatus.FILE_ERROR), results);
    }

    @Test
    public void aBandThatAnswersTheDialPlateCommandAtOnceGetsTheHeaderOfTheFile() throws Exception {
        bindAndConnect();
        byte[] content = new byte[200];
        new Random(2).nextBytes(content);
        band.onWrite = () -> {
            band.send(0x20, "AA 01 F9 00");
            SimulatedBand.advance(1000);
        };
        sdkBand().setDialPlate(MAC, dialPlate(content), status -> { });
        assertTrue(band.writes("A702").get(0).startsWith("02 01 78 " + SimulatedBand.hex(Arrays.copyOf(content, 17))));
    }

    @Test
    public void markUserDisconnectReleaseResourceAndUnBindDisconnectAndForget() {
        bindAndConnect();
        manager.markUserDisconnect();
        assertTrue(manager.getPeripheral().isEmpty());
        assertTrue(shadowOf(band.gatt).isClosed());
        manager.connectBondedDevices();
        settle();
        band.advertise();
        band.reconnect();
        assertEquals(ConnectionState.CONNECTED, manager.getDeviceConnectState(MAC));
        manager.releaseResource();
        assertTrue(shadowOf(band.gatt).isClosed());
        assertTrue(manager.getPeripheral().isEmpty());
        assertFalse(manager.isInitialized());
        manager.init(app, "app", "user", Collections.singletonList(MAC), data::add);
        settle();
        band.advertise();
        band.reconnect();
        assertEquals(ConnectionState.CONNECTED, manager.getDeviceConnectState(MAC));
        assertTrue(manager.unBind(MAC));
        assertTrue(shadowOf(band.gatt).isClosed());
        assertEquals(ConnectionState.CONNECTION_UNINITIALIZED, manager.getDeviceConnectState(MAC));
        assertTrue(manager.getBondedDeviceInfo().isEmpty());
    }

    @Test
    public void bindAndConfigErrorPaths() {
        search(null);
        manager.bind(new DeviceInfo("C1:00:00:00:00:09"), receiver);
        manager.bind(found.get(0), receiver);
        settle();
        band.login();
        band.askNumber("123456");
        band.bindResult(1);
        assertEquals(Arrays.asList(BindState.INVALID_DEVICE, "number?", BindState.CANCELED_BY_DEVICE), events);
        assertEquals(ConnectionState.DISCONNECTED, manager.getDeviceConnectState(MAC));
        // The three failures differ: the MAC is known but not connected, the MAC is unknown, and a
        // null config is an unsupported item.
        assertEquals(ConfigStatus.DEVICE_NOT_CONNECTED, update(MAC, new RealTimeHeartRateSwitch()));
        assertEquals(ConfigStatus.DEVICE_NOT_FOUND, update("C1:00:00:00:00:09", new RealTimeHeartRateSwitch()));
        assertEquals(ConfigStatus.UN_SUPPORT_CONFIG_ITEM, update(MAC, null));
    }

    @Test
    public void bindStopsWhenTheModelOrTheCteiCheckFails() {
        // An empty model value fails the bind with AUTHORIZATION_FAILED.
        band.value("2A24", "");
        search(null);
        manager.bind(found.get(0), receiver);
        settle();
        assertEquals(ConnectionState.CONNECTION_AUTHORIZATION_FAILED, manager.getDeviceConnectState(MAC));
        manager.releaseResource();
        found.clear();
        // The true argument makes init perform the CTEI check during bind, which fails for this
        // band.
        manager.init(app, "app", "user", true, null, data::add);
        manager.search(10000, found::add);
        settle();
        band.advertise();
        manager.bind(found.get(0), receiver);
        settle();
        assertEquals(ConnectionState.CONNECTION_CTEI_FAILED, manager.getDeviceConnectState(MAC));
        assertEquals(Arrays.asList(BindState.AUTHORIZATION_FAILED, BindState.CTEI_FAILED), events);
    }

    @Test
    public void anUnbindOrCancelFromTheBandDisconnectsWithoutConfirming() {
        bindAndConnect();
        band.bindResult(2);
        assertEquals(Collections.singletonList(BindState.UNBIND_SUCCESS), events);
        assertEquals(ConnectionState.DISCONNECTED, manager.getDeviceConnectState(MAC));
        assertTrue(band.writes("A502").isEmpty());
        manager.markUserDisconnect();
        manager.connectBondedDevices();
        settle();
        band.advertise();
        band.reconnect();
        // A cancel after a bonded reconnect also disconnects.
        band.bindResult(1);
        assertEquals(ConnectionState.DISCONNECTED, manager.getDeviceConnectState(MAC));
    }

    @Test
    public void aBondedBandNotFoundYetHasNoInfoAndReleaseEndsItsSearches() {
        manager.init(app, "app", "user", Collections.singletonList(MAC), data::add);
        settle();
        assertTrue(manager.getBondedDeviceInfo().isEmpty());
        assertNull(manager.getDeviceInfoWithMac(MAC));
        manager.releaseResource();
        // Moving 30 s of Rx time lets any scheduled rescan fire; an empty scan-callback list shows
        // that releaseResource cancelled them.
        SimulatedBand.advance(30_000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void aFrameWithoutItsPacketsFirstFrameIsDropped() {
        bindAndConnect();
        // A continuation frame with no first frame before it is discarded, and the complete packet
        // that follows still decodes, so exactly one record results.
        band.push("A503", "02 00 00 02 00 00 00 01 00 00 00 B4 00 00 00 78 01 00 00 07");
        band.push("A503", "80 13 3A 01 AA 01 82 5F 5E 10 00 5F 5E 8C 20 00 00 00 0A 00",
                "02 00 00 02 00 00 00 01 00 00 00 B4 00 00 00 78 01 00 00 07",
                "03 00 00 01 5F 5E 10 00 5F 5E 2C 20 02 00 00 1C 20 50 01 5A", "04 FE EC 88 F4");
        assertEquals(1, data.size());
        assertTrue(data.get(0) instanceof SleepAnalysisResult);
    }

    @Test
    public void aFailedServiceDiscoveryReconnectsOnce() {
        bindAndConnect();
        BluetoothGatt failed = band.gatt;
        // Reports a failed service discovery on the current GATT. The SDK then reconnects; the
        // reconnect replaces band.gatt.
        manager.getPeripheral(MAC).onServicesDiscovered(failed, BluetoothGatt.GATT_FAILURE);
        settle();
        band.disconnect();
        band.reconnect();
        assertEquals(ConnectionState.CONNECTED, manager.getDeviceConnectState(MAC));
        BluetoothGatt live = band.gatt;
        // Five seconds of Rx time must not close the new connection, so the failure leads to a
        // single reconnect rather than a repeating retry.
        SimulatedBand.advance(5000);
        assertFalse(shadowOf(live).isClosed());
        assertEquals(ConnectionState.CONNECTED, manager.getDeviceConnectState(MAC));
    }
}
