/*
 * Runs ffmpeg to turn a video's sound into 16 kHz mono 16-bit WAV, and to cut that WAV into
 * numbered pieces of a fixed length. An ffmpeg IOException is only logged, so callers get no error
 * and must find out from the output files.
 */
package com.brametix.whisper.subtitle;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.bramp.ffmpeg.FFmpeg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioExtract {

	private static final Logger logger = LoggerFactory.getLogger(AudioExtract.class);

	/**
	 * 비디오의 소리를 whisper.cpp 입력 형식(16kHz, mono, 16bit PCM WAV)으로 추출한다.
	 */
	public static void audioExtract(String videoPath, String audioPath) {
		// -y overwrites an existing output file, and -vn drops the video stream.
		runFFmpeg(List.of("-y", "-v", "error", "-i", videoPath, "-vn", "-ac", "1", "-ar", "16000", "-c:a", "pcm_s16le", audioPath));
	}

	/**
	 * 오디오를 sec 초 단위로 잘라 같은 폴더에 <prefixName>_000.wav, _001.wav ... 로 저장한다.
	 */
	public static void splitAudio(String audioPath, String prefixName, int sec) {
		// %03d is the segment number, so with prefix a the pieces are a_000.wav, a_001.wav and so
		// on, in the audio's folder.
		String splitPath = new File(new File(audioPath).getParentFile(), prefixName + "_%03d.wav").getPath();
		// asetnsamples=16000 packs the audio into frames of 16000 samples, one second each at 16
		// kHz.
		runFFmpeg(List.of("-y", "-v", "error", "-i", audioPath, "-f", "segment", "-segment_time", String.valueOf(sec), "-af", "asetnsamples=16000", splitPath));
	}

	private static void runFFmpeg(List<String> args) {
		try {
			new FFmpeg().run(args);
		} catch (IOException e) {
			logger.error("ffmpeg 실행중 오류", e);
		}
	}
}
