/*
 * Delivers push events to JavaScript as appPushEvent device events and buffers them in order while
 * no React context is attached. emit and attachReact are synchronized on the emitter, so no event
 * can slip between the queue flush and the switch to direct delivery.
 */
package com.solvivio.push;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.LinkedList;
import java.util.List;

class AppPushEventEmitter {
    static class Event {
        public String provider;
        public String type;
        public WritableMap content;

        public Event(String provider, String type, WritableMap content) {
            this.provider = provider;
            this.type = type;
            this.content = content;
        }
    }

    private List<Event> events = new LinkedList<>();

    private ReactContext reactContext;

    /**
     * Passing null detaches, so later events queue again. With a context, queued events are sent
     * in arrival order and then the queue is replaced.
     */
    public synchronized void attachReact(ReactContext reactContext) {
        this.reactContext = reactContext;
        if (reactContext == null) return;
        for (Event e : events) {
            this.emitToReact(e);
        }
        this.events = new LinkedList<>();
    }

    public synchronized void emit(Event event) {
        if (this.reactContext == null) {
            events.add(event);
        } else {
            this.emitToReact(event);
        }
    }

    private void emitToReact(Event event) {
        WritableMap content = event.content;
        // Provider and type are written into the event's own map, so even a null content yields a
        // payload carrying both keys.
        if (content == null) content = Arguments.createMap();
        content.putString("provider", event.provider);
        content.putString("type", event.type);
        this.reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("appPushEvent", content);
    }
}
