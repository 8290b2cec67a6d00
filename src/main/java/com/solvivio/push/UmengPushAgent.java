/*
 * Connects the app to Umeng push and analytics, and turns registration, incoming messages and
 * notification clicks into AppPushEventEmitter events tagged with provider umeng. The constructor
 * reads the app key, message secret and distribution channel, then runs the early ACCS and
 * UMConfigure setup. init, called later, finishes configuration, installs handlers and registers
 * the device; only in the main process does it also register the MiPush, Huawei and Meizu
 * channels. Events come from SDK callbacks, and the emitter queues them until React attaches.
 */
package com.solvivio.push;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.solvivio.umeng.RNUMConfigure;
import com.leon.channel.helper.ChannelReaderUtil;
import com.taobao.accs.ACCSClient;
import com.taobao.accs.AccsClientConfig;
import com.taobao.agoo.TaobaoRegister;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.Map;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.mezu.MeizuRegister;
import org.android.agoo.xiaomi.MiPushRegistar;

class UmengPushAgent implements AppPushAgent {
    private String umengAppKey;
    private String umengMessageSecret;
    private String appChannel;

    private AppPushEventEmitter eventEmitter = null;

    /**
     * Both meta-data values are required, and a missing one aborts construction.
     */
    UmengPushAgent(Application application, AppPushEventEmitter eventEmitter) throws RuntimeException {
        this.eventEmitter = eventEmitter;
        ApplicationInfo appInfo = getAppInfo(application);
        this.umengAppKey = appInfo.metaData.getString("UMENG_APP_KEY");
        this.umengMessageSecret = appInfo.metaData.getString("UMENG_MESSAGE_SECRET");
        if (this.umengAppKey == null || this.umengMessageSecret == null) {
            throw new RuntimeException("Cannot find umeng appKey or messageSecret");
        }
        this.appChannel = getChannel(application);
        this.preInit(application);
    }

    private void preInit(Context context) {
        // ACCS setup failures are only printed, so UMConfigure.preInit below still runs with the
        // same key and channel.
        try {
            AccsClientConfig.Builder builder = new AccsClientConfig.Builder();
            builder.setAppKey(this.umengAppKey);
            builder.setAppSecret(this.umengMessageSecret);
            builder.setTag("default");
            ACCSClient.init(context, builder.build());
            TaobaoRegister.setAccsConfigTag(context, "default");
        } catch (Exception e) {
            e.printStackTrace();
        }

        UMConfigure.preInit(context, this.umengAppKey, this.appChannel);
    }

    public void init(Context context) {
        RNUMConfigure.init(
                context,
                this.umengAppKey,
                this.appChannel,
                UMConfigure.DEVICE_TYPE_PHONE,
                this.umengMessageSecret);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        // Sessions continue if the app returns within 10,000 ms (1000 × 10), that is, ten seconds.
        MobclickAgent.setSessionContinueMillis(1000 * 10);
        PushAgent pushAgent = PushAgent.getInstance(context);
        pushAgent.setResourcePackageName("com.solvivio");

        // Registration is asynchronous. Success emits registerSuccess carrying the device token;
        // failure emits registerFailed with the two callback strings under the keys s1 and s2.
        pushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String s) {
                WritableMap payload = Arguments.createMap();
                payload.putString("deviceToken", s);
                eventEmitter.emit(createEvent("registerSuccess", payload));
            }

            @Override
            public void onFailure(String s, String s1) {
                WritableMap payload = Arguments.createMap();
                payload.putString("s1", s);
                payload.putString("s2", s1);
                eventEmitter.emit(createEvent("registerFailed", payload));
            }
        });
        pushAgent.setMessageHandler(new UmengMessageHandler() {
            @Override
            public android.app.Notification getNotification(Context context, UMessage uMessage) {
                eventEmitter.emit(createEvent("notification", uMessage));
                return super.getNotification(context, uMessage);
            }
        });
        pushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
            @Override
            public void launchApp(Context context, UMessage uMessage) {
                // The default handling opens the app before the launchApp event is emitted.
                super.launchApp(context, uMessage);
                eventEmitter.emit(createEvent("launchApp", uMessage));
            }

            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
                eventEmitter.emit(createEvent("customAction", msg));
            }
        });
        pushAgent.onAppStart();
        // Vendor channels register only in the main process, not in a push process.
        if (isMainProcess(context)) {
            registerDeviceChannel(context);
        }
    }

    private static String getChannel(Context context) {
        // Falls back to debug-channel when no channel can be read, so Umeng always receives a
        // non-null channel.
        String channel = ChannelReaderUtil.getChannel(context);
        return channel == null ? "debug-channel" : channel;
    }

    private static ApplicationInfo getAppInfo(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(
                context.getPackageName(),
                PackageManager.GET_META_DATA
            );
        } catch (PackageManager.NameNotFoundException e) {
            // Rethrows unchecked; the lookup is for this app's own package name.
            throw new RuntimeException(e);
        }
    }

    private static void registerDeviceChannel(Context context) {
        // Missing meta-data keys default to empty strings, and values are trimmed before
        // registration.
        ApplicationInfo appInfo = getAppInfo(context);
        MiPushRegistar.register(
                context,
                appInfo.metaData.getString("XIAOMI_APP_ID", "").trim(), // 小米AppID
                appInfo.metaData.getString("XIAOMI_APP_KEY", "").trim() // 小米AppKey
        );
        // The cast requires the context to be an Application; AppPushModule passes
        // getApplicationContext().
        HuaWeiRegister.register((Application) context);
        MeizuRegister.register(
                context,
                appInfo.metaData.getString("MEIZU_APP_ID", "").trim(), // 魅族AppID
                appInfo.metaData.getString("MEIZU_APP_KEY", "").trim() // 魅族AppKey
        );
    }

    /**
     * 如果使用推送进程保活，需要区分主进程与push进程
     * <p>
     * return true：说明当前进程是主进程
     * return false：说明当前进程是push进程
     */
    public static boolean isMainProcess(Context context) {
        // UMUtils是友盟公共库中的工具类，目前在公共库中支持获取进程主进程信息
        return UMUtils.isMainProgress(context);
    }

    public void onActivityIntent(Intent intent) {
        // Only intents carrying openPushNotification, the extra PushActivity sets, produce an
        // onActivityIntent event with that body.
        String body = intent.getStringExtra("openPushNotification");
        if (body != null) {
            WritableMap payload = Arguments.createMap();
            payload.putString("body", body);
            this.eventEmitter.emit(createEvent("onActivityIntent", payload));
        }
    }

    private static AppPushEventEmitter.Event createEvent(String type, WritableMap content) {
        return new AppPushEventEmitter.Event("umeng", type, content);
    }

    private static AppPushEventEmitter.Event createEvent(String type, UMessage uMessage) {
        // Copies title, text, display_type, custom and ticker, and nests extra as a string map
        // when present. For example, extra {k: v} becomes payload.extra.k = v.
        WritableMap payload = Arguments.createMap();
        payload.putString("title", uMessage.title);
        payload.putString("text", uMessage.text);
        payload.putString("display_type", uMessage.display_type);
        payload.putString("custom", uMessage.custom);
        payload.putString("ticker", uMessage.ticker);
        if (uMessage.extra != null) {
            WritableMap extraPayload = Arguments.createMap();
            for (Map.Entry<String, String> e : uMessage.extra.entrySet()) {
                extraPayload.putString(e.getKey(), e.getValue());
            }
            payload.putMap("extra", extraPayload);
        }
        return createEvent(type, payload);
    }
}
