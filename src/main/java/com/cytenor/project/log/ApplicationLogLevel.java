package com.cytenor.project.log;

/** Severity of an application log event. */
public enum ApplicationLogLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
