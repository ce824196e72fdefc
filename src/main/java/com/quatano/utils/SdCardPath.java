/*
 * Computes the storage root once and caches it: the external storage directory plus a slash if
 * mounted at the first call, otherwise "/", never rechecked.
 */
package com.quatano.utils;

import android.os.Environment;

public class SdCardPath {
	private static String rootPath;
	public static String getRootPath() {
		if (rootPath != null)
			return rootPath;
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			rootPath = Environment.getExternalStorageDirectory().toString() + "/";
		else
			rootPath = "/";
		
		return rootPath;
	}
}
