/*
 * Small working replacement for the speed-test library (com.brimevia.speedtestlibrary): the test
 * settings, of which the replacement's test has none, so the app's empty object is all it takes.
 */
package com.brimevia.speedtestlibrary.core.config;

import org.json.JSONObject;

public class SpeedtestConfig {

    public SpeedtestConfig(JSONObject json) {
    }
}
