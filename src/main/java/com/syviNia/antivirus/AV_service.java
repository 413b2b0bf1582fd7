/*
 * Integer codes for the scan types; only FOLDER_SCAN and MEMORY_SCAN change what AVScanThread
 * lists.
 */
package com.syviNia.antivirus;

/**
 * The scan types that ScanService, ScanTimeActivity and the scan threads share (extra scan_type).
 */
public class AV_service {
	public static final int FULL_SCAN = 0;
	public static final int INSTALLATION_SCAN = 1;
	public static final int MEMORY_SCAN = 2;
	public static final int FOLDER_SCAN = 3;
	public static final int SCHEDULED_SCAN = 5;
}
