/*
 * Receives Android status-bar notification callbacks and turns each posted notification whose app
 * or group maps to an enabled MessageType into an AppMessage. It hands that message to a single
 * process-wide ANCSMessageProvider. setProvider stores the provider in a static field, and
 * onNotificationPosted reads that field on every notification. A message built while no provider
 * is set is logged but dropped. Removal and listener connect/disconnect callbacks only log.
 */
package com.calrovia.android.ble.device.band.ancs.service;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.device.band.ancs.model.AppMessage;
import com.calrovia.android.ble.device.band.ancs.model.MessageType;
import com.calrovia.android.ble.device.band.ancs.provider.ANCSMessageProvider;
import com.calrovia.android.ble.device.band.ancs.provider.MessageTypeRegistry;

import java.util.Objects;

public class DefaultNotificationListenerService extends NotificationListenerService {

    /**
     * Static, so the value given to setProvider is shared by every service instance the system
     * creates and outlives any one of them.
     */
    private static ANCSMessageProvider provider;

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);

        Log.i(EventType.NOR, "notification remove:" + sbn);
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.i(EventType.NOR, "notification listener connected");
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Log.i(EventType.NOR, "notification listener disconnected");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);

        if (null == sbn)
            return;

        AppMessage message = makeMessage(sbn);
        Log.i(EventType.APP, "app message:" + message);
        if (null != message && null != message.getMessageType()) {
            // Copied into a local so the null check and the publish call use the same reference
            // even if setProvider runs in between.
            ANCSMessageProvider provider = DefaultNotificationListenerService.provider;
            if (null != provider) {
                provider.publish(message);
            }
        }

    }

    private AppMessage makeMessage(StatusBarNotification notification) {
        AppMessage message = null;
        // Lookup is by package name first, then by the notification's group key. A type that is
        // found but disabled also yields a null message.
        MessageType messageType = MessageTypeRegistry.queryMessageType(notification.getPackageName());
        if (messageType == null)
            messageType = MessageTypeRegistry.queryMessageType(notification.getNotification().getGroup());

        if (messageType != null && messageType.isEnable()) {
            Bundle data = notification.getNotification().extras;
            // Objects.toString with a null default keeps a missing title or text as null rather
            // than the string "null".
            String title = Objects.toString(data.getCharSequence(Notification.EXTRA_TITLE), null);
            String text = Objects.toString(data.getCharSequence(Notification.EXTRA_TEXT), null);
            message = messageType.createAppMessage(title, text, 0);
        }
        return message;
    }

    public static void setProvider(ANCSMessageProvider provider) {
        DefaultNotificationListenerService.provider = provider;
    }

}
