/*
 * Holds a per-thread routing key: the transaction manager sets and clears it, and the routing data
 * source reads it when opening a connection.
 */
package com.ixtavan.support.jdbc;

public class DataBaseContext {
	private static ThreadLocal<Object> currentChoosedKeyHolder = new ThreadLocal<Object>();

	public static Object getCurrentChoosedKey() {
		return currentChoosedKeyHolder.get();
	}

	public static void setCurrentChoosedKey(Object currentChoosedKey) {
		currentChoosedKeyHolder.set(currentChoosedKey);
	}

	public static void clear() {
		currentChoosedKeyHolder.remove();
	}
	
	public static Long getThreadId() {
		return Thread.currentThread().getId();
	}
}
