package com.lorlevik.frontline.core;

import android.util.Log;

import java.util.ArrayList;

/** Represents access to Android's Log from within a given class.
 */
public final class FrontlineLogger {
	/**
	 * Log.isLoggable rejects tags longer than this on older Android releases.
	 */
	private static final int MAX_LOG_TAG_LENGTH = 23;
	private static final String FRONTLINE_LOG_TAG_PREFIX = "VTG";
	private static final int FRONTLINE_LOG_TAG_PREFIX_LENGTH = FRONTLINE_LOG_TAG_PREFIX.length();
	private static final String SEPARATOR_STRING = ": ";
	private static final int SEPARATOR_STRING_LENGTH = SEPARATOR_STRING.length();
	private static final ArrayList<FrontlineLogger> loggers = new ArrayList<>();

	// log level which applies to all FrontlineLoggers unless it's been changed using
	// Log.setLoggable(). This is a performance optimization -- see isLoggable()
	private static int overallLogLevel;

	/**
	 * Levels at or above minKnownLoggableLevel are loggable and levels at or below
	 * maxKnownNonLoggableLevel are not. Levels in between ask Log once and narrow the range.
	 */
	private int minKnownLoggableLevel, maxKnownNonLoggableLevel;
	private final String tag;
	private final String simpleClassName;
	private final boolean tagIncludesClassName;

	public FrontlineLogger(Class<?> cls) {
		this(cls.getSimpleName());
	}

	private void resetLevels() {
		minKnownLoggableLevel = overallLogLevel;
		maxKnownNonLoggableLevel = Integer.MIN_VALUE;
	}

	/**
	 * Tag examples: "FileUtils" (9 chars) becomes "VTG_FileUtils" (13). A 20-char name gives
	 * 3+1+20 = 24 > 23, so the tag is "VTG" and the class name moves into each message.
	 */
	public FrontlineLogger(String simpleClassName) {
		this.simpleClassName = simpleClassName;
		final int simpleClassNameLength = simpleClassName.length();

		// a log tag may not exceed MAX_LOG_TAG_LENGTH characters
		if (simpleClassNameLength > MAX_LOG_TAG_LENGTH) {
			// the class name goes into the message instead of the tag
			tag = FRONTLINE_LOG_TAG_PREFIX;
			tagIncludesClassName = false;
		}
		else if (simpleClassName.startsWith(FRONTLINE_LOG_TAG_PREFIX)) {
			tag = simpleClassName;
			tagIncludesClassName = true;
		}
		else if (FRONTLINE_LOG_TAG_PREFIX_LENGTH + 1 + simpleClassNameLength <= MAX_LOG_TAG_LENGTH) {
			tag = FRONTLINE_LOG_TAG_PREFIX + "_" + simpleClassName;
			tagIncludesClassName = true;
		}
		else {
			tag = FRONTLINE_LOG_TAG_PREFIX;
			tagIncludesClassName = false;
		}

		// Registered under the class lock so setOverallLogLevel can reset every logger. Loggers
		// are never removed.
		synchronized (FrontlineLogger.class) {
			resetLevels();
			loggers.add(this);
		}
    }

	public static int getOverallLogLevel() {
		return overallLogLevel;
	}

	/** Set the log level which applies to all FrontlineLoggers and reset their cached levels.
	 * @param level the new overall log level
	 */
	public static void setOverallLogLevel(int level) {
		overallLogLevel = level;
		synchronized (FrontlineLogger.class) {
			for (FrontlineLogger logger : loggers) {
				logger.resetLevels();
			}
		}
	}

	/**
	 * Example with overall level INFO (4): WARN (5) returns true without asking Log. If DEBUG (3)
	 * is refused, VERBOSE (2) is then refused without asking.
	 */
	public boolean isLoggable(int level) {
		if (level <= maxKnownNonLoggableLevel) {
			return false;
		}
		if (level >= minKnownLoggableLevel) {
			return true;
		}
		// Results are cached, so later changes to the system log level take effect only after
		// setOverallLogLevel resets the cache.
		boolean loggable = Log.isLoggable(tag, level);
		if (loggable) {
			if (level < minKnownLoggableLevel) {
				minKnownLoggableLevel = level;
			}
		}
		else {
			if (level > maxKnownNonLoggableLevel) {
				maxKnownNonLoggableLevel = level;
			}
		}
        return loggable;
	}

	/** Log a formatted message in this class.
	 * @param logLevel A valid log level, e.g. Log.DEBUG or Log.WARN
	 * @param message Message to be logged
	 */
	public void log(int logLevel, String message, Object... args) {
		log(logLevel, null, message, args);
	}

	/** Log a message and, if non-null, a Throwable exception in this class.
	 * @param logLevel A valid log level, e.g. Log.DEBUG or Log.WARN
	 * @param message Message to be logged
	 * @param throwable Exception to be logged
	 */
	public void log(int logLevel, Throwable throwable, String message, Object... args) {
		if (isLoggable(logLevel)) {
			// The stack trace is appended after formatting so that it is not interpreted as a format string.
			String msg = String.format(message, args);
			if (throwable != null) {
				msg += "\n" + Log.getStackTraceString(throwable);
			}
			Log.println(logLevel, tag, getFormattedMessage(msg));
		}
    }

    /**
     * These short forms log the message as given, without formatting.
     */
    public void e(String message) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, getFormattedMessage(message));
        }
    }

    public void e(String message, Throwable throwable) {
		if (isLoggable(Log.ERROR)) {
			Log.e(tag, getFormattedMessage(message), throwable);
		}
	}

	public void d(String message) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, getFormattedMessage(message));
        }
    }

    public void d(String message, Throwable throwable) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, getFormattedMessage(message), throwable);
        }
    }

    public void v(String message) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(tag, getFormattedMessage(message));
        }
    }

    public void v(String message, Throwable throwable) {
		if (isLoggable(Log.VERBOSE)) {
			Log.v(tag, getFormattedMessage(message), throwable);
		}
	}

	public void i(String message) {
		if (isLoggable(Log.INFO)) {
			Log.i(tag, getFormattedMessage(message));
		}
	}

	public void i(String message, Throwable throwable) {
		if (isLoggable(Log.INFO)) {
			Log.i(tag, getFormattedMessage(message), throwable);
		}
	}

	public void w(String message) {
		if (isLoggable(Log.WARN)) {
			Log.w(tag, getFormattedMessage(message));
		}
	}

	public void w(String message, Throwable throwable) {
		if (isLoggable(Log.WARN)) {
			Log.w(tag, getFormattedMessage(message), throwable);
		}
	}

	private String getFormattedMessage(String message) {
		if (tagIncludesClassName) {
			return message;
		}
		// A null message is spelled out only when the class name is prepended.
		if (message == null) {
			message = "null";
		}
		return simpleClassName + SEPARATOR_STRING + message;
	}
}
