/*
 * Builds the path of the app's own cache directory on external storage from the package name. It
 * neither creates the directory nor checks the storage state.
 */
package net.tsz.afinal.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class BitmapCommonUtils {

	/**
	 * 获取程序外部的缓存目录
	 * 
	 * The directory is /Android/data/<package>/cache/ on the external storage. It is returned
	 * whether or not it exists yet.
	 */
	public static File getExternalCacheDir(Context context) {
		final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
		return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
	}
}
