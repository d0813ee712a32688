/*
 * Static log, warn and error methods take a class name and a message, and each body is empty, so
 * every call does nothing.
 */
package com.pelretro.log;

/**
 * 
 * BPoint用Loggerクラス . 
 * 処理していることをなるべく見えなくする . 
 *
 *
 */
public class Logger {
	
	public static void log(String className, CharSequence msg) {
	}
	public static void log(String className, String msgString) {
	}
	public static void warn(String className, String msgString) {
	}
	public static void error(String className, String msgString) {
	}
}
