// Stand-in for the whisper.cpp Java binding (no model weights can be had here): see stubs/ in README.md.
package io.github.ggerganov.whispercpp.bean;

public class WhisperSegment {
	private final long start, end;
	private final String sentence;

	/** start and end in whisper's 10 ms units */
	public WhisperSegment(long start, long end, String sentence) {
		this.start = start;
		this.end = end;
		this.sentence = sentence;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public String getSentence() {
		return sentence;
	}
}
