package cn.renvario.holy.view.lyric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses LRC text: lines "[mm:ss.xx]text" or "[mm:ss:xx]text" (xx in hundredths, or three digits
 * in milliseconds); a line may carry several time tags. Lines without a time tag ([ti:...] etc.)
 * are skipped. Sentences are sorted by time, each lasting until the next one starts; the first
 * one also covers the time before it, so a lyric shows from the start.
 */
public class Lyric {

	private static final Pattern TAG = Pattern.compile("\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");

	public List<Sentence> list = new ArrayList<Sentence>();

	public Lyric(String lrc) {
		if (lrc == null) return;
		for (String line : lrc.split("\r?\n|\r")) {
			Matcher m = TAG.matcher(line);
			List<Long> times = new ArrayList<Long>();
			int end = 0;
			while (m.find() && m.start() == end) {
				String frac = m.group(3);
				long ms = frac == null ? 0 : Long.parseLong(frac) * (frac.length() == 3 ? 1 : frac.length() == 2 ? 10 : 100);
				times.add(Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000 + ms);
				end = m.end();
			}
			String content = line.substring(end).trim();
			for (Long t : times) {
				list.add(new Sentence(content, t, Long.MAX_VALUE));
			}
		}
		Collections.sort(list, new Comparator<Sentence>() {
			@Override
			public int compare(Sentence a, Sentence b) {
				return a.getFromTime() < b.getFromTime() ? -1 : a.getFromTime() == b.getFromTime() ? 0 : 1;
			}
		});
		for (int i = 0; i < list.size(); i++) {
			long from = i == 0 ? 0 : list.get(i).getFromTime();
			long to = i + 1 < list.size() ? list.get(i + 1).getFromTime() : Long.MAX_VALUE;
			list.set(i, new Sentence(list.get(i).getContent(), from, to));
		}
	}

	/**
	 * Index of the sentence shown at time (ms), or -1 when there is none (no lines, or a negative
	 * time).
	 */
	public int getNowSentenceIndex(long time) {
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).isInTime(time)) return i;
		}
		return -1;
	}
}
