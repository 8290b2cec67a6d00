/*
 * Parses WeChat notification text that may begin with an unread-count prefix of the form [N条]. The
 * title helper strips that prefix and takes the text before the first colon as the sender. The
 * count helper reads N and defaults to 1.
 */
package com.calrovia.android.ble.device.band.ancs.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WechatUtil {

    /**
     * Example: "[3条]Sender: hi" gives "Sender". Content without a colon returns the given title
     * unchanged. content must be non-null.
     */
    public static String getWechatContentTitle(String content, String title) {
        String smsContent = trimWechat(content);
        int index = smsContent.indexOf(":");
        if (index != -1) {
            title = smsContent.substring(0, index);
        }

        return title;
    }

    private static String trimWechat(String content) {
        String smsContent = content;
        Matcher matcher = Pattern.compile("^\\[\\d+条\\]").matcher(content);
        if (matcher.find()) {
            String prefix = matcher.group();
            smsContent = content.substring(prefix.length());
        }

        return smsContent;
    }

    public static int getNewWechatCount(String content) {
        int newWechatCount = 1;
        Matcher matcher = Pattern.compile("\\[\\d+条\\]").matcher(content);
        if (matcher.find()) {
            String code = matcher.group();
            // The bracket counts only when it starts the text: "[12条]..." gives 12, while a
            // bracket later in the text leaves 1. A digit run too large for an int makes parseInt
            // throw.
            if (content.indexOf(code) == 0) {
                String count = code.substring(code.indexOf("[") + 1, code.indexOf("条]"));
                newWechatCount = Integer.parseInt(count);
            }
        }

        return newWechatCount;
    }
}
