package com.solvivio;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.mockito.MockedStatic;
import org.mockito.Mockito;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Plays React Native's JS side on the JVM: Arguments answer Java-only maps and arrays (the native
 * ones need the JS engine), and every event a module emits is recorded. Close it after use.
 */
public class JsSide implements AutoCloseable {
    /**
     * names and bodies are parallel lists: index i of each describes the same event.
     */
    public final List<String> names = new ArrayList<>();
    public final List<Object> bodies = new ArrayList<>();
    public final ReactApplicationContext context;
    /**
     * onEvent runs after the event is recorded, so it already sees the event in names and bodies.
     */
    public BiConsumer<String, Object> onEvent = (name, body) -> { };
    private final MockedStatic<Arguments> arguments;

    public JsSide(Context application) {
        // CALLS_REAL_METHODS keeps every other Arguments method real; only createMap and
        // createArray are replaced.
        arguments = Mockito.mockStatic(Arguments.class, Mockito.CALLS_REAL_METHODS);
        arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
        arguments.when(Arguments::createArray).thenAnswer(invocation -> new JavaOnlyArray());
        // Every JS module requested is answered with this emitter, so casting to any other
        // JavaScriptModule type throws ClassCastException.
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, body) -> {
            names.add(name);
            bodies.add(body);
            onEvent.accept(name, body);
        };
        context = new ReactApplicationContext(application) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                return type.cast(emitter);
            }
        };
    }

    /** The module named name, created through the app's ReactPackage as React Native would. */
    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        // Each call builds new modules, so two calls for the same name give two different
        // instances.
        for (NativeModule module : new SolvivioPackage().createNativeModules(context)) {
            if (module.getName().equals(name)) return (T) module;
        }
        throw new IllegalArgumentException("no module " + name);
    }

    /** The bodies of the events named name, in order. */
    public List<Object> bodies(String name) {
        List<Object> found = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(name)) found.add(bodies.get(i));
        }
        return found;
    }

    @Override
    public void close() {
        // The static mock belongs to the current thread. Leaving it open makes the next mockStatic
        // of Arguments on that thread fail.
        arguments.close();
    }
}
