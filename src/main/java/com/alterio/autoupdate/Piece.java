/*
 * A mutable byte range of one download. pos and end are volatile, so threads other than the one
 * changing them read current values; start never changes. A range whose pos is past its end counts
 * as finished.
 */
package com.alterio.autoupdate;

/**
 * 文件的一段字节 [start, end]，pos 是下一个要读的字节，读完时为 end + 1
 */
public class Piece {
	private long start;
	private volatile long pos;
	private volatile long end;

	public Piece(long start, long pos, long end) {
		this.start = start;
		this.pos = pos;
		this.end = end;
	}

	public long getStart() {
		return start;
	}

	public long getPos() {
		return pos;
	}

	public void setPos(long pos) {
		this.pos = pos;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}
}
