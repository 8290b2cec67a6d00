// Stand-in for Umeng's push message (com.umeng.message.entity.UMessage).
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {
    public String title;
    public String text;
    public String display_type;
    public String custom;
    public String ticker;
    public Map<String, String> extra;
}
