/*
 * Drives the band's ANCS path end to end under Robolectric and checks byte for byte what the
 * simulated band receives on FCC6. The inputs are app notifications, an incoming SMS broadcast and
 * phone call states. setUp resets the SDK, then searches, binds and connects a SimulatedBand, and
 * clears its write log so every test starts with nothing recorded. The helpers switch message
 * types through updateConfig, post notifications to the listener service, broadcast the SMS, set
 * the call state and push band requests on FCC7. received() then reads and clears the band's
 * writes, and withSum, id and next rebuild the expected frames around the message id the SDK
 * assigned.
 */
package com.calrovia.android.ble.device.band.ancs;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.calrovia.android.ble.SimulatedBand;
import com.calrovia.android.ble.core.application.BindReceiver;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;
import com.calrovia.android.ble.device.band.Band;
import com.calrovia.android.ble.device.band.ancs.service.DefaultNotificationListenerService;
import com.calrovia.android.ble.device.band.model.config.Call;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.calrovia.android.ble.SimulatedBand.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ANCSTest {
    private static final String MAC = "C1:00:00:00:00:01";

    private Application app;
    private BleDeviceManager manager;
    private SimulatedBand band;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The SDK is reset before the default manager is fetched, so state from an earlier test
        // does not leak in.
        SimulatedBand.resetSdk();
        manager = BleDeviceManager.getDefaultManager();
        band = new SimulatedBand(MAC, "Band-1");
        List<DeviceInfo> found = new ArrayList<>();
        manager.init(app, "app", "user", null, data -> {
        });
        manager.search(10000, found::add);
        // found.get(0) below needs the advertised band to have reached the search callback. An
        // empty list throws here.
        settle();
        band.advertise();
        manager.bind(found.get(0), new BindReceiver() {
            @Override
            public void onReceiveBindState(BindState state) {
            }

            @Override
            public void onReceiveRandomNumberRequest() {
            }

            @Override
            public void onReceiveDeviceIdRequest() {
            }
        });
        settle();
        // The random number is entered during bindAndConnect to complete pairing. The writes made
        // while connecting are then cleared so tests see only their own traffic.
        band.bindAndConnect(() -> manager.getDevice(Band.class).inputRandomNumber(MAC, "123456"));
        band.writes.clear();
    }

    @After
    public void tearDown() {
        manager.releaseResource();

        // Resets RxJava's global plugin hooks so none carry into the next test.
        RxJavaPlugins.reset();
    }

    /** Switches a message type on the band and, through Call, in MessageTypeRegistry. */
    private void enable(Call.ReminderType type, boolean enable) {
        Call call = new Call();
        call.setReminderType(type);
        call.setEnable(enable);
        manager.updateConfig(MAC, call, status -> {
        });
        settle();
        // The config write itself is cleared, so received() afterwards holds only ANCS traffic.
        band.writes.clear();
    }

    private void post(String packageName, CharSequence title, CharSequence text) {
        Notification n = new Notification.Builder(app, "chat").setContentTitle(title).setContentText(text).build();
        DefaultNotificationListenerService service = Robolectric.setupService(DefaultNotificationListenerService.class);
        // The service is called directly with a StatusBarNotification for the given package. The
        // package name is what selects the message type.
        service.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(),
                0, 0, n, Process.myUserHandle(), System.currentTimeMillis()));
        settle();
    }

    /** A GSM SMS from 5550100 saying "hi", as the system broadcasts it. */
    private void receiveSms() {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{SimulatedBand.bytes("00 04 07 81 55 05 01 F0 00 00 42 20 10 21 43 65 00 02 E8 34")});
        app.sendBroadcast(intent, Manifest.permission.BROADCAST_SMS);
        settle();
    }

    private void callState(int state) {
        // The caller number 5550100 is the one the SMS test's Contacts provider resolves.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, "5550100");
        settle();
    }

    /** The ANCS messages the band received on fcc6 since the last call, each joined from its frames. */
    private List<String> received() {
        List<String> messages = new ArrayList<>();
        for (String frame : band.writes("FCC6")) {
            // A frame beginning with 01 starts a new message and loses its first two bytes. Each
            // other frame loses its first byte but keeps the leading space, so the joined hex
            // stays space-separated. The first frame must start a message, or set(-1) throws.
            if (frame.startsWith("01 ")) {
                messages.add(frame.substring(6));
            } else {
                int last = messages.size() - 1;
                messages.set(last, messages.get(last) + frame.substring(2));
            }
        }
        band.writes.clear();
        return messages;
    }

    /** The hex followed by its 2-byte byte sum. */
    private static String withSum(String hex) {
        int sum = 0;
        for (byte b : SimulatedBand.bytes(hex)) {
            // Bytes are summed unsigned. For example, A0 01 60 sums to 0x0101, so the hex gains 01
            // 01, high byte first.
            sum += b & 0xFF;
        }
        return hex + String.format(" %02X %02X", (sum >> 8) & 0xFF, sum & 0xFF);
    }

    /** The 4-byte message id in a summary. */
    private static String id(String summary) {
        // Each byte takes three characters, so chars 15 to 26 are bytes 5 to 8, the id after the
        // five leading bytes.
        return summary.substring(15, 26);
    }

    private static String next(String id) {
        // Adds one to the 4-byte id and re-spaces it. For example, 00 00 00 07 becomes 00 00 00
        // 08.
        return String.format("%08X", Integer.parseInt(id.replace(" ", ""), 16) + 1).replaceAll("(..)(?!$)", "$1 ");
    }

    /** The band asks for up to 32 bytes of title and contentLength bytes of content. */
    private void requestContent(String id, String contentLength) {
        // 02 00 20 asks for 32 title bytes, and contentLength follows 03.
        band.push("FCC7", "01 0E A1 00 " + id + " 02 00 20 03 " + contentLength + " 00 00");
    }

    @Test
    public void notificationOfAnEnabledTypeReachesTheBandWhichFetchesItsContentAndTheNextMessage() {
        enable(Call.ReminderType.LINE, false);
        enable(Call.ReminderType.WECHAT, true);
        post("jp.naver.line.android", "Tom", "hi");
        // LINE is disabled, so its notification sends nothing.
        assertEquals(0, received().size());

        post("com.tencent.mm", "Tom", "[3条]Tom: hi");
        List<String> summary = received();
        String id = id(summary.get(0));
        assertEquals(Collections.singletonList(withSum("04 00 00 01 03 " + id + " 00 03 54 6F 6D")), summary);
        post("com.tencent.mm", "Ann", "Ann: yo");
        // A second message is held back while the first summary is still waiting for the band's
        // content request.
        assertEquals(0, received().size());

        // The request returns the first message's content, a title block summed inside the whole,
        // followed by the held message's summary with the next id.
        requestContent(id, "00 64");
        String content = withSum(withSum("C1 04 " + id + " 01 01 02 00 03 54 6F 6D")
                + " 03 00 0D 5B 33 E6 9D A1 5D 54 6F 6D 3A 20 68 69") + " 00";
        assertEquals(Arrays.asList(content, withSum("04 00 00 01 01 " + next(id) + " 00 03 41 6E 6E")), received());
    }

    @Test
    public void receivedSmsReachesTheBandTitledWithTheSendersContactName() {
        // The stub provider answers the contact lookup for the SMS sender, so the summary carries
        // the title Tom.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        receiveSms();
        List<String> summary = received();
        assertEquals(Collections.singletonList(withSum("04 00 00 00 00 " + id(summary.get(0)) + " 00 03 54 6F 6D")), summary);
    }

    @Test
    public void ringingCallSendsTheCallerItsEndTheEndFrameAndTheBandIsToldWhetherItEndedTheCall() {
        callState(TelephonyManager.CALL_STATE_RINGING);
        // Ringing sends a single summed frame for the caller, and going idle sends the end frame.
        assertEquals(Collections.singletonList(withSum("01 00 35 35 35 30 31 30 30")), received());
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(Collections.singletonList("01 02 00 03"), received());

        // Robolectric's TelecomManager ends no call, so the band is told it failed (00).
        band.push("FCC7", "01 05 A0 01 00 00 A1");
        assertEquals(Collections.singletonList("C0 01 00 00 C1"), received());
    }

    @Test
    public void unsubscribeStopsNotificationsSmsAndCallsAndASecondSubscribeListensOnce() {
        enable(Call.ReminderType.WECHAT, true);
        Band sdkBand = manager.getDevice(Band.class);
        // destroy is expected to unsubscribe all three sources, so nothing reaches the band.
        sdkBand.destroy();
        post("com.tencent.mm", "Tom", "hi");
        receiveSms();
        callState(TelephonyManager.CALL_STATE_RINGING);
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(0, received().size());

        ANCS.getInstance().subscribe(app, sdkBand);
        callState(TelephonyManager.CALL_STATE_RINGING);
        // Exactly one frame after subscribing again shows the call state is listened to once.
        assertEquals(1, received().size());
    }

    @Test
    public void styledNotificationTextIsReadAndLongContentSplitsIntoTwoBlocks() {
        enable(Call.ReminderType.WECHAT, true);
        SpannableString title = new SpannableString("Tom");
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString text = new SpannableString("hi");
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        post("com.tencent.mm", title, text);
        String summary = received().get(0);
        // Bold spans on title and text still yield the plain title in the summary.
        assertEquals(withSum("04 00 00 01 01 " + id(summary) + " 00 03 54 6F 6D"), summary);

        // 300 bytes of content: 229 fit in the first 250-byte block after the title, 71 go to a second.
        String body = "Tom: " + new String(new char[295]).replace('\0', 'x');
        post("com.tencent.mm", "Tom", body);
        // Requesting the first message's content releases the long message's summary, which has
        // the next id.
        requestContent(id(summary), "00 64");
        String id = next(id(summary));
        assertEquals(withSum("04 00 00 01 01 " + id + " 00 03 54 6F 6D"), received().get(1));
        requestContent(id, "01 2C");
        String content = received().get(0);
        // The 71 body bytes that spill into the second block.
        String xs = SimulatedBand.hex(body.substring(229).getBytes());
        // The first block is 251 bytes. The second is 85: 2 header bytes, 4 id bytes, 5 bytes from
        // 02 to 2C, 71 content bytes, a 2-byte sum and the trailing 00.
        assertEquals(251 + 85, SimulatedBand.bytes(content).length);
        // 41 chars cover the first 14 bytes of the first block.
        assertEquals("C1 04 " + id + " 02 01 02 00 03 54 6F 6D", content.substring(0, 41));
        // Byte 251 starts the second block.
        assertEquals(withSum("C1 04 " + id + " 02 02 03 01 2C " + xs) + " 00", content.substring(3 * 251));
    }

    @Test
    public void checksumsOf256OrMoreAreAccepted() {
        // End the call (any action but 1 ends it); A0 + 01 + 60 sums to 0x0101.
        band.push("FCC7", "01 05 A0 01 60 01 01");
        assertEquals(Collections.singletonList("C0 01 00 00 C1"), received());

        enable(Call.ReminderType.WECHAT, true);
        post("com.tencent.mm", "Tom", "hi");
        String summary = received().get(0);
        // The band's reply to the summary: success (01), then failure (02), each summed from byte 2.
        String reply = "04 FF " + id(summary) + " 01";
        band.push("FCC7", "01 09 " + withSum(reply));
        assertEquals(0, received().size());
        reply = "04 FF " + id(summary) + " 02";
        band.push("FCC7", "01 09 " + withSum(reply));
        // Only the failure reply (02) makes the SDK send the same summary again.
        assertEquals(Collections.singletonList(summary), received());
    }

    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the number 5550100 finds a contact. The row has two values, so the lookup's
            // projection must name exactly two columns or addRow throws.
            if ("5550100".equals(uri.getLastPathSegment())) cursor.addRow(new Object[]{1, "Tom"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets Robolectric register the provider. Every other operation is a
            // no-op.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
