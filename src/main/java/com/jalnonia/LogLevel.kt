/*
 * Defines the three severity levels that each LogEntry records with its message.
 */
package com.jalnonia

enum class LogLevel { INFO, WARN, ERROR }
