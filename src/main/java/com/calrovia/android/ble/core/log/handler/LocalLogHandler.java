/*
 * Prints each Event to the Android log, but only while the "log" entry in ApplicationContext is
 * Boolean true; the event's type supplies the tag and its priority picks the level.
 */
package com.calrovia.android.ble.core.log.handler;

import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.log.Event;

public class LocalLogHandler implements LogHandler {


    @Override
    public void handle(Event event) {
        // The null test must stay first, because casting a missing value and unboxing it would
        // throw NullPointerException.
        if (ApplicationContext.getParams("log") != null && (Boolean) (ApplicationContext.getParams("log"))) {
            int level;
            switch (event.getPriority()) {
                case VERBOSE:
                    level = android.util.Log.VERBOSE;
                    break;
                case INFO:
                    level = android.util.Log.INFO;
                    break;
                case WARNING:
                    level = android.util.Log.WARN;
                    break;
                case ERROR:
                    level = android.util.Log.ERROR;
                    break;
                // Any other priority is printed at DEBUG level.
                default:
                    level = android.util.Log.DEBUG;
            }
            android.util.Log.println(level, event.getType().getTag(), event.getContent());
        }
    }
}
