/*
 * Single-method callback; implementers receive each update log string through addLog.
 */
package com.syviNia.updater;

/** Receives the debugging log lines of the update. */
public interface DebuggingLogInterface {
	public void addLog(String logstring);
}
