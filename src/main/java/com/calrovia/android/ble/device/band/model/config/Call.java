/*
 * Encodes one reminder setting for the band. Built-in reminder types use a seven-byte layout sent
 * with PUSH_CALLS_TO_REMIND_TO_PEDOMETER. CUSTOM uses a five-byte app-ID layout sent with
 * PUSH_MESSAGE_REMINDER_APP_ID_ENABLE. createBuffer also registers the package name with ANCS when
 * no app ID is held, and it pushes the enable flag to ANCS through the ReminderType. defaultValue
 * builds one enabled Call per built-in type, and equality depends only on the reminder type and
 * the package name.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.serializer.DataType;
import com.calrovia.android.ble.device.band.a5.A5Command;
import com.calrovia.android.ble.device.band.ancs.ANCS;
import com.calrovia.android.ble.device.band.ancs.enums.DefaultMessageType;
import com.calrovia.android.ble.device.band.model.enums.VibrationMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

@DataType(1)
public class Call extends AbstractConfig {
    private ReminderType reminderType;
    private boolean enable = true;
    /**
     * Sent as a single byte, so only its low eight bits reach the band.
     */
    private short delay;
    private VibrationMode vibrationMode = VibrationMode.CONTINUOUS_VIBRATION;
    private short vibrationTime = 60;
    private int vibrationLevel = 9;
    private int vibrationLevel1 = 9;
    private String appPackageName;
    /**
     * -1 means no ID yet; createBuffer then registers appPackageName and stores the result here.
     */
    private int appId = -1;

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public void setDelay(short delay) {
        this.delay = delay;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setReminderType(ReminderType reminderType) {
        this.reminderType = reminderType;
    }

    public void setVibrationLevel(int vibrationLevel) {
        this.vibrationLevel = vibrationLevel;
    }

    public void setVibrationLevel1(int vibrationLevel1) {
        this.vibrationLevel1 = vibrationLevel1;
    }

    public void setVibrationMode(VibrationMode vibrationMode) {
        this.vibrationMode = vibrationMode;
    }

    public void setVibrationTime(short vibrationTime) {
        this.vibrationTime = vibrationTime;
    }

    public ReminderType getReminderType() {
        return this.reminderType;
    }

    public boolean isEnable() {
        return this.enable;
    }

    public short getDelay() {
        return this.delay;
    }

    public VibrationMode getVibrationMode() {
        return this.vibrationMode;
    }

    public short getVibrationTime() {
        return this.vibrationTime;
    }

    public int getVibrationLevel() {
        return this.vibrationLevel;
    }

    public int getVibrationLevel1() {
        return this.vibrationLevel1;
    }

    public String getAppPackageName() {
        return this.appPackageName;
    }

    public int getAppId() {
        return this.appId;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Call)) {
            return false;
        }
        final Call other = (Call) o;
        // canEqual keeps equality symmetric when a subclass overrides it.
        if (!other.canEqual((Object) this)) {
            return false;
        }
        final Object this$reminderType = this.getReminderType();
        final Object other$reminderType = other.getReminderType();
        // Null-safe comparison of reminderType; control falls to return false only on a mismatch.
        reminderTypeCheck:
        {
            if (this$reminderType == null) {
                if (other$reminderType == null) {
                    break reminderTypeCheck;
                }
            } else if (this$reminderType.equals(other$reminderType)) {
                break reminderTypeCheck;
            }
            return false;
        }
        final Object this$appPackageName = this.getAppPackageName();
        final Object other$appPackageName = other.getAppPackageName();
        if (this$appPackageName == null) {
            if (other$appPackageName == null) {
                return true;
            }
        } else if (this$appPackageName.equals(other$appPackageName)) {
            return true;
        }
        return false;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Call;
    }

    @Override
    public int hashCode() {
        int result = 1;
        final Object $reminderType = this.getReminderType();
        // With both fields null the result is (1*59+43)*59+43 = 6061.
        result = result * 59 + (($reminderType == null) ? 43 : $reminderType.hashCode());
        final Object $appPackageName = this.getAppPackageName();
        result = result * 59 + (($appPackageName == null) ? 43 : $appPackageName.hashCode());
        return result;
    }

    @Override
    public ByteBuffer createBuffer() {
        // The registration runs for every type while appId is -1, not only CUSTOM, and its result
        // is cached for later calls.
        if (appId == -1)
            appId = ANCS.getInstance().registerMessageType(appPackageName);
        // reminderType must be non-null, since a null type takes the seven-byte branch and
        // dereferences it there.
        ByteBuffer buffer = ByteBuffer.allocate(reminderType == ReminderType.CUSTOM ? 5 : 7).order(ByteOrder.BIG_ENDIAN);
        if (reminderType != ReminderType.CUSTOM) {
            // Each value is cast to a byte, so only its low eight bits are sent. For example,
            // vibrationTime 60 goes out as 0x3C, and 300 would go out as 0x2C.
            buffer.put((byte) reminderType.value).put((byte) (enable ? 1 : 0)).put((byte) delay)
                    .put((byte) vibrationMode.getValue()).put((byte) vibrationTime)
                    .put((byte) vibrationLevel).put((byte) vibrationLevel1);
        } else {
            // The app ID is written as a big-endian short, so 261 is sent as 01 05.
            buffer.put((byte) (enable ? 1 : 0)).put((byte) 0xFF).put((byte) 0x02).putShort((short) appId);

        }
        // Mirrors the enable flag into ANCS after encoding, under the type's app ID.
        reminderType.enable(enable);
        return buffer;
    }

    @Override
    public BasicCommand getCommand() {
        return reminderType == ReminderType.CUSTOM ?
                A5Command.PUSH_MESSAGE_REMINDER_APP_ID_ENABLE :
                A5Command.PUSH_CALLS_TO_REMIND_TO_PEDOMETER;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // DISCONNECT, CUSTOM, UNKNOWN and MESSAGE are excluded, and each kept type is also
        // switched on in ANCS as a side effect.
        return Stream.of(ReminderType.values())
                .filter(reminderType -> reminderType != ReminderType.DISCONNECT
                        && reminderType != ReminderType.CUSTOM
                        && reminderType != ReminderType.UNKNOWN
                        && reminderType != ReminderType.MESSAGE)
                .map(reminderType -> {
                    Call call = new Call();
                    call.setReminderType(reminderType);
                    reminderType.enable(true);
                    return call;
                })
                .collect(Collectors.toList());
    }

    /**
     * value is the byte written to the band. The types with a body map to a DefaultMessageType app
     * ID, and the rest fall back to -1.
     */
    public enum ReminderType {
        UNKNOWN(0x00),
        CALL(0x01),
        MESSAGE(0x02),
        DISCONNECT(3),
        SMS(4) {
            @Override
            int getAppId() {
                return DefaultMessageType.SMS.getAppId();
            }
        },
        WECHAT(5) {
            @Override
            int getAppId() {
                return DefaultMessageType.WECHAT.getAppId();
            }
        },
        QQ(6) {
            @Override
            int getAppId() {
                return DefaultMessageType.QQ.getAppId();
            }
        },
        FACEBOOK(7) {
            @Override
            int getAppId() {
                return DefaultMessageType.FACEBOOK.getAppId();
            }
        },
        TWITTER(8) {
            @Override
            int getAppId() {
                return DefaultMessageType.TWITTER.getAppId();
            }
        },
        LINE(9) {
            @Override
            int getAppId() {
                return DefaultMessageType.LINE.getAppId();
            }
        },
        GMAIL(10) {
            @Override
            int getAppId() {
                return DefaultMessageType.GMAIL.getAppId();
            }
        },
        KAKAOTALK(11) {
            @Override
            int getAppId() {
                return DefaultMessageType.KAKAO.getAppId();
            }
        },
        WHATSAPP(12) {
            @Override
            int getAppId() {
                return DefaultMessageType.WHATSAPP.getAppId();
            }
        },
        SEWELLNESS(0xFE) { // 254
            @Override
            int getAppId() {
                return DefaultMessageType.SE_WELLNESS.getAppId();
            }
        },
        CUSTOM(0XFF);


        private int value;

        ReminderType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void enable(boolean enable) {
            // For types without an override this passes -1 as the app ID.
            ANCS.getInstance().setAppMessageEnable(getAppId(), enable);
        }

        int getAppId() {
            return -1;
        }
    }
}
