/*
 * Exposes two fixed string constants, app and buildEnvironment, to JS under the module name
 * GetConfigs.
 */
package com.solvivio.getconfigs;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class GetConfigsModule extends ReactContextBaseJavaModule {

    public GetConfigsModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "GetConfigs";
    }

    @Override
    @Nullable
    public Map<String, Object> getConstants() {
        // A new map is built on each call. Both values are hard-coded, so buildEnvironment is
        // always release.
        final Map<String, Object> constants = new HashMap<>();

        constants.put("app", "solvivio");
        constants.put("buildEnvironment", "release");
        return constants;

    }
}
