/*
 * Reads and deletes the .txt and .log files in an "MCCrash" folder under the SdCardPath root, and
 * does nothing unless external storage is mounted. loadLogs refills one shared map, keyed by file
 * name with each file's full text, and returns that same map, so each call clears what earlier
 * callers hold. Any exception ends a scan silently: loadLogs keeps what it had read so far, and
 * deleteLogs stops deleting.
 */
package com.quatano.utils;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;

public class CrashLogManager {
	private final String dirName = "MCCrash";
	private final String extension = ".txt";
	
	private static CrashLogManager instance;
	public static CrashLogManager getInstance() {  
        if (instance == null) {  
        	instance = new CrashLogManager();  
        }  
        return instance;  
    }  

	private HashMap<String, String> logs = new HashMap<String, String>();
	
	private CrashLogManager(){}
	
	public HashMap<String, String> loadLogs() {
		try {
			logs.clear();
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				return logs;
			String dirPath = SdCardPath.getRootPath() + dirName + "/";
			File dir = new File(dirPath);
			if (!dir.exists())
				return logs;
			for (File f : dir.listFiles()) {
				if (f.isFile() && (f.getPath().endsWith(extension) || f.getPath().endsWith(".log"))) {
					String s = TextFileReader.readFile(f.getPath());
					logs.put(f.getName(), s);
				}
			}
		} catch (Exception e) {
		}
		return logs;
	}
	
	public void deleteLogs() {
		try {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				return;
			String dirPath = SdCardPath.getRootPath() + dirName + "/";
			File dir = new File(dirPath);
			if (!dir.exists())
				return;
			for (File f : dir.listFiles()) {
				if ((f.getPath().endsWith(extension) || f.getPath().endsWith(".log")) && f.exists()) {
					f.delete();
				}
			}
		} catch (Exception e) {
		}
	}
}
