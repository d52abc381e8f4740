package cn.renvario.holy.view.lyric;

/**
 * One timed lyric line, shown from fromTime up to (not including) toTime, both in milliseconds.
 */
public class Sentence {

	private final String content;

	private final long fromTime;

	private final long toTime;

	public Sentence(String content, long fromTime, long toTime) {
		this.content = content;
		this.fromTime = fromTime;
		this.toTime = toTime;
	}

	public String getContent() {
		return content;
	}

	public long getFromTime() {
		return fromTime;
	}

	public long getDuring() {
		return toTime - fromTime;
	}

	public boolean isInTime(long time) {
		return time >= fromTime && time < toTime;
	}
}
