/*
 * Lists built-in message types, each giving the numeric app id that AppMessage.serialize writes as
 * a two-byte field and a package name for the type. A constant falls back to the enum-level
 * getAppId of 0 and getPackageName of null unless it overrides them. SMS reshapes the title before
 * delegating to the interface's default createAppMessage. WECHAT reshapes both the title and the
 * unread count first.
 */
package com.calrovia.android.ble.device.band.ancs.enums;

import com.calrovia.android.ble.device.band.ancs.model.AppMessage;
import com.calrovia.android.ble.device.band.ancs.model.MessageType;
import com.calrovia.android.ble.device.band.ancs.utils.ContactUtil;
import com.calrovia.android.ble.device.band.ancs.utils.WechatUtil;

public enum DefaultMessageType implements MessageType {
    SMS {
        @Override
        public AppMessage createAppMessage(String title, String content, int unreadCount) {
            // The incoming title is passed through ContactUtil.getContactNameByNumber before the
            // message is built; content and count pass through unchanged.
            return super.createAppMessage(ContactUtil.getContactNameByNumber(title), content, unreadCount);
        }

        @Override
        public int getAppId() {
            // Same value as the enum-level default. SMS declares no package name, so its
            // getPackageName stays null.
            return 0x00;
        }
    },
    WECHAT {
        @Override
        public AppMessage createAppMessage(String title, String content, int unreadCount) {
            // The unread count passed in is ignored; both the title and the count are worked out
            // from the content by WechatUtil helpers.
            return super.createAppMessage(WechatUtil.getWechatContentTitle(content,title), content, WechatUtil.getNewWechatCount(content));
        }

        @Override
        public int getAppId() {
            return 0x01;
        }

        @Override
        public String getPackageName() {
            return "com.tencent.mm";
        }
    },
    QQ {
        public int getAppId() {
            return 0x02;
        }

        @Override
        public String getPackageName() {
            return "com.tencent.mobileqq";
        }
    },
    FACEBOOK {
        public int getAppId() {
            return 0x07;
        }

        @Override
        public String getPackageName() {
            return "com.facebook.katana";
        }
    },
    TWITTER {
        public int getAppId() {
            return 0x08;
        }

        @Override
        public String getPackageName() {
            return "com.twitter.android";
        }
    },
    LINE {
        public int getAppId() {
            return 0x09;
        }

        @Override
        public String getPackageName() {
            return "jp.naver.line.android";
        }
    },
    GMAIL {
        public int getAppId() {
            return 0x0A;
        }

        @Override
        public String getPackageName() {
            return "com.google.android.gm";
        }
    },
    WHATSAPP {
        public int getAppId() {
            return 0x0B;
        }

        @Override
        public String getPackageName() {
            return "com.whatsapp";
        }
    },
    SE_WELLNESS {
        public int getAppId() {
            // Ids above 0x7FFF still fit the two-byte field, because serialize casts to short:
            // 0xFFFD is sent as the bytes FF FD.
            return 0xFFFD;
        }

        @Override
        public String getPackageName() {
            return "com.sewellness.android";
        }
    },
    KAKAO {
        public int getAppId() {
            return 0xFFFE;
        }

        @Override
        public String getPackageName() {
            return "com.kakao.talk";
        }
    },
    CALROVIA_APP {
        @Override
        public int getAppId() {
            return 0xFFFF;
        }

        @Override
        public String getPackageName() {
            return "gz.calrovia.weidong";
        }
    };

    @Override
    public int getAppId() {
        return 0;
    }

    @Override
    public String getPackageName() {
        // Among the constants shown, only SMS does not override this, so only SMS gets null.
        return null;
    }
}
