/*
 * Shared registry mapping a command to a measurement class. create builds a new instance through
 * the class's no-argument constructor, and returns null when the command is unregistered or
 * construction fails.
 */
package com.calrovia.android.ble.core.serializer;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;

import java.util.HashMap;
import java.util.Map;

public class MeasureDataFactory {

    private static MeasureDataFactory measureDataFactory;

    private Map<BasicCommand, Class> map;

    public static MeasureDataFactory getInstance() {
        if (measureDataFactory == null) {
            measureDataFactory = new MeasureDataFactory();
        }
        return measureDataFactory;
    }

    private MeasureDataFactory() {
        map = new HashMap<BasicCommand, Class>();
    }

    public void register(BasicCommand command, Class type) {
        // Registering a command again replaces its class; lookup uses the command's equals and
        // hashCode.
        map.put(command, type);
    }

    public AbstractMeasureData create(BasicCommand command) {
        if (map.get(command) == null) return null;

        try {
            // A class that is not an AbstractMeasureData fails the cast inside the try, so it also
            // yields null.
            return (AbstractMeasureData) map.get(command).newInstance();
        } catch (Exception e) {
            // "NPE" is logged when the exception has no message.
            Log.e(EventType.APP, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            return null;
        }
    }
}
