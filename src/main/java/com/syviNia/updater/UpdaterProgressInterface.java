/*
 * Single-method callback reporting a file's name with its bytes downloaded so far and total.
 */
package com.syviNia.updater;

/** Receives the download progress of the update. */
public interface UpdaterProgressInterface {
	public void downloadingFile(String fileName, int bytesDownloaded, int bytesTotal);
}
