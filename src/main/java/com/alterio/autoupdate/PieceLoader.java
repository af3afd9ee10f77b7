/*
 * Works against the Downloader as shared state: isOk ends the loop, isPaused holds reads, the
 * free-loader count triggers splits, and growReadBytes adds to the running total. Each piece gets
 * its own connection and RandomAccessFile and is written at its own offsets, so workers can finish
 * in any order. An IOException stops the whole download and reports failure; an interrupt ends
 * only this thread, quietly.
 */
package com.alterio.autoupdate;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * 下载线程：从任务表中取 Piece，用 Range 请求读取它的字节，写入进度文件的对应位置。
 * 任务表空了就登记为空闲；有空闲线程时，忙的线程把自己剩下的一半作为新任务交出。
 * 全部字节读完后调用 downloader.processWhenOk。
 */
public class PieceLoader extends Thread {
	private Downloader downloader;
	private Vector<Piece> tasks;
	/**
	 * True while this thread is registered with the downloader as free, so it registers and
	 * unregisters once per idle spell rather than on every poll.
	 */
	private boolean isFree = false;
	private long speedBytes = 0;
	private long speedTime = System.currentTimeMillis();

	public PieceLoader(Downloader downloader, Vector<Piece> tasks) {
		this.downloader = downloader;
		this.tasks = tasks;
	}

	@Override
	public void run() {
		try {
			while (!isInterrupted() && !downloader.isOk()) {
				Piece piece = nextPiece();
				if (piece == null) {
					if (!isFree) {
						isFree = true;
						downloader.addFreeLoader(this);
					}
					Thread.sleep(50);
					continue;
				}
				if (isFree) {
					isFree = false;
					downloader.removeFreeLoader(this);
				}
				load(piece);
			}
			if (downloader.isOk()) {
				downloader.processWhenOk();
			}
		} catch (InterruptedException e) {
		} catch (IOException e) {
			downloader.toStop();
			downloader.SendDownLoadMsg(AutoUpdate.DWONLOAD_FAIL);
		}
	}

	private Piece nextPiece() {
		synchronized (tasks) {
			while (!tasks.isEmpty()) {
				Piece piece = tasks.remove(0);
				// Discards pieces that are already finished; the Vector's lock is held throughout,
				// so two workers cannot take the same piece.
				if (piece.getPos() <= piece.getEnd()) {
					return piece;
				}
			}
		}
		return null;
	}

	private void load(Piece piece) throws IOException, InterruptedException {
		HttpURLConnection conn = (HttpURLConnection) new URL(downloader.getURL()).openConnection();
		conn.setRequestProperty("Accept-Encoding", "identity");
		// Starts at pos, not start, so a piece restored from a saved config fetches only its
		// missing bytes; pos 100000 with end 189999 sends bytes=100000-189999.
		conn.setRequestProperty("Range", "bytes=" + piece.getPos() + "-" + piece.getEnd());
		conn.setConnectTimeout(AutoUpdate.OVARTIME_CONNECT);
		conn.setReadTimeout(AutoUpdate.OVARTIME_READ);
		RandomAccessFile file = new RandomAccessFile(downloader.getFileProcess(), "rw");
		try {
			InputStream is = conn.getInputStream();
			byte[] buffer = new byte[AutoUpdate.BUFF_SIZE * 8];
			while (piece.getPos() <= piece.getEnd()) {
				if (isInterrupted()) {
					throw new InterruptedException();
				}
				while (downloader.isPaused()) {
					synchronized (this) {
						wait(500);
					}
				}
				long rest = piece.getEnd() - piece.getPos() + 1;
				// Splits only when more than two buffers remain; with pos 0 and end 999999, mid is
				// 500000, this piece keeps 0-499999 and the new task takes 500000-999999.
				if (rest > 2 * buffer.length && downloader.isFreeLoader()) {
					// 剩下的后一半交给空闲线程
					long mid = piece.getPos() + rest / 2;
					Piece half = new Piece(mid, mid, piece.getEnd());
					piece.setEnd(mid - 1);
					downloader.addTask(half);
					// rest now counts only the kept half, so reads stop before the bytes handed
					// away even though the open response still streams them.
					rest = mid - piece.getPos();
				}
				int len = is.read(buffer, 0, (int) Math.min(buffer.length, rest));
				if (len == -1) {
					throw new IOException("connection closed at " + piece.getPos());
				}
				file.seek(piece.getPos());
				file.write(buffer, 0, len);
				piece.setPos(piece.getPos() + len);
				synchronized (this) {
					speedBytes += len;
				}
				downloader.growReadBytes(len);
			}
		} finally {
			file.close();
			conn.disconnect();
		}
	}

	/** 上次调用以来的速度，KB/s */
	public synchronized long getSpeed() {
		long now = System.currentTimeMillis();
		// Bytes times 1000 over 1024 over elapsed ms; 51200 bytes in 500 ms gives 100. The max
		// avoids dividing by zero when two calls fall in the same millisecond.
		long speed = speedBytes * 1000 / 1024 / Math.max(1, now - speedTime);
		speedBytes = 0;
		speedTime = now;
		return speed;
	}

	/** 暂停后继续 */
	public synchronized void toContinue() {
		notifyAll();
	}
}
