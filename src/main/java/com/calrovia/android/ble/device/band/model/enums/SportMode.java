/*
 * Resolves device sport type codes to modes and says which fields a workout record for each mode
 * carries. Each constant holds a lookup type and a second code returned by getGlobalType. getFlag
 * reads a flag word from a ByteBuffer, and the predicates that take an int test single bits of
 * such a word. The base methods give the defaults, and RUNNING, RIDING, SWIMMING and FOOTBALL
 * override some of them.
 */
package com.calrovia.android.ble.device.band.model.enums;

import java.nio.ByteBuffer;

public enum SportMode {
    UN_KNOW(0, 0),

    /**
     * Running reports no distance or speed and always reports frequency, whatever the flag. skip()
     * returns 2 here instead of the default 0.
     */
    RUNNING(1, 1) {
        @Override
        public boolean hasDistance(int flag) {
            return false;
        }

        @Override
        public boolean hasSpeed() {
            return false;
        }

        @Override
        public boolean hasFrequency(int flag) {
            return true;
        }

        @Override
        public int skip() {
            return 2;
        }

    }, //跑步 跑步(不带跳)
    HEALTH_WALKING(2, 2), //健身走


    /**
     * Riding keeps every default except steps.
     */
    RIDING(3, 3) {
        @Override
        public boolean hasStep() {
            return false;
        }

    }, //骑车
    /**
     * Swimming uses a 4-byte flag with bit 0 for distance, bit 1 for stroke, bit 2 for swolf, bit
     * 3 for arm pull and bit 4 for target. For example, flag 21 (0b10101) gives distance, swolf
     * and target, but not stroke or arm pull.
     */
    SWIMMING(4, 4) {
        @Override
        public int getFlag(ByteBuffer buffer) {
            // Reads four bytes where every other mode reads two, so the buffer position advances
            // by 4 instead of 2.
            return buffer.getInt();
        }

        @Override
        public boolean hasDistance(int flag) {
            return (flag & 0x01) == 1;
        }

        @Override
        public boolean hasSwimStoke(int flag) {
            return ((flag >> 1) & 0x01) == 1;
        }

        @Override
        public boolean hasSwimSwolf(int flag) {
            return ((flag >> 2) & 0x01) == 1;
        }

        @Override
        public boolean hasTarget(int flag) {
            return ((flag >> 4) & 0x01) == 1;
        }

        @Override
        public boolean hasStatus() {
            return false;
        }

        @Override
        public boolean hasStep() {
            return false;
        }

        @Override
        public boolean hasSpeed() {
            return false;
        }

        @Override
        public boolean hasHeartRates() {
            return false;
        }

        // SWIMMING is the only mode that reports laps.
        @Override
        public boolean hasLap() {
            return true;
        }

        @Override
        public boolean hasArmPull(int flag) {
            return ((flag >> 3) & 0x01) == 1;
        }
    }, //泳池游泳
    BODYBUILDING(5, 5), //健身房
    /**
     * Shares global type 1 with RUNNING but takes none of RUNNING's overrides, so distance and
     * speed stay reported and frequency follows flag bit 0.
     */
    NEW_RUNNING(6, 1), //跑步 跑步(带跳)
    TREADMILL(7, 15), //跑步机
    ELLIPTICAL(8, 16), //椭圆机
    AEROBIC(9, 0) {

    }, //有氧跑步
    BASKETBALL(10, 6), // 篮球
    /**
     * Football moves target to bit 2 and adds max pitch heart rate on bit 1 and max sprint speed
     * on bit 3. Bit 0 still means frequency through the default. For example, flag 6 (0b0110)
     * gives heart rate and target but no sprint speed.
     */
    FOOTBALL(11, 7) {

        @Override
        public boolean hasTarget(int flag) {
            return ((flag >> 2) & 0x01) == 1;
        }

        @Override
        public boolean hasMaxSprintSpeed(int flag) {
            return ((flag >> 3) & 0x01) == 1;
        }

        @Override
        public boolean hasMaxPitchHeartRate(int flag) {
            return ((flag >> 1) & 0x01) == 1;
        }
    }, // 足球
    BADMINTON(12, 8), // 羽毛球
    VOLLEYBALL(13, 9), // 排球
    PING_PONG(14, 10), // 乒乓球
    YOGA(15, 11), // 瑜伽
    E_SPORT(16, 12), // 电竞
    /**
     * From here on every mode has global type 0, the same as UN_KNOW and AEROBIC.
     */
    AEROBICS_RUN_12MINS(17, 0), // 跑12分钟
    AEROBICS_WALK_6MINS(18, 0), // 走6分钟
    FITNESS_DANCE(19, 19), // 跳舞健身
    TAIJI(20, 20), // 打太极
    CRICKET(21, 0), // 板球
    ROWING_MACHINE(22, 0), // 划船机
    SPINNING(23, 0), // 动感单车
    INDOOR_RIDING(24, 0), // 室内骑行
    FREE_SPORT(25, 0), // 自由运动
    /**
     * No constant has type 26, so fromType(26) yields UN_KNOW.
     */
    SKIPPING_ROPE(27, 0), // 跳绳
    CLIMBING(28, 0), // 攀岩
    hockey(29, 0), // 曲棍球
    tennis(30, 0), // 网球
    HILT(31, 0), // 击剑
    INDOOR_WALKER(32, 0), // 室内漫步
    RIDING_HORSE(33, 0), // 骑马
    shuttlecock(34, 0), // 毽球
    BOXING(35, 0), // 拳击
    FIELD_RUN(36, 0), // 野外越野跑
    SKIING(37, 0), // 滑雪
    gymnastics(38, 0), // 体操
    ICE_HOCKEY(39, 0), // 冰球
    Taekwondo(40, 0), // 跆拳道
    WALKING_MACHINE(41, 0), // 走步机
    ON_FOOT(42, 0), // 步行
    DANCE(43, 0), // 舞蹈
    track_and_field(44, 0), // 田径
    ABS_BACK(45, 0), // 腹背
    KARATE(46, 0), // 空手道
    RELAX(47, 0), // 放松
    CROSS(48, 0), // 交叉配合
    Pilates(49, 0), // 普拉提
    CROSS_MATCHING(50, 0), //  交叉配合
    FUNCTIONAL(51, 0), // 功能性训练
    PYGSICAL(52, 0), // 身体训练
    SHOTTING(53, 0), // 射击运动
    softness(54, 0), // 柔道
    MIX_OXYGEN(55, 0), // 混合有氧
    LATIN(56, 0), // 拉丁舞
    STREET_DANCE(57, 0), // 街舞
    FREE_BOXING(58, 0), // 自由搏击
    BALLET(59, 0), // 芭蕾
    AUSTRIA_FOOTBALL(60, 0), // 奥地利足球
    KONGFU(61, 0), // 功夫
    CLIMB_FLOOR(62, 0), // 攀爬楼梯
    HAND_BALL(63, 0), // 手球
    BASE_BALL(64, 0), // 棒球
    BOWLING(65, 0), // 保龄球
    Squash(66, 0), // 壁球
    CURLING(67, 0), // 冰壶
    HUNTING(68, 0), // 狩猎
    BOARD_SKIING(69, 0), // 滑板滑雪
    ARDER_SPORT(70, 0), // 弓术运动
    AMERICA_FOOTBALL(71, 0), // 美式足球
    handcar(72, 0), // 手推车
    FISHING(73, 0), // 钓鱼
    Frisbee(74, 0), // 飞盘
    rugby(75, 0), // 橄榄球
    GOLF(76, 0), // 高尔夫球
    STYLE_DANCE(77, 0), // 民族舞蹈
    MOUNT_SKIING(78, 0), // 山岳滑雪
    ON_SNOW_SPORT(79, 0), // 雪上运动
    MEDIATION(80, 0), // 冥想
    CORE_TRAINING(81, 0), // 核心训练
    SKATING(82, 0), // 溜冰
    FITNESS_GAME(83, 0), // 健身游戏
    FITNESS_gymnastics(84, 0), // 健身体操
    GROUP_gymnastics(85, 0), // 团体体操
    BOXING_gymnastics(86, 0), // 搏击体操
    LONG_HOCKEY(87, 0), // 长曲棍球
    FOAM_ROLLER(88, 0), // 泡沫轴辊
    Wrestling(89, 0), // 摔跤
    SWORD(90, 0), // 剑术
    SOFTBALL(91, 0), // 垒球
    horizontal_bar(92, 0), // 单杠
    horizontal_double_bar(93, 0), // 双杠
    SKIDDING(94, 0), // 轮滑
    HULA_HOOP(95, 0), // 呼啦圈
    dart(96, 0), // 飞镖
    pickleball(97, 0), // 匹克球
    sit_up(98, 0), // 仰卧起坐
    Stepping(99, 0), // 踏步
    INDOOR_SWIM(100, 0), // 室内游泳
    ;
    /**
     * Each constant has a distinct type, which makes it a usable key for fromType. globalType is
     * not unique: several constants share 0 or 1.
     */
    private int type;
    private int globalType;

    SportMode(int type, int global) {
        this.type = type;
        this.globalType = global;
    }

    /**
     * Does a linear scan and returns the first match. Any code with no constant yields UN_KNOW
     * rather than null.
     */
    public static SportMode fromType(int type) {
        for (SportMode sportMode : values()) {
            if (sportMode.type == type)
                return sportMode;
        }
        return UN_KNOW;
    }

    public int getType() {
        return type;
    }

    public int getGlobalType() {
        return globalType;
    }

    /**
     * getShort reads two bytes in the buffer's byte order and sign-extends them. Raw bytes 0xFFFF
     * therefore become -1, and every bit tested on -1 reads as set.
     */
    public int getFlag(ByteBuffer buffer) {
        return buffer.getShort();
    }

    /**
     * By default distance is reported whatever the flag says.
     */
    public boolean hasDistance(int flag) {
        return true;
    }

    public boolean hasSwimStoke(int flag) {
        return false;
    }

    public boolean hasSwimSwolf(int flag) {
        return false;
    }

    /**
     * In the default layout bit 0 is frequency and bit 1 is target. For example, flag 3 reports
     * both, and flag 2 reports only target.
     */
    public boolean hasTarget(int flag) {
        return ((flag >> 1) & 0x01) == 1;
    }

    public boolean hasArmPull(int flag) {
        return false;
    }

    public boolean hasStatus() {
        return true;
    }

    public boolean hasStep() {
        return true;
    }

    public boolean hasSpeed() {
        return true;
    }

    public boolean hasHeartRates() {
        return true;
    }

    public boolean hasLap() {
        return false;
    }

    /**
     * Only RUNNING overrides this, returning true whatever the flag says.
     */
    public boolean hasFrequency(int flag) {
        return (flag & 0x01) == 1;
    }

    /**
     * Returns 0 for every mode except RUNNING, which returns 2.
     */
    public int skip() {
        return 0;
    }

    /**
     * Both this and hasMaxSprintSpeed return false for every mode except FOOTBALL.
     */
    public boolean hasMaxPitchHeartRate(int flag) {
        return false;
    }

    public boolean hasMaxSprintSpeed(int flag) {
        return false;
    }
}
