/*
 * Message type whose app id and package name are set by the caller rather than fixed.
 */
package com.calrovia.android.ble.device.band.ancs.model;

/**
 * <pre>
 *
 * desc  : 自定义消息类型
 * </pre>
 */
public class CustomMessageType implements MessageType {

    int appId;
    String packageName;

    @Override
    public int getAppId() {
        return appId;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }


    @Override
    public boolean equals(Object o) {
        // Equality uses appId and packageName, and a null packageName equals only another null.
        if (this == o) return true;
         if (o == null || getClass() != o.getClass()) return false;
         CustomMessageType that = (CustomMessageType) o;
         if (appId != that.appId) return false;
        return packageName != null ? packageName.equals(that.packageName) : that.packageName == null;
     }

    @Override
    public int hashCode() {
        // Matches equals: a null packageName adds 0, so appId 5 with no package hashes to 155.
        int result = appId;
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        return result;
    }
}
