/*
 * Checks for files and copies them on disk, with each path given as a folder plus a file name.
 * copyFile streams the source into the destination in 8 KB chunks. It closes both streams through
 * Util.closeStream whether or not the copy succeeded.
 */
package com.zenbefen.android.main.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件操作
 */
public class FileHelper {

	public static boolean fileExist(String path, String fileName) {
		return new File(path, fileName).exists();
	}

	/**
	 * Copies srcPath/srcName to destPath/destName, making destPath first when it is missing. An
	 * existing destination file is overwritten; a failure is only logged.
	 */
	public static void copyFile(String srcPath, String srcName, String destPath, String destName) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File destDir = new File(destPath);
			if (!destDir.exists()) {
				// mkdirs also creates any missing parent folders. Its result is not checked, so a
				// failure surfaces as the FileOutputStream error below.
				destDir.mkdirs();
			}
			in = new FileInputStream(new File(srcPath, srcName));
			out = new FileOutputStream(new File(destDir, destName));
			byte[] buffer = new byte[8192];
			int len;
			// read returns -1 only at end of file. len may be shorter than the buffer, so only
			// that many bytes are written.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.closeStream(in);
			Util.closeStream(out);
		}
	}
}
