/*
 * Keeps a process-wide table of notification message types, one per package name, and an on/off
 * switch per app id, both backed by JSON arrays in preferences. The static initializer loads the
 * built-in DefaultMessageType values plus the stored custom types and switches before any method
 * runs. registerMessageType looks a package up case-insensitively and, when it is new, gives it
 * the lowest free app id and appends it to the stored list. setEnable updates the in-memory switch
 * and appends a record to the stored switch list.
 */
package com.calrovia.android.ble.device.band.ancs.provider;

import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.utils.PreferenceUtils;
import com.calrovia.android.ble.device.band.ancs.enums.DefaultMessageType;
import com.calrovia.android.ble.device.band.ancs.model.CustomMessageType;
import com.calrovia.android.ble.device.band.ancs.model.MessageType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageTypeRegistry {

  private static boolean init = false;

  private static Set<MessageType> messageTypes = new HashSet<>();

  private static SparseBooleanArray messageSwitches;

  static {

    Stream.of(DefaultMessageType.values())
            .forEach(messageType -> messageTypes.add(messageType)); //添加默认消息通知的类型
    messageTypes.addAll(loadMessageTypes());

    messageSwitches = loadSwitches();
    init = true;
  }

  public static MessageType registerMessageType(final String packageName) { //注册新的消息通知类型
    if(TextUtils.isEmpty(packageName) || !init) {
      return null;
    }
    MessageType messageType = queryMessageType(packageName);
    if(messageType == null) {
      messageType = createMessageType(packageName);
      messageTypes.add(messageType);
      updateMessageType(messageType);
    }
    return messageType;
  }

  public static MessageType queryMessageType(final String packageName) {
    if(TextUtils.isEmpty(packageName) || !init) {
      return null;
    }
    return Stream.of(messageTypes)
            .filter(messageType -> packageName.equalsIgnoreCase(messageType.getPackageName()))
            .findFirst()
            .orElse(null);
  }

  public static MessageType queryMessageType(final int typeId) {
    if(!init) return null;
    return Stream.of(messageTypes).filter(messageType -> typeId==messageType.getAppId())
            .findFirst()
            .orElse(null) ;
  }

  public static void setEnable(final int appId, boolean enable) {
    // The in-memory map changes first, so isEnable sees the new value even if persisting it fails.
    messageSwitches.put(appId, enable);
    updateSwitch(appId, enable);
  }

  public static boolean isEnable(final int appId) {
    // App ids with no stored switch read as disabled.
    return messageSwitches.get(appId,false);
  }

  private static MessageType createMessageType(final String packageName) { //生成新的消息通知类型
    CustomMessageType messageType = new CustomMessageType();
    messageType.setAppId(makeAppId());
    messageType.setPackageName(packageName);
    return messageType;
  }

  private static Set<MessageType> loadMessageTypes() { //加载消息通知类型
    String json = PreferenceUtils.getString("message_types");
    if(TextUtils.isEmpty(json)) {
      return Collections.emptySet();
    }
    Set<MessageType> messageTypeSet = new HashSet<MessageType>();
    // A malformed entry stops parsing, but the entries already read are kept. Missing fields fall
    // back to optInt's 0 and optString's empty string.
    try {
      JSONArray array = new JSONArray(json);
      for(int i = 0; i < array.length(); i++)
      {
        JSONObject jsonObject = array.getJSONObject(i);
        CustomMessageType messageType = new CustomMessageType();
        messageType.setAppId(jsonObject.optInt("appId"));
        messageType.setPackageName(jsonObject.optString("packageName"));
        messageTypeSet.add(messageType);
      }
    } catch(Exception ex) {
      Log.e(EventType.NOR, "parse json fail:" + ex.getMessage());
    }
    return messageTypeSet;
  }

  private static void updateMessageType(final MessageType messageType) { //更新消息通知类型
    if(messageType==null) return;
    // Reads the current list, defaulting to an empty array, and writes it back with the new type
    // appended; earlier entries are left as they are.
    String json = PreferenceUtils.getString("message_types", "[]");
    try {
      JSONArray array = new JSONArray(json);
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("appId", messageType.getAppId());
      jsonObject.put("packageName", messageType.getPackageName());
      array.put(jsonObject);
      PreferenceUtils.putString("message_types", array.toString());
    } catch(Exception ex) {
      Log.e(EventType.NOR, "parse json fail");
    }
  }

  /**
   * Returns the lowest id from 12 up to 65531 that no known type uses, built-in ones included.
   * With 12 and 13 taken it returns 14, and when every id in the range is taken it returns -1.
   */
  private static int makeAppId() { //生成消息通知唯一app id
    return Stream.range(12, 65532)
            .filter(integer -> Stream.of(messageTypes)
                    .filter(messageType -> integer == messageType.getAppId())
                    .findFirst()
                    .orElse(null) == null)
            .findFirst()
            .orElse(-1);
  }

  /**
   * Each setEnable appends a record instead of replacing one, so the stored array can hold several
   * entries for one app id. Loading them in order with put lets the last one win: appId 12 enable
   * true followed by appId 12 enable false loads as disabled.
   */
  private static SparseBooleanArray loadSwitches() { //加载消息通知类型开关
    String json = PreferenceUtils.getString("message_switches");
    if(TextUtils.isEmpty(json)) {
      return new SparseBooleanArray();
    }
    final SparseBooleanArray array = new SparseBooleanArray();
    try {
      JSONArray jsonArray = new JSONArray(json);
      for(int i = 0; i < jsonArray.length(); i++)
      {
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        array.put(jsonObject.optInt("appId"), jsonObject.optBoolean("enable"));
      }
    } catch(Exception ex) {
      Log.e(EventType.NOR, "parse json fail:" + ex.getMessage());
    }
    return array;
  }

  private static void updateSwitch(final int appId, boolean enable) {
    String json = PreferenceUtils.getString("message_switches", "[]");
    try {
      JSONArray array = new JSONArray(json);
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("appId", appId);
      jsonObject.put("enable", enable);
      array.put(jsonObject);
      PreferenceUtils.putString("message_switches", array.toString());
    } catch(Exception ex) {
      Log.e(EventType.NOR, "parse json fail");
    }
  }
}
