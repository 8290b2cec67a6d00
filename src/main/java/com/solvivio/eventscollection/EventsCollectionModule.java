/*
 * Exposes one JS method that returns the device serial from DeviceUuidFactory and starts
 * EventsAgentBackgroundWorksService, passing it the requested timeout.
 */
package com.solvivio.eventscollection;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.solvivio.DeviceUuidFactory;

public class EventsCollectionModule extends ReactContextBaseJavaModule {

    public EventsCollectionModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "EventsCollection";
    }

    @ReactMethod
    public void startBackgroundWorks(int time, Promise promise) {
        // The promise is resolved before the service is started, so JS already holds the serial if
        // startService later throws.
        promise.resolve(DeviceUuidFactory.getDeviceSerial(getReactApplicationContext()));
        Intent intent = new Intent(getReactApplicationContext(), EventsAgentBackgroundWorksService.class);
        Bundle bundle = new Bundle();
        // The service reads the value under the key timeout. It is passed on as given, with no
        // unit or range check.
        bundle.putInt("timeout", time);
        intent.putExtras(bundle);
        getReactApplicationContext().startService(intent);
    }

}
