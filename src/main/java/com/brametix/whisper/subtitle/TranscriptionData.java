/*
 * Holds whisper.cpp JSON segments and turns each segment's millisecond offsets, which count from
 * the start of one split audio piece, into SRT timestamps for the whole video. setSeq and
 * setSplitSec must be called before getFrom or getTo, because the shift is seq times splitSec
 * seconds. transText holds a translation that is set later.
 */
package com.brametix.whisper.subtitle;

import java.util.List;

/**
 * whisper.cpp 의 -oj 출력 파일 모델
 */
public class TranscriptionData {

	private List<Transcription> transcription;

	public List<Transcription> getTranscription() {
		return transcription;
	}

	public static class Transcription {
		private Offsets offsets;
		private String text;
		private int seq;
		private int splitSec;
		private String transText;

		public String getText() {
			return text;
		}

		public void setSeq(int seq) {
			this.seq = seq;
		}

		public void setSplitSec(int splitSec) {
			this.splitSec = splitSec;
		}

		public String getTransText() {
			return transText;
		}

		public void setTransText(String transText) {
			this.transText = transText;
		}

		public String getFrom() {
			return toSrtTime(offsets.from);
		}

		public String getTo() {
			return toSrtTime(offsets.to);
		}

		/**
		 * 분할 파일 안의 시간(ms)에 앞선 파일들의 길이(seq x splitSec 초)를 더한 SRT 시간
		 */
		private String toSrtTime(long ms) {
			// For example, seq 1, splitSec 180 and from 5000 ms give 185000 ms, which is formatted
			// as 00:03:05,000.
			ms += seq * splitSec * 1000L;
			// Hours are not wrapped, so 100 hours or more gives more than two digits.
			return "%02d:%02d:%02d,%03d".formatted(ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
		}
	}

	static class Offsets {
		long from;
		long to;
	}
}
