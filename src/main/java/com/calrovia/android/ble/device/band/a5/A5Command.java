/*
 * Maps the command codes of the A5 band protocol to enum constants, each holding the byte value
 * that identifies it in a frame. decode turns a received frame into measurement objects through
 * the decoder MeasureDataFactory creates for the constant. A constant may also supply an action
 * that reacts to the frame and a next command to chain after it. Most constants keep the defaults,
 * which return null. The overriding ones mostly build a reply A5TLFrame whose payload starts with
 * the bytes of hex AA01 and write it through the peripheral's link layer, while login and pairing
 * read and change flags kept on the peripheral.
 */
package com.calrovia.android.ble.device.band.a5;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.AbstractMutiMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.serializer.MeasureDataFactory;
import com.calrovia.android.ble.core.serializer.command.IAction;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.DateUtils;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.device.band.model.config.SynchronizeData;

import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public enum A5Command implements BasicCommand<A5Peripheral, A5TLFrame>
{
    //TL Frame信息

    EXCEPTION(0xff),


    /**
     * Returned by fromCommand for any code no constant matches, so callers get a constant rather
     * than null.
     */
    UNKNOWN(0xfe),

    //***********************推送信息****************************//
    /**
     * 实时心率
     */
    REALTIME_HR(0x00),


    /**
     * 全天心率
     */
    HEART_RATE_ALL(0x10),
    PITCH_DATA(0x13),
    /**
     * 运动报告
     */
    SPORT_REPORT_NEW(0x14),

    /**
     * 新增 上传 和 获取 全天数据
     */
    NEW_DAILY_MEASURE_DATA(0x1B),

    /**
     * 血压数据
     */
    PRESSURE_DATA(0x1D),


    //*****************************命令*******************//

    LOGIN(0x62) {
        @Override
        public IAction<A5Peripheral> getAction() {

            // Builds one of three payloads: a recovery payload when the peripheral is binding with
            // the recovery flag set, the stored bind code when binding otherwise, and a time
            // payload when not binding.
            return (frame,peripheral)->{
                byte[] bytes;
                if (peripheral.isBinding()) {
                    byte bindCode;
                    if (peripheral.getRecovery()) {
                        String recovery_mode = "check mode";
                        // The buffer is sized from the string's length in the platform default
                        // charset, so the two bytes of AA01 plus that text fill it exactly.
                        bytes = ByteBuffer.allocate(2 + recovery_mode.getBytes().length)
                                .put(DataUtils.hexStringToBytes("AA01"))
                                .put(recovery_mode.getBytes()).array();
                    } else {
                        bindCode = peripheral.getDeviceInfo().getBindCode();
                        bytes = ByteBuffer.allocate(3).order(ByteOrder.BIG_ENDIAN)
                                .put(DataUtils.hexStringToBytes("AA01"))
                                .put(bindCode).array();
                    }
                } else {
                    // AA01, the serial byte and the trailing byte take four of the nine bytes, so
                    // the UTC bytes and the time zone together must fit in the remaining five or
                    // put throws BufferOverflowException.
                    bytes = ByteBuffer.allocate(9).order(ByteOrder.BIG_ENDIAN)
                            .put(DataUtils.hexStringToBytes("AA01")) //登陆成功SYNC
                            .put((byte) 0x01)     //帧序号
                            .put(DateUtils.getUtcBytes()) //UTC time
                            .put(DateUtils.getTimeZone()) //time zone
                            .put((byte) 0x02)       //double
                            .array();
                }
                A5TLFrame frame1 = new A5TLFrame();
                // The first byte 0x80 has its top bit set, which is the bit A5LLFrame.fromBytes
                // tests to recognise a packet that carries a packet serial number.
                frame1.setPacketSerialNumber(new byte[]{(byte) 0x80, 0x01});
                frame1.setPayload(bytes);
                // The recovery flag must be read here, before it is cleared below, or a recovery
                // login would go out as LOGIN.
                if (peripheral.getRecovery()) {
                    frame1.setCommand(RECOVERY);
                } else {
                    frame1.setCommand(LOGIN);
                }
                frame1.setAckFrame(false);
                // Cleared whichever payload was sent, so the next login falls back to the
                // bind-code or time payload.
                peripheral.setRecovery(false);
                peripheral.getlLayer().writeValue(frame1, null);
            };
        }
    },

    /**
     * 存储到 电子表 里面
     */
    TLV_SETTINGS(0xfb),


    //状态处理
    RECOVERY(253) {
        @Override
        public BasicCommand<A5Peripheral, A5TLFrame> nextCommand(A5Peripheral peripheral) {
            // Leaving recovery clears the flag and drops the link through tempDisconnect; super
            // here is A5Command.nextCommand, so this returns null and no command follows.
            peripheral.setRecovery(false);
            peripheral.tempDisconnect();
            return super.nextCommand(peripheral);
        }
    },
    PACKET_RESPONSE_COMMAND(0x01),

    /**
     * 推送打电话消息
     */
    PUSH_CALL_MESSAGE(0x02),

    /**
     * 推送ANCS消息
     */
    PUSH_ANCS_MESSAGE(0x03),

    PUSH_USER_INFO_TO_PEDOMETER(0x68),
    PUSH_ALARM_CLOCK_TO_PEDOMETER(0x69),
    PUSH_CALLS_TO_REMIND_TO_PEDOMETER(0x6A),
    PUSH_HEART_RATE_DETECTION_PEDOMETER(0x6D),
    PUSH_SEDENTARY_TO_PEDOMETER(0x6E),
    PUSH_ANTI_LOST(0x6F),




    /**
     * 自动测量心率
     */
    PUSH_HEART_DETECTION(0x76),

    PUSH_ATNIGHT(0x77),

    /**
     * 不打扰
     */
    PUSH_DISTURB(0xB3),

    PUSH_MESSAGE_REMINDER_APP_ID_ENABLE(0xB6),

    NEW_EVENT_REMINDER(0xB8),

    PUSH_WEARING_WAY(0x7A),

    /**
     * 表盘
     */
    PUSH_SCREEN_MODE(0x7D),
    PUSH_PAGE_CUSTOM(0x7E),

    //***********************历史数据同步*********************//


    /**
     * 同步睡眠分析结果
     */
    SLEEP_ANALYSIS_RESULT(0x82),

    /**
     * 血氧
     */
    BLOOD_OXYGEN(0x83),

    /**
     * 冥想
     */
    MEDITATION(0x84),

    /**
     * 静息心跳
     */
    RESTING_HEART_RATE(0x85),

    /**
     * 步数历史数据同步
     */
    STEP_HISTORY(0x86),

    /**
     * 步数实时当天数据
     */
    STEP_TODAY(0x88),

    /**
     * 心跳实时当天数据
     */
    HEARTRATE_TODAY(0x89),

    /**
     * 同步结束
     */
    DATA_RECEIVE_END(0x8B){
        @Override
        public IAction<A5Peripheral> getAction() {
            return ((frame, peripheral) -> {
                // The data type sits at payload index 3; SynchronizeData.Type.valueOf can yield
                // null for an unlisted code, which the log line prints as unrecognized instead of
                // dereferencing.
                ByteBuffer buffer = ByteBuffer.wrap(frame.getPayload()).order(ByteOrder.BIG_ENDIAN);
                buffer.position(3);
                SynchronizeData.Type type=SynchronizeData.Type.valueOf(UnsignedBytes.toInt(buffer.get()));
                Log.i(EventType.NOR, peripheral.getId(),"synchronize data finish: " + (type==null?"unregonized data type": type.name()));
                A5TLFrame frame1 =new A5TLFrame();
                frame1.setPacketSerialNumber(frame.getPacketSerialNumber());
                frame1.setAckFrame(false);
                // Acknowledges the end of a sync with four bytes (AA01, the received command's
                // code and 0x01), sent under the same packet serial number and command as the
                // incoming frame.
                ByteBuffer bytes= ByteBuffer.allocate(4)
                        .put(DataUtils.hexStringToBytes("AA01"))
                        .put((byte) frame.getBasicCommand().getCommandValue())
                        .put((byte) 0x01);
                frame1.setPayload(bytes.array());
                frame1.setCommand((A5Command)frame.getBasicCommand());
                peripheral.getlLayer().writeValue(frame1, null);
            });
        }
    },

    /**
     * 同步 睡眠血氧
     */
    SLEEP_BLOOD_OXYGEN(0x8E),


    /**
     * 表盘样式
     */
    PUSH_CLOCK_DIA_STYLE(0xA1),
    PUSH_AUTO_RECOGNITION(0xA2),
    PUSH_EVENT_REMINDER(0xA3),

    PUSH_ENCOURAGE_MULTI(0xA5),
    PUSH_WEATHER(0xA6),

    /**
     * 单位
     */
    PUSH_UNIT(0x78),

    PUSH_TIME_FORMAT(0x79),
    PUSH_HEART_RATE_ALERT(0xA8),

    //***********************跑步相关*********************//
    /**
     * GPS 状态
     */
    PUSH_GPS_STATE(0xA7),

    PUSH_CONTROL_STATUS(0xA9) {
        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, peripheral) -> {
                // AA01 (2 bytes), the command code (1), a zero int (4) and a zero byte (1) fill
                // the 8-byte buffer exactly.
                byte[] bytes = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN)
                        .put(DataUtils.hexStringToBytes("AA01"))
                        .put((byte) PUSH_CONTROL_STATUS.getCommandValue())
                        .putInt(0)
                        .put((byte) 0).array();
                A5TLFrame frame1 = new A5TLFrame();
                frame1.setAckFrame(false);
                frame1.setCommand(PUSH_CONTROL_STATUS);
                frame1.setPayload(bytes);
                // Uses a fixed serial number with the top bit set instead of echoing the incoming
                // frame's, unlike PEDOMETER_DEVICE_INFO and the pairing confirm.
                frame1.setPacketSerialNumber(new byte[] {(byte) 0x80,0x03});
                peripheral.getlLayer().writeValue(frame1, null);
            };
        }
    },

    /**
     * 运动信息
     */
    PUSH_SPORTS_INFO(0xAB),

    /**
     * 游泳信息
     */
    PUSH_SWIMMING_INFO(0xAC),

    /**
     * 语言
     */
    PUSH_LANGUAGE(0xAA),
    /**
     * 功能开关
     */
    PUSH_FUNCTION_SWITCH(0xAD),


    PUSH_MOMBO_PLUS_ENCOURAGE_INFO(0x70),//激励信息
    PUSH_MOMBO_PLUS_HEART_RATE_RANGE(0x71),//心率区间
    /**
     * 通过年龄设置心率
     */
    PUSH_MOMBO_PLUS_HEART_RATE_RANGE_FOR_AGE(0x74),


    QUERY_DEVICE_CONFIG_INFO(0x66){
    },

    /**
     * 设备基本信息
     */
    PEDOMETER_DEVICE_INFO(0x50) {
        @Override
        public IAction<A5Peripheral> getAction() {
            return ((frame, peripheral) -> {
                // Apart from the UTC bytes the fields take 26 bytes (2 + 1 + 4 + 4 + 1 + 4 + 4 +
                // six single bytes), so a 4-byte UTC value fills the 30-byte buffer exactly; the
                // profile values are fixed constants, not read from the peripheral.
                byte[] bytes = ByteBuffer.allocate(30).order(ByteOrder.BIG_ENDIAN)
                        .put(DataUtils.hexStringToBytes("AA01"))
                        .put((byte) PEDOMETER_DEVICE_INFO.getCommandValue())
                        .put(DateUtils.getUtcBytes())//utc 时间
                        .putFloat(75f)//weight
                        .putFloat(1.8f)    //height
                        .put((byte) 1)//sex
                        .putInt(7000)//target
                        .putInt(0)//state
                        .put((byte) 0)//hour
                        .put((byte) 1) //minute
                        .put((byte) 8)
                        .put((byte) 00)
                        .put((byte) 22)
                        .put((byte) 00).array();
                // The connection is marked CONNECTED as soon as the device info request arrives,
                // before the reply is written.
                peripheral.updateConnectStatus(ConnectionState.CONNECTED);
                A5TLFrame frame1 = new A5TLFrame();
                frame1.setAckFrame(false);
                frame1.setCommand(PEDOMETER_DEVICE_INFO);
                frame1.setPayload(bytes);
                frame1.setPacketSerialNumber(frame.getPacketSerialNumber());
                peripheral.getlLayer().writeValue(frame1, null);
            });


        }
    },

    /**
     * 运动日的全天运动数据(计步等)
     */
    DAILY_MEASUREMENT_DATA(0x51) ,
    /**
     * 睡眠数据
     */
    SLEEP_DATA(0x52),

    /**
     * 心率数据
     */
    HEART_RATE_DATA(0x53),

    /**
     * 每小时测量数据
     */
    PER_HOUR_MEASUREMENT_DATA(0x57),


    /**
     * 游泳圈数
     */
    SWIMMING_LAPS(0x64),

    UPLOAD_DEVICE_CONFIG_INFO(0x67),

    RUNNING_STATUS_DATA(0x72),
    RUNNING_HEART_RATE_DATA(0x73),
    HEART_RATE_STATISTICS(0x75),

    RUNNING_CALORIE_DATA(0x7F),
    SPORT_CONTROL(0xAF),
    PEDOMETER_CONTROL(0xC0),
    PEDOMETER_REPORT_APPLY_SPORT_STATUS(0xEB),


    /**
     * 开始，暂停，运动等运动状态设置与通知
     */
    SPORTS_MODE_NOTIFY(0xE1),

    /**
     * 单次最大随动状态等运行时数据
     */
    SPORTS_STATUS_DATA(0xE2),

    /**
     * 配对状态
     */
    PEDOMETER_PARING_STATE(0xE3) {
        @Override
        public BasicCommand<A5Peripheral, A5TLFrame> nextCommand(A5Peripheral peripheral) {
            // Chains the pairing confirmation when confirmBind is true, which the action below
            // sets for any result other than 1 or 2; otherwise it returns null.
            return peripheral.isConfirmBind()?PEDOMETER_PAIRING_CONFIRM:null;
        }

        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, peripheral) -> {
                ByteBuffer buffer = ByteBuffer.wrap(frame.getPayload()).order(ByteOrder.BIG_ENDIAN);
                buffer.position(3);
                // Byte 3 of the payload is the pairing result. 1 means the device cancelled and 2
                // means it unbound; both cases disconnect. Any other value marks the bind as
                // confirmed; 1 and 2 clear that mark.
                int result =UnsignedBytes.toInt(buffer.get());
                peripheral.setConfirmBind(false);
                if (result ==1) {
                    if (peripheral.getBindReceiver() != null) peripheral.getBindReceiver().onReceiveBindState(BindState.CANCELED_BY_DEVICE);
                    // The receiver callback runs before the disconnect, so the listener hears the
                    // bind state while the link is still up.
                    peripheral.disconnect();
                } else if (result == 2) {
                    if (peripheral.getBindReceiver() != null) peripheral.getBindReceiver().onReceiveBindState(BindState.UNBIND_SUCCESS);
                    peripheral.disconnect();
                } else {
                    peripheral.setConfirmBind(true);
                }
            };

        }
    },

    /**
     * 配速数据
     */
    SPORTS_PACE_DATA(0xE4),

    /**
     * 单次最大心率和平均心率数据
     */
    SPORTS_HEART_RATE_DATA(0xE5),

    /**
     * 卡路里数据
     */
    SPORTS_CALORIE_DATA(0xE6),

    HEART_BEAT_DATA(0xE8),


    DEVICE_LOG_INFO(0xEA),


    /**
     *实时数据上传
     */
    NEW_MEASURE_DATA(0xE9),


    /**
     * 配对随机码
     */
    PEDOMETER_PAIRING_RANDOM(0x7B) {
        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, peripheral) -> {
                ByteBuffer buffer = ByteBuffer.wrap(frame.getPayload()).order(ByteOrder.BIG_ENDIAN);
                // Reads exactly six bytes starting at payload index 3, so a payload shorter than
                // nine bytes throws BufferUnderflowException; the bytes are stored as the random
                // number as ASCII text.
                buffer.position(3);
                byte[] bytes = new byte[6];
                buffer.get(bytes);
                Log.i(EventType.APP, peripheral.getId(), new String(bytes));
                peripheral.getDeviceInfo().setRandomNumber(DataUtils.asciiCodeBytes2String(bytes));
                // With bind code 5 the receiver is not asked for the random number, and
                // nextCommand moves straight to PEDOMETER_PAIRING_CONFIRM instead.
                if (peripheral.getBindReceiver() != null && peripheral.getDeviceInfo().getBindCode()!=5) {
                    peripheral.getBindReceiver().onReceiveRandomNumberRequest();
                }

            };
        }

        @Override
        public BasicCommand<A5Peripheral, A5TLFrame> nextCommand(A5Peripheral peripheral) {
            // Any other bind code returns null, so nothing is chained after the random number.
            if (peripheral.getDeviceInfo().getBindCode()==5)
                return PEDOMETER_PAIRING_CONFIRM;
            else
                return null;
        }
    },
    /**
     * 配对确认
     */
    PEDOMETER_PAIRING_CONFIRM(0xE3) {
        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, peripheral) -> {
                // The fixed fields take 13 bytes (AA01, command code, a zero byte, the language
                // byte and two floats), leaving five for the UTC bytes and time zone, the same
                // split as the login time payload.
                byte[] bytes = ByteBuffer.allocate(18).order(ByteOrder.BIG_ENDIAN)
                        .put(DataUtils.hexStringToBytes("AA01"))
                        .put((byte) PEDOMETER_PAIRING_CONFIRM.getCommandValue())
                        .put((byte) 0).put(DateUtils.getUtcBytes())
                        .put(DateUtils.getTimeZone())
                        .put((byte) 2)//语言 double
                        .putFloat(75) //体重 kg
                        .putFloat(1.8f)// 身高
                        .array();
                A5TLFrame frame1 = new A5TLFrame();
                frame1.setAckFrame(false);
                frame1.setPayload(bytes);
                frame1.setPacketSerialNumber(frame.getPacketSerialNumber());
                frame1.setCommand(PEDOMETER_PAIRING_CONFIRM);
                peripheral.getlLayer().writeValue(frame1, null);
                // After writeValue is called, binding ends: the flag is cleared, the peripheral id
                // is recorded as a bonded MAC in the default BleDeviceManager, and the receiver,
                // if set, gets BIND_SUCCESS.
                peripheral.setBinding(false);
                BleDeviceManager.getDefaultManager().addBondedMac(peripheral.getId());
                if (peripheral.getBindReceiver() != null) peripheral.getBindReceiver().onReceiveBindState(BindState.BIND_SUCCESS);
            };
        }

        @Override
        public BasicCommand<A5Peripheral, A5TLFrame> nextCommand(A5Peripheral peripheral) {
            // Pairing continues with PUSH_CONTROL_STATUS, whose action writes the control status
            // reply.
            return  PUSH_CONTROL_STATUS;
        }
    },

    /**
     * 请求同步数据
     */
    REQUEST_DATA( 0xF0),
    /**
     * 音乐播放控制
     */
    MUSIC_CONTROL(0xF2),

    DRINK_WATER_REMINDER(0xF4),

    HEART_PERIOD(0xF6),
    /**
     * 表盘文件推送
     */
    FILE_DIAL_PUSH(0xF9){
        @Override
        public IAction<A5Peripheral> getAction() {
            // Waits one second on RxJava's timer before writing the dial file header; the timer
            // emits on the computation scheduler by default, so writeHeaderFile runs off the
            // calling thread.
            return (frame,peripheral)->{
                //延时1s后写入表盘文件头
               Observable.timer(1, TimeUnit.SECONDS).subscribe(aLong -> peripheral.getlLayer().writeHeaderFile());
            };
        }
    },
    FILE_DIAL_CONFIRM(0xFA){
        @Override
        public IAction<A5Peripheral> getAction() {
            // Returns an action that does nothing rather than the default null, so the frame has
            // an action yet triggers no reply.
            return (frame, peripheral) -> {};
        }
    };

    /**
     * Actions cast this code to byte, so only its low eight bits are sent; every value declared
     * here fits in 0 to 0xFF.
     */
    int commandValue;
    A5Command(int commandValue)
    {
        this.commandValue = commandValue;
    }
    @Override
    public int getCommandValue()
    {
        return commandValue;
    }

    @Override
    public List<AbstractMeasureData> decode(A5TLFrame frame, A5Peripheral peripheral)
    {
        try
        {
            // When the factory returns null, decode returns an empty list without reading the
            // payload.
            AbstractMeasureData abstractMeasureData = MeasureDataFactory.getInstance().create(this);
            if (abstractMeasureData == null) return Collections.emptyList();
            List<AbstractMeasureData> measureDataList;
            if (abstractMeasureData instanceof AbstractMutiMeasureData)
            {
                // decodeList may return null, which is passed on as an empty list.
                measureDataList = Optional.ofNullable(((AbstractMutiMeasureData) abstractMeasureData).decodeList(frame.getPayload()))
                        .orElse(Collections.emptyList());

            } else
            {
                // A single-record decoder fills itself from the payload and is returned as a
                // one-element list.
                abstractMeasureData.decode(frame.getPayload());
                measureDataList = Collections.singletonList(abstractMeasureData);
            }
            Stream.of(measureDataList).forEach(measureData ->
            {
                // Each record from either branch gets a fresh random UUID as its id and the
                // peripheral's device info.
                measureData.setId(UUID.randomUUID().toString());
                measureData.setDeviceInfo(peripheral.getDeviceInfo());
            });

            return measureDataList;
        } catch (Exception e)
        {
            // Any exception while decoding is logged with the raw payload and turned into an empty
            // list, so the error does not reach the caller.
            Log.e(EventType.NOR, peripheral.getId(), e.getMessage() + " for data: " + Arrays.toString(frame.getPayload()));
            return Collections.emptyList();
        }
    }

    /**
     * Scans in declaration order and returns the first match. PEDOMETER_PARING_STATE and
     * PEDOMETER_PAIRING_CONFIRM both use 0xE3, so a lookup of 0xE3 never yields
     * PEDOMETER_PAIRING_CONFIRM. An unused code such as 0x99 gives UNKNOWN.
     */
    public static A5Command fromCommand(int commandValue)
    {

        A5Command[] values = A5Command.values();
        for (A5Command value : values)
        {
            if (value.getCommandValue() == commandValue) return value;
        }
        return A5Command.UNKNOWN;

    }

    /**
     * Default for constants without an override: no action runs for the frame.
     */
    @Override
    public IAction<A5Peripheral> getAction() {
        return null;
    }

    /**
     * No constant in this enum overrides this, so none waits for another command.
     */
    @Override
    public BasicCommand getWaitCommand(A5Peripheral peripheral) {
        return null;
    }

    /**
     * Default end of chain; RECOVERY, PEDOMETER_PARING_STATE, PEDOMETER_PAIRING_RANDOM and
     * PEDOMETER_PAIRING_CONFIRM override it.
     */
    @Override
    public BasicCommand<A5Peripheral, A5TLFrame> nextCommand(A5Peripheral peripheral) {
        return null;
    }
}
