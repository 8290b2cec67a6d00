/*
 * Decodes a band's sport summary frame into a flat set of workout figures. decode reads a
 * big-endian frame whose third byte is the command type, and that type picks the layout.
 * SPORT_REPORT_NEW has a fixed layout. The two status-data commands have a variable layout whose
 * optional sections are chosen by the SportMode's capability methods and by a flag read through
 * it. getCommand lists the three commands this model decodes. The setters, getters and toString
 * only hold and show the decoded values.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.Ints;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.device.band.a5.A5Command;
import com.calrovia.android.ble.device.band.model.enums.SportMode;
import com.calrovia.android.ble.device.band.model.enums.SportState;

import io.reactivex.Observable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class SportReport extends AbstractMeasureData {
    /**
     * Set from the frame, or fixed to RUNNING for RUNNING_STATUS_DATA; its has* methods decide
     * which later sections decode reads.
     */
    private SportMode sportMode;
    private int subMode;
    /**
     * Number of start/end pairs that follow in a status frame, and so the size of states.
     */
    private int suspendTimes;
    /**
     * Stays null unless a setter or a status-frame decode fills it.
     */
    private List<SportState> states;
    private int sportTime;
    /**
     * Set to -1 when the three step bytes are all 0xFF.
     */
    private int step;
    private int calories;
    private int maxHr;
    private int avgHr;
    private int maxStepFreq;
    private int avgStepFreq;
    private int maxSpeed;
    private int avgSpeed;
    private int distance;
    private int laps;
    private int targetState;
    private int targetType;
    private int targetValue;
    private int maxPitchHeartRate;
    private int maxSprintSpeed;
    private int swolf;
    private int stroke;
    private int armPull;

    public void setArmPull(int armPull) {
        this.armPull = armPull;
    }

    public void setAvgHr(int avgHr) {
        this.avgHr = avgHr;
    }

    public void setAvgSpeed(int avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public void setAvgStepFreq(int avgStepFreq) {
        this.avgStepFreq = avgStepFreq;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setLaps(int laps) {
        this.laps = laps;
    }

    public void setMaxHr(int maxHr) {
        this.maxHr = maxHr;
    }

    public void setMaxPitchHeartRate(int maxPitchHeartRate) {
        this.maxPitchHeartRate = maxPitchHeartRate;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setMaxSprintSpeed(int maxSprintSpeed) {
        this.maxSprintSpeed = maxSprintSpeed;
    }

    public void setMaxStepFreq(int maxStepFreq) {
        this.maxStepFreq = maxStepFreq;
    }

    public void setSportMode(SportMode sportMode) {
        this.sportMode = sportMode;
    }

    public void setSportTime(int sportTime) {
        this.sportTime = sportTime;
    }

    public void setStates(List<SportState> states) {
        this.states = states;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setStroke(int stroke) {
        this.stroke = stroke;
    }

    public void setSubMode(int subMode) {
        this.subMode = subMode;
    }

    public void setSuspendTimes(int suspendTimes) {
        this.suspendTimes = suspendTimes;
    }

    public void setSwolf(int swolf) {
        this.swolf = swolf;
    }

    public void setTargetState(int targetState) {
        this.targetState = targetState;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public void setTargetValue(int targetValue) {
        this.targetValue = targetValue;
    }

    @Override
    public String toString() {
        return "SportReport(sportMode=" + this.getSportMode() + ", subMode=" + this.getSubMode() + ", suspendTimes=" + this.getSuspendTimes() + ", states=" + this.getStates() + ", sportTime=" + this.getSportTime() + ", step=" + this.getStep() + ", calories=" + this.getCalories() + ", maxHr=" + this.getMaxHr() + ", avgHr=" + this.getAvgHr() + ", maxStepFreq=" + this.getMaxStepFreq() + ", avgStepFreq=" + this.getAvgStepFreq() + ", maxSpeed=" + this.getMaxSpeed() + ", avgSpeed=" + this.getAvgSpeed() + ", distance=" + this.getDistance() + ", laps=" + this.getLaps() + ", targetState=" + this.getTargetState() + ", targetType=" + this.getTargetType() + ", targetValue=" + this.getTargetValue() + ", maxPitchHeartRate=" + this.getMaxPitchHeartRate() + ", maxSprintSpeed=" + this.getMaxSprintSpeed() + ", swolf=" + this.getSwolf() + ", stroke=" + this.getStroke() + ", armPull=" + this.getArmPull() + ")";
    }

    public SportMode getSportMode() {
        return sportMode;
    }

    public int getSubMode() {
        return subMode;
    }

    public int getSuspendTimes() {
        return suspendTimes;
    }

    public List<SportState> getStates() {
        return states;
    }

    public int getSportTime() {
        return sportTime;
    }

    public int getStep() {
        return step;
    }

    public int getCalories() {
        return calories;
    }

    public int getMaxHr() {
        return maxHr;
    }

    public int getAvgHr() {
        return avgHr;
    }

    public int getMaxStepFreq() {
        return maxStepFreq;
    }

    public int getAvgStepFreq() {
        return avgStepFreq;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public int getAvgSpeed() {
        return avgSpeed;
    }

    public int getDistance() {
        return distance;
    }

    public int getLaps() {
        return laps;
    }

    public int getTargetState() {
        return targetState;
    }

    public int getTargetType() {
        return targetType;
    }

    public int getTargetValue() {
        return targetValue;
    }

    public int getMaxPitchHeartRate() {
        return maxPitchHeartRate;
    }

    public int getMaxSprintSpeed() {
        return maxSprintSpeed;
    }

    public int getSwolf() {
        return swolf;
    }

    public int getStroke() {
        return stroke;
    }

    public int getArmPull() {
        return armPull;
    }

    @Override
    public void decode(byte[] data) {
        // Position 2 skips the first two header bytes, so the next byte read is the command type.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).position(2);
        int type = UnsignedBytes.toInt(buffer.get());
        // The fixed layout reads, in order: mode, sub-mode, UTC, one unused int, sport time, step,
        // distance, a two-byte calories field, average then maximum heart rate, average step
        // frequency, one skipped byte and average speed.
        if (type == A5Command.SPORT_REPORT_NEW.getCommandValue()) {
            this.sportMode = SportMode.fromType(UnsignedBytes.toInt(buffer.get()));
            this.subMode = UnsignedBytes.toInt(buffer.get());
            this.utc = buffer.getInt();
            // Read only to move past four bytes.
            buffer.getInt();
            this.sportTime = buffer.getShort();
            this.step = buffer.getInt();
            this.distance = buffer.getInt();
            this.calories = buffer.getShort();
            this.avgHr = UnsignedBytes.toInt(buffer.get());
            this.maxHr = UnsignedBytes.toInt(buffer.get());
            this.avgStepFreq = buffer.getShort();
            // The byte is consumed and discarded to keep the following short aligned.
            UnsignedBytes.toInt(buffer.get());
            this.avgSpeed = buffer.getShort();
        } else {
            // This frame carries mode and sub-mode bytes, then a mode-specific number of bytes
            // that sportMode.skip() says to pass over.
            if (type == A5Command.SPORTS_STATUS_DATA.getCommandValue()) {
                this.sportMode = SportMode.fromType(UnsignedBytes.toInt(buffer.get()));
                this.subMode = UnsignedBytes.toInt(buffer.get());
                ((Buffer) buffer).position(buffer.position() + sportMode.skip());
            }
            // This frame carries no mode bytes, so running with sub-mode 1 is assumed. For any
            // other type, sportMode must already be set, because getFlag is called on it next.
            if (type == A5Command.RUNNING_STATUS_DATA.getCommandValue()) {
                sportMode = SportMode.RUNNING;
                subMode = 1;
            }
            // The flag read here, together with the mode, gates every section from distance
            // onward.
            int flag = sportMode.getFlag(buffer);
            if (sportMode.hasStatus()) {
                // The pause count has to be read before the loop below, which uses it as its
                // length.
                this.suspendTimes = UnsignedBytes.toInt(buffer.get());
            }
            if (sportMode.hasStatus()) {
                states = new ArrayList<>();
                // Observable.range with no scheduler emits 0 to suspendTimes-1 on this thread, so
                // all reads finish before the next line. For example, a count of 2 reads 16 bytes.
                Observable.range(0, suspendTimes).subscribe(index -> {
                    SportState state = new SportState();
                    state.setStart(buffer.getInt());
                    state.setEnd(buffer.getInt());
                    states.add(state);
                });
                // The workout start comes from the first pair. A count of 0 leaves states empty,
                // and get(0) then throws IndexOutOfBoundsException.
                this.utc = states.get(0).getStart();
            } else {
                this.utc = buffer.getInt();
                // Read only to move past four bytes, as in the fixed layout.
                buffer.getInt();
            }
            this.sportTime = buffer.getShort();
            if (sportMode.hasLap()) {
                this.laps = buffer.getShort();
            }
            if (sportMode.hasStep()) {
                // The step count is a three-byte big-endian value with a zero high byte added. For
                // example, bytes 00 01 F4 give 500.
                int value = Ints.fromBytes((byte) 0, buffer.get(), buffer.get(), buffer.get());
                step = value == 0xffffff ? -1 : value;
            }
            // Calories take four bytes here, against two in the fixed layout.
            this.calories = buffer.getInt();
            if (sportMode.hasHeartRates()) {
                this.maxHr = UnsignedBytes.toInt(buffer.get());
                this.avgHr = UnsignedBytes.toInt(buffer.get());
            }
            if (sportMode.hasSpeed()) {
                this.maxSpeed = buffer.getShort();
                this.avgSpeed = buffer.getShort();
            }

            // Each of these reads moves the position, so the order of the checks must match the
            // frame's section order.
            if (sportMode.hasDistance(flag))
                this.distance = buffer.getInt();
            if (sportMode.hasFrequency(flag)) {
                this.maxStepFreq = UnsignedBytes.toInt(buffer.get());
                this.avgStepFreq = UnsignedBytes.toInt(buffer.get());
            }
            if (sportMode.hasSwimStoke(flag))
                this.stroke = UnsignedBytes.toInt(buffer.get());
            if (sportMode.hasSwimSwolf(flag))
                this.swolf = buffer.get();
            if (sportMode.hasArmPull(flag))
                this.armPull = buffer.getInt();
            if (sportMode.hasMaxPitchHeartRate(flag))
                this.maxPitchHeartRate = UnsignedBytes.toInt(buffer.get());
            // The target section is seven bytes: a state byte, a two-byte type and a four-byte
            // value.
            if (sportMode.hasTarget(flag)) {
                this.targetState = UnsignedBytes.toInt(buffer.get());
                this.targetType = buffer.getShort();
                this.targetValue = buffer.getInt();
            }
            if (sportMode.hasMaxSprintSpeed(flag)) {
                this.maxSprintSpeed = buffer.getShort();
            }
        }
    }

    @Override
    public List<BasicCommand> getCommand() {
        return Lists.newArrayList(A5Command.SPORTS_STATUS_DATA, A5Command.RUNNING_STATUS_DATA, A5Command.SPORT_REPORT_NEW);
    }
}
