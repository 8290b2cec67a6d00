package com.calrovia.android.ble.core.serializer;

import java.util.List;

/**
 * Measure data whose payload carries several records; A5Command hands them to the consumer one by
 * one.
 */
public abstract class AbstractMutiMeasureData extends AbstractMeasureData {

    /**
     * Splits one payload into its separate records.
     */
    public abstract List<AbstractMeasureData> decodeList(byte[] data);

    /**
     * Never called for these: decodeList is used instead.
     */
    @Override
    public void decode(byte[] data) {
    }
}
