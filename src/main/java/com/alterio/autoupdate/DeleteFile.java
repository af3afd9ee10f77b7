/*
 * Deletes the regular files in one folder whose names fit the last part of the path, where each *
 * matches any run of characters.
 */
package com.alterio.autoupdate;

import java.io.File;
import java.util.regex.Pattern;

public class DeleteFile {
	/** 删除目录中名字与 "目录/*.扩展名" 里 * 模式相符的文件 */
	public static void deleteFileWithSign(String path) {
		File sign = new File(path);
		// For 1.zip_* this builds \Q1.zip_\E.*\Q\E, so dots match only themselves.
		String regex = Pattern.quote(sign.getName()).replace("*", "\\E.*\\Q");
		File[] files = sign.getParentFile().listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isFile() && f.getName().matches(regex)) {
				f.delete();
			}
		}
	}
}
