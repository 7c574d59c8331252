/*
 * Writes messages to the Android log under one of five levels, with every shorter logMessage
 * overload filling in the default tag, a null exception and Debug level before reaching the full
 * overload, which appends the exception's stack text built by getExceptionStack.
 */
package com.valrotia.carseatmonitor.service;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CSLogging {
	private static final String DEFAULT_TAG = "CarSeatMonitor";
	private static final boolean DEBUG = true;
	private static final int DEFAULT_LOG_LEVEL = Log.DEBUG;
	private static final int ACTIVE_LOG_LEVEL = Log.VERBOSE;

	public static void logMessage(String message ) {
		logMessage(DEFAULT_TAG,message,null, DEFAULT_LOG_LEVEL);
	}
	
	public static void logMessage(String tag, String message ) {
		logMessage(tag,message,null, DEFAULT_LOG_LEVEL);
	}
	
	public static void logMessage(String tag, String message, int logLevel  ) {
		logMessage(tag,message,null, logLevel);		
	}

	/**
	 * When an exception is given without a level, the entry is logged as an error.
	 */
	public static void logMessage(String tag, String message, Exception exception ) {
		logMessage(tag, message, exception,Log.ERROR);
	}
	
	public static void logMessage(String tag, String message, Exception exception, int logLevel ) {
		if ( DEBUG ) {
			switch ( logLevel ) {

			case Log.VERBOSE: {
					// With a null exception the stack text is empty, so the message still ends
					// with a trailing newline.
					Log.v(tag, message + "\n" + getExceptionStack(exception,true));
					break;
			}

			case Log.DEBUG: {
					Log.d(tag, message + "\n" + getExceptionStack(exception,true));
					break;
			}

			case Log.INFO: {
					Log.i(tag, message + "\n" + getExceptionStack(exception,true));
					break;
			}

			case Log.WARN: {
					Log.w(tag, message + "\n" + getExceptionStack(exception,true));
					break;
			}

			case Log.ERROR: {
					Log.e(tag, message + "\n" + getExceptionStack(exception,true));
					break;
			}

			// Any level other than Verbose, Debug, Info, Warn or Error logs nothing.
			default:{
				break;
			}

			}
		}
	}
	
	public static String getExceptionStack(Exception e, boolean includeMessage) {
		String result = "";
		
		if ( e == null ) {
			return result;
		}

		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);

			e.printStackTrace(pw);
			result = sw.toString();

			if ( includeMessage ) {
				// The exception message is prepended above the trace.
				result = e.getMessage() + "\n" + result; 
			}

		} catch ( Exception ee ) {
			// A failure while rendering the trace returns this note instead of propagating.
			result = " Exception in getExceptionStack: " + ee.getMessage();			
		}

		return result;
	}

}
