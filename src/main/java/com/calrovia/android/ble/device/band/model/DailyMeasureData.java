/*
 * Decodes band daily and per-hour activity packets into one or more DailyMeasureData records, each
 * holding steps, timestamp, calories, exercise time, distance, status, battery voltage and,
 * optionally, resting heart rate. decodeList reads a 3-byte prefix whose third byte is the
 * command. The three commands listed by getCommand share one record layout. Only
 * NEW_DAILY_MEASURE_DATA adds a header giving the record type, the record count and a status word.
 * decodeList builds fresh instances and leaves the receiver's own fields untouched.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.AbstractMutiMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.Ints;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * @see A5Command#DAILY_MEASUREMENT_DATA
 * @see A5Command#PER_HOUR_MEASUREMENT_DATA
 * @see A5Command#NEW_DAILY_MEASURE_DATA
 */
public class DailyMeasureData extends AbstractMutiMeasureData {

    /**
     * Type given to records decoded from DAILY_MEASUREMENT_DATA; under NEW_DAILY_MEASURE_DATA the
     * type byte is copied from the packet and need not match either constant.
     */
    public static final int AMOUNT_DATA = 1;
    public static final int PER_HOUR_DATA = 2;

    @Override
    public String toString() {
        return "DailyMeasureData(type=" + this.getType() + ", step=" + this.getStep() + ", exerciseAmount=" + this.getExerciseAmount() + ", calories=" + this.getCalories() + ", exerciseTime=" + this.getExerciseTime() + ", distance=" + this.getDistance() + ", voltage=" + this.getVoltage() + ", status=" + this.getStatus() + ", restHeartRate=" + this.getRestHeartRate() + ")";
    }

    /**
     * {@link #AMOUNT_DATA}、{@link #PER_HOUR_DATA}
     */
    private int type = PER_HOUR_DATA;

    /**
     * Step count decoded from three unsigned big-endian bytes, so it spans 0 to 16777215.
     */
    private int step;

    /**
     * 运动量
     */
    private double exerciseAmount;

    /**
     * Raw 3-byte amount scaled by ten to the power of the packet's signed scale byte; see
     * decodeList.
     */
    private double calories = 0;

    /**
     * 锻炼时间
     */
    private int exerciseTime;

    /**
     * 距离
     */
    private int distance;

    /**
     * 电池电压，=1.6V+voltage/100
     */
    private float voltage;

    /**
     * Unsigned per-record status byte, separate from the 2-byte header status that decodeList uses
     * to decide whether a resting heart rate follows.
     */
    private int status;

    /**
     * Left at 0 unless bit 0 of the header status is set, and only NEW_DAILY_MEASURE_DATA packets
     * carry that header.
     */
    private int restHeartRate;


    @Override
    public List<AbstractMeasureData> decodeList(byte[] bytes) {

        List<AbstractMeasureData> measureDataList = new ArrayList<>();
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);

        //use bb.position(2); jump forward two bytes to pass the packet header
        ((Buffer) byteBuffer).position(2);

        // The third byte is the command; it decides both the header layout and each record's type.
        byte command = byteBuffer.get();

        // These defaults describe the older commands: one record, a header status of 0 so no
        // heart-rate byte is read, and a type derived from the command.
        int dataTypeNumber = 1;
        int status = 0;
        int dataType = 0;
        if (command == A5Command.NEW_DAILY_MEASURE_DATA.getCommandValue()) {

            dataType = UnsignedBytes.toInt(byteBuffer.get());
            dataTypeNumber = UnsignedBytes.toInt(byteBuffer.get());
            // Signed 16-bit header status; only bit 0 is consulted below.
            status = byteBuffer.getShort();
        }

        // A count of 0 yields an empty list; each pass consumes one record in order, so records
        // must sit back to back in the buffer.
        int length = dataTypeNumber;
        while (length > 0) {

            DailyMeasureData dailyMeasureData = new DailyMeasureData();
            if (command == A5Command.NEW_DAILY_MEASURE_DATA.getCommandValue()) {

                dailyMeasureData.type = dataType;
            } else {

                dailyMeasureData.type = command == A5Command.DAILY_MEASUREMENT_DATA.getCommandValue() ? AMOUNT_DATA : PER_HOUR_DATA;
            }
            // The zero high byte turns the three packet bytes into an unsigned 24-bit value; e.g.
            // 0x00 0x27 0x10 gives 10000.
            dailyMeasureData.step = Ints.fromBytes((byte) 0, byteBuffer.get(), byteBuffer.get(), byteBuffer.get());
            dailyMeasureData.utc = byteBuffer.getInt();
            ((Buffer) byteBuffer).position(byteBuffer.position() + 2);
            // Scale is a signed exponent that applies to the unsigned 24-bit amount that follows.
            byte scale = byteBuffer.get();
            byte[] amountBytes = new byte[4];
            amountBytes[0] = 0x00;
            amountBytes[1] = byteBuffer.get();
            amountBytes[2] = byteBuffer.get();
            amountBytes[3] = byteBuffer.get();

            // E.g. amount bytes 0x00 0x04 0xD2 (1234) with a scale of -1 give 123.4; a scale of 0
            // leaves the amount unchanged.
            dailyMeasureData.calories = Ints.fromByteArray(amountBytes) * Math.pow(10, scale);
            // Exercise time and distance are read as signed 16-bit values, so raw values above
            // 32767 come out negative.
            dailyMeasureData.exerciseTime = byteBuffer.getShort();
            dailyMeasureData.distance = byteBuffer.getShort();
            dailyMeasureData.status = UnsignedBytes.toInt(byteBuffer.get());
            int voltage = UnsignedBytes.toInt(byteBuffer.get());
            // E.g. a raw byte of 150 gives 1.6 + 1.5 = 3.1.
            dailyMeasureData.voltage = 1.6f + voltage / 100f;

            // When this bit is set, each record carries one extra trailing byte, making it 20
            // bytes instead of 19, so this read must happen before the next record starts.
            if ((status & 0x01) == 0x01) {

                dailyMeasureData.restHeartRate = UnsignedBytes.toInt(byteBuffer.get());

                Log.i(EventType.NOR, status + " " + dailyMeasureData.restHeartRate + " " + byteBuffer.position() + " " + bytes.length);
            }

            measureDataList.add(dailyMeasureData);
            length--;
        }
        return measureDataList;
    }

    @Override
    public List<BasicCommand> getCommand() {
        // All three commands come here because decodeList branches on the command byte itself.
        return Lists.newArrayList(A5Command.DAILY_MEASUREMENT_DATA, A5Command.PER_HOUR_MEASUREMENT_DATA, A5Command.NEW_DAILY_MEASURE_DATA);
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setExerciseAmount(double exerciseAmount) {
        this.exerciseAmount = exerciseAmount;
    }

    public void setExerciseTime(int exerciseTime) {
        this.exerciseTime = exerciseTime;
    }

    public void setRestHeartRate(int restHeartRate) {
        this.restHeartRate = restHeartRate;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVoltage(float voltage) {
        this.voltage = voltage;
    }


    public int getType() {
        return this.type;
    }

    public int getStep() {
        return this.step;
    }

    public double getExerciseAmount() {
        return this.exerciseAmount;
    }

    public double getCalories() {
        return this.calories;
    }

    public int getExerciseTime() {
        return this.exerciseTime;
    }

    public int getDistance() {
        return this.distance;
    }

    public float getVoltage() {
        return this.voltage;
    }

    public int getStatus() {
        return this.status;
    }

    public int getRestHeartRate() {
        return this.restHeartRate;
    }
}
