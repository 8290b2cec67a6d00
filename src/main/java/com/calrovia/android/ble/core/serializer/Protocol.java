/*
 * Pairs the Service a protocol uses with a string naming its type.
 */
package com.calrovia.android.ble.core.serializer;

public interface Protocol {
    //协议服务
    Service getService();

    //协议类型
    String getProtocolType();
}
