/*
 * Holds an ordered list of PageType values and a one-bit type flag, and encodes them as one header
 * byte followed by one command byte per page under PUSH_PAGE_CUSTOM. defaultValue fills the list
 * with nine pages on this same instance. Equality rests only on the command.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class Page extends AbstractConfig {

    List<PageType> pageTypes;
    int type = 0;

    public void setPageTypes(List<PageType> pageTypes) {
        this.pageTypes = pageTypes;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<PageType> getPageTypes() {
        return pageTypes;
    }

    public int getType() {
        return type;
    }

    @Override
    public ByteBuffer createBuffer() {
        // pageTypes must be set, either directly or through defaultValue, before encoding; a null
        // list throws here.
        ByteBuffer buffer = ByteBuffer.allocate(1 + pageTypes.size()).order(ByteOrder.BIG_ENDIAN);
        // page count in the low 7 bits, type in the top bit
        buffer.put((byte) ((pageTypes.size() & 0x7f) | (type << 7)));
        // Pages are written in list order, each as the low byte of its command value.
        Stream.of(pageTypes).map(PageType::getCommand).forEach(b -> {
            buffer.put(b.byteValue());
        });
        return buffer;
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_PAGE_CUSTOM;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // This overwrites any list already set on this object and returns the object itself, so
        // the header for the defaults is 9 with type 0, or 0x89 with type 1.
        pageTypes = Lists.newArrayList(
            PageType.ALIPAY, PageType.STEP, PageType.HEARTRATE, PageType.AEROBICS_RUN_12MINS, PageType.RUNNING, PageType.WALKING, PageType.CYCLING, PageType.WEATHER, PageType.STOPWATCH);
        return Lists.newArrayList(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Page page = (Page) o;
        return getCommand() != null ? getCommand().equals(page.getCommand()) : page.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }


    /**
     * Commands from TIME to TAIJI run 0–29, while the last five constants reuse 0–4, so the byte
     * written for TODAY_SLEEP matches the one for STEP and the byte alone does not tell them
     * apart.
     */
    public enum PageType {
        TIME(0), STEP(1), CALORIE(2), DISTANCE(3), HEARTRATE(4), RUNNING(5), WALKING(6), CYCLING(7), SWIMMING(8),
        BODY_BUILDING(9), CLIMBING(10), DAILY_DATA(11), STOPWATCH(12), WEATHER(13), BATTERY(14), TREADMILL(15),
        ELLIPTICAL(16), AEROBIC_WORKOUT(17), BASKETBALL(18), FOOTBALL(19), BADMINTON(20), VOLLEYBALL(21),
        PING_PONG(22), YOGA(23), GAMING(24), AEROBICS_RUN_12MINS(25), AEROBICS_WALK_6MINS(26), ALIPAY(27), FITNESSDANCE(28), TAIJI(29),
        //今日统计
        TODAY_ACTIVITY(0), TODAY_SLEEP(1), TODAY_HEART_RATE(2), TODAY_WEATHER(3), MUSIC(4);

        private int command;

        PageType(int command) {
            this.command = command;
        }

        public int getCommand() {
            return command;
        }
    }
}
