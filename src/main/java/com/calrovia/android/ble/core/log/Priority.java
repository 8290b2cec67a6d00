package com.calrovia.android.ble.core.log;

/**
 * Severity levels for log events; Log itself only assigns ERROR, WARNING, INFO and DEBUG.
 */
public enum Priority {
    DEFAULT, ERROR, WARNING, INFO, VERBOSE, DEBUG
}
