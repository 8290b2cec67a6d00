/*
 * Builds the payload that tells the band, for each listed sport mode, whether auto-recognition is
 * on. Each mode is written as two bytes, its type then 1 or 0. defaultValue fills the list with
 * three enabled modes and returns this object. equals and hashCode compare only the command, which
 * is constant.
 */
package com.calrovia.android.ble.device.band.model.config;

import android.util.Pair;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.serializer.DataType;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.device.band.a5.A5Command;
import com.calrovia.android.ble.device.band.model.enums.SportMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

@DataType
public class AutoRecognitionSport extends AbstractConfig {
    /**
     * Must be set, by setSportModes or defaultValue, before createBuffer runs, since its size is
     * read there.
     */
    List<Pair<Boolean, SportMode>> sportModes;

    public void setSportModes(List<Pair<Boolean, SportMode>> sportModes) {
        this.sportModes = sportModes;
    }

    public List<Pair<Boolean, SportMode>> getSportModes() {
        return sportModes;
    }

    @Override
    public ByteBuffer createBuffer() {
        // Two bytes per entry, so three entries allocate six bytes.
        ByteBuffer buffer = ByteBuffer.allocate(sportModes.size() * 2).order(ByteOrder.BIG_ENDIAN);
        Stream.of(sportModes).forEach(item -> buffer.put((byte) item.second.getType()).put((byte) (item.first ? 1 : 0)));
        return buffer;
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_AUTO_RECOGNITION;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Mutates this instance rather than building a new one, then returns it as a one-element
        // list.
        sportModes = Lists.newArrayList(
                new Pair<>(true, SportMode.RUNNING),
                new Pair<>(true, SportMode.NEW_RUNNING),
                new Pair<>(true, SportMode.HEALTH_WALKING)
        );
        return Lists.newArrayList(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AutoRecognitionSport that = (AutoRecognitionSport) o;
        // getCommand always returns the same constant, so any two AutoRecognitionSport instances
        // compare equal.
        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
