package com.calrovia.android.ble.device.band.ancs.provider;

import android.content.Context;

import com.calrovia.android.ble.device.band.ancs.model.ANCSMessage;

import io.reactivex.functions.Consumer;

/**
 * Android消息推送信息
 */

public interface ANCSMessageProvider<T extends ANCSMessage> {

  /**
   * 订阅消息
   * @param context 上下文
   * @param receiver 接收器
   */
  void subscribe(Context context, final Consumer<T> receiver);

  /**
   * 取消订阅
   */
  void unsubscribe();

  /**
   * 发布消息
   * @param message 消息
   */
  void publish(final T message);
}
