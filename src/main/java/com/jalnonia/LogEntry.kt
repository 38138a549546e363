package com.jalnonia

/** A log entry with its level and time. */
data class LogEntry(
    val level: LogLevel,
    val message: String,
    val timestamp: Long = System.currentTimeMillis(),
)
