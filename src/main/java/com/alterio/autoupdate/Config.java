/*
 * Keeps one download's settings in a Properties object backed by an XML file, and rewrites the
 * whole file on every piece save. delete and store share this object's lock and the deleted flag,
 * so once delete has run no later save from a download thread can write the file back. The pieces
 * value holds start,pos,end triples, each ended by a semicolon.
 */
package com.alterio.autoupdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * 一次下载的保存状态：任务 id、名称、地址、保存路径、总长度、线程数和各段的进度，
 * 存为 XML 文件 "保存路径_config"，断点续传时由 ConfigFactory.loadConfig 读回
 */
public class Config {
	private File file;
	private Properties props;
	private boolean deleted = false;

	Config(File file, Properties props) {
		this.file = file;
		this.props = props;
	}

	public String getId() {
		return props.getProperty("id");
	}

	public String getName() {
		return props.getProperty("name");
	}

	public List<String> getURLs() {
		return Collections.singletonList(props.getProperty("url"));
	}

	public String getSave() {
		return props.getProperty("save");
	}

	public int getThreads() {
		return Integer.parseInt(props.getProperty("threads"));
	}

	public long getLength() {
		return Long.parseLong(props.getProperty("length"));
	}

	/** 保存每段的 start,pos,end */
	public synchronized void savePieces(List<Piece> pieces) {
		StringBuilder sb = new StringBuilder();
		// Walks a copy, so the caller's list is not iterated directly while it may still change.
		for (Piece p : new ArrayList<Piece>(pieces)) {
			sb.append(p.getStart()).append(',').append(p.getPos()).append(',').append(p.getEnd()).append(';');
		}
		props.setProperty("pieces", sb.toString());
		store();
	}

	public List<Piece> loadPieces() {
		List<Piece> pieces = new ArrayList<Piece>();
		// A missing or empty value gives an empty list; for example 0,5,9;10,10,19; gives two
		// pieces, the first with bytes 0 to 4 done.
		for (String s : props.getProperty("pieces", "").split(";")) {
			if (s.length() > 0) {
				String[] v = s.split(",");
				pieces.add(new Piece(Long.parseLong(v[0]), Long.parseLong(v[1]), Long.parseLong(v[2])));
			}
		}
		return pieces;
	}

	/** 删除配置文件，之后不再保存 */
	public synchronized void delete() {
		deleted = true;
		file.delete();
	}

	synchronized void store() {
		if (deleted) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				props.storeToXML(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
