/*
 * Small working replacement for the speed-test library (com.brimevia.speedtestlibrary): the
 * telemetry settings, read from res/raw/telemetry_config. The replacement sends no telemetry.
 */
package com.brimevia.speedtestlibrary.core.config;

public class TelemetryConfig {
}
