/*
 * Creates or reloads the Config of a download. A new config is stored next to the saved file as
 * save plus _config and written at once, before any piece is saved. loadConfig takes that file's
 * full path.
 */
package com.alterio.autoupdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ConfigFactory {
	/** 新建下载配置并写入 "save_config" */
	public static Config createConfig(String id, String name, String url, String save, long length, int threads) {
		Properties props = new Properties();
		props.setProperty("id", id);
		props.setProperty("name", name);
		props.setProperty("url", url);
		props.setProperty("save", save);
		props.setProperty("length", Long.toString(length));
		props.setProperty("threads", Integer.toString(threads));
		Config config = new Config(new File(save + "_config"), props);
		config.store();
		return config;
	}

	/** 读取下载配置，文件不存在或损坏时抛出异常 */
	public static Config loadConfig(String path) throws IOException {
		Properties props = new Properties();
		FileInputStream in = new FileInputStream(path);
		try {
			props.loadFromXML(in);
		} finally {
			in.close();
		}
		// The Config keeps the file it was read from, so its later saves overwrite that file in
		// place.
		return new Config(new File(path), props);
	}
}
