/*
 * A static logging facade: each level method builds an Event with appId and userId from
 * ApplicationContext, the priority, type, optional MAC, content and current time, then dispatches
 * it. Dispatch goes to every LogHandler that ServiceLoader found when the class was initialised.
 * That list is fixed after loading, so handlers added later are never seen, and with no handlers
 * every event is silently dropped. Each level has an overload without a MAC that passes null.
 */
package com.calrovia.android.ble.core.log;

import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.log.handler.LogHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

public class Log {

    private static List<LogHandler> handlers;

    static {
        // The static block runs once, on first use of Log, and keeps handlers in ServiceLoader
        // discovery order.
        handlers = new ArrayList<>();
        Iterator<LogHandler> iterator = ServiceLoader.load(LogHandler.class).iterator();
        while (iterator.hasNext()) {
            handlers.add(iterator.next());
        }
    }

    public static void i(EventType type, String content) {
        i(type, null, content);
    }

    public static void i(EventType type, String mac, String content) {
        Event event = new Event();
        // appId and userId are read again on every call, so values set later appear in later
        // events.
        event.appId = (String) ApplicationContext.getParams("appId");
        event.userId = (String) ApplicationContext.getParams("userId");
        event.priority = Priority.INFO;
        event.type = type;
        event.mac = mac;
        event.content = content;
        event.ts = System.currentTimeMillis();
        handle(event);
    }

    public static void d(EventType type, String content) {
        d(type, null, content);
    }

    public static void d(EventType type, String mac, String content) {
        Event event = new Event();
        event.appId = (String) ApplicationContext.getParams("appId");
        event.userId = (String) ApplicationContext.getParams("userId");
        event.priority = Priority.DEBUG;
        event.type = type;
        event.mac = mac;
        event.content = content;
        event.ts = System.currentTimeMillis();
        handle(event);
    }

    public static void w(EventType type, String content) {
        w(type, null, content);
    }

    public static void w(EventType type, String mac, String content) {
        Event event = new Event();
        event.appId = (String) ApplicationContext.getParams("appId");
        event.userId = (String) ApplicationContext.getParams("userId");
        event.priority = Priority.WARNING;
        event.type = type;
        event.mac = mac;
        event.content = content;
        event.ts = System.currentTimeMillis();
        handle(event);
    }

    public static void e(EventType type, String content) {
        e(type, null, content);
    }

    public static void e(EventType type, String mac, String content) {
        Event event = new Event();
        event.appId = (String) ApplicationContext.getParams("appId");
        event.userId = (String) ApplicationContext.getParams("userId");
        event.priority = Priority.ERROR;
        event.type = type;
        event.mac = mac;
        event.content = content;
        event.ts = System.currentTimeMillis();
        handle(event);
    }

    /**
     * Dispatch is synchronous on the caller's thread in list order, so an exception from one
     * handler reaches the caller and skips the later handlers.
     */
    public static void handle(Event event) {
        for (LogHandler handler : handlers) {
            handler.handle(event);
        }
    }


}
