package com.android.devicecontrol.newrelic.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a method that the monitoring agent leaves out of its transaction traces.
 */
@Target(ElementType.METHOD)
public @interface NewRelicIgnoreTransaction {
}
