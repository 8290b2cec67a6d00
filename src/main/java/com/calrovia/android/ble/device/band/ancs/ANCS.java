/*
 * Keeps one shared instance that holds two message providers keyed by their class, and passes
 * subscribe and unsubscribe to each of them with the same consumer. Lookups of single app messages
 * go to the provider stored under AppMessageProvider. Registering and enabling message types go
 * straight to the static MessageTypeRegistry.
 */
package com.calrovia.android.ble.device.band.ancs;

import android.content.Context;

import com.calrovia.android.ble.device.band.ancs.model.ANCSMessage;
import com.calrovia.android.ble.device.band.ancs.model.AppMessage;
import com.calrovia.android.ble.device.band.ancs.model.MessageType;
import com.calrovia.android.ble.device.band.ancs.provider.ANCSMessageProvider;
import com.calrovia.android.ble.device.band.ancs.provider.AppMessageProvider;
import com.calrovia.android.ble.device.band.ancs.provider.CallMessageProvider;
import com.calrovia.android.ble.device.band.ancs.provider.MessageTypeRegistry;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

public class ANCS {

    /**
     * Filled once in the constructor, so findProvider returns null for any class not put here.
     */
    private Map<Class<? extends ANCSMessageProvider>, ANCSMessageProvider> providers = new HashMap<>();
    private static ANCS instance;

    private ANCS() {
        providers.put(AppMessageProvider.class, new AppMessageProvider());
        providers.put(CallMessageProvider.class, new CallMessageProvider());
    }

    /**
     * Created on the first call; later calls return the same object, so every caller shares one
     * provider map.
     */
    public static ANCS getInstance() {
        if (instance == null) {
            instance = new ANCS();
        }
        return instance;
    }

    public void subscribe(Context context, Consumer<ANCSMessage> consumer) {
        for (ANCSMessageProvider provider : providers.values()) {
            try {
                // A provider whose subscribe throws is skipped without notice, and the loop goes
                // on with the remaining providers.
                provider.subscribe(context, consumer);
            } catch (Exception e) {
            }
        }
    }

    public void unsubscribe() {
        for (ANCSMessageProvider provider : providers.values()) {
            provider.unsubscribe();
        }
    }

    public AppMessage queryAppMessage(int msgId) {
        AppMessageProvider provider = ANCS.getInstance().findProvider(AppMessageProvider.class);
        return provider.getAppMessage(msgId);
    }

    public AppMessage queryNextAppMessage(int msgId) {
        AppMessageProvider provider = ANCS.getInstance().findProvider(AppMessageProvider.class);
        return provider.getNextAppMessage(msgId);
    }

    public int registerMessageType(String packageName) {
        MessageType ret = MessageTypeRegistry.registerMessageType(packageName);
        // -1 means the registry returned no type for the package.
        return ret != null ? ret.getAppId() : -1;
    }

    public void setAppMessageEnable(int appId, boolean enable) {
        MessageTypeRegistry.setEnable(appId, enable);
    }

    public <T extends ANCSMessageProvider> T findProvider(Class<? extends ANCSMessageProvider> providerClazz) {
        // Unchecked cast: the caller's T must match the class passed, or a ClassCastException is
        // thrown where the result is used.
        return (T) providers.get(providerClazz);
    }
}
