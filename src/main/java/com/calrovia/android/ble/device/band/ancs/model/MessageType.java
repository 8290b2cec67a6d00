/*
 * Describes a message type by app id and package name. By default it builds AppMessage objects
 * tagged with itself.
 */
package com.calrovia.android.ble.device.band.ancs.model;

import com.calrovia.android.ble.device.band.ancs.provider.MessageTypeRegistry;

public interface MessageType {
    int getAppId();
    String getPackageName();
    default AppMessage createAppMessage(String title, String content, int unreadCount){
        AppMessage appMessage = new AppMessage();
        appMessage.setMessageType(this);
        appMessage.setTitle(title);
        appMessage.setContent(content);
        appMessage.setUnreadCount(unreadCount);
        return appMessage;
    }

    default boolean isEnable() {
        // The enabled state is kept in MessageTypeRegistry and looked up by app id, not by this
        // object.
        return MessageTypeRegistry.isEnable(getAppId());
    }

}
