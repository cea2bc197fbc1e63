/*
 * Tests WisperLauncher_back.main by writing a synthetic WAV where it reads one and checking what
 * it prints. Each test builds tone audio, captures stdout and stderr in one buffer, and restores
 * both streams afterwards. Both files are deleted after each test, so the model file exists only
 * in the test that creates it.
 */
package com.brametix.whisper.subtitle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WisperLauncherBackTest {

	// WisperLauncher_back 의 Windows 경로는 Linux 에서 작업 폴더의 파일 이름이다.
	static final File WAV = new File("E:\\output2.wav");
	static final File MODEL = new File("E:\\whisper-java\\whisper-cpp\\ggml-base-q5_1.bin");

	@AfterEach
	void clean() {
		WAV.delete();
		MODEL.delete();
	}

	/** 440 Hz (0.5~1.5초), 880 Hz (2~3초) WAV 를 만들고 main 을 실행한 출력 */
	static String runMain() throws Exception {
		// 112000 bytes hold 56000 16-bit samples, 3.5 s at 16 kHz, so the tones are followed by
		// silence.
		byte[] b = new byte[16000 * 7];
		for (int i = 0; i < b.length / 2; i++) {
			double t = i / 16000.0;
			double hz = t >= 0.5 && t < 1.5 ? 440 : t >= 2 && t < 3 ? 880 : 0;
			// Where hz is 0, sin(0) gives 0, which is silence; amplitude 16000 stays within the
			// short range.
			short s = (short) (16000 * Math.sin(2 * Math.PI * hz * t));
			// The low byte comes first, matching the little-endian format declared below
			// (bigEndian false).
			b[2 * i] = (byte) s;
			b[2 * i + 1] = (byte) (s >> 8);
		}
		AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), format, b.length / 2), AudioFileFormat.Type.WAVE, WAV);

		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		// stderr goes into the same buffer, so error messages can be asserted too.
		System.setErr(System.out);
		try {
			WisperLauncher_back.main(new String[0]);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	@Test
	void transcribesEachStretchOfSound() throws Exception {
		// An empty file is enough, because WhisperCpp.initContext only checks that the path is a
		// file.
		MODEL.createNewFile();
		String out = runMain();
		assertTrue(out.contains("progress: 100"), out);
		// Times are in 10 ms units: 0.5 s is sample 8000, and 8000 / 160 is 50.
		assertTrue(out.contains("50 ~ 150 :  440 Hz"), out);
		assertTrue(out.contains("200 ~ 300 :  880 Hz"), out);
	}

	@Test
	void missingModelIsReportedAndRefused() throws Exception {
		String out = runMain();
		assertTrue(out.contains("Model " + MODEL.getPath() + " not found"), out);
		assertTrue(out.contains("Model not initialised"), out);
		// No segment may be printed when the model failed to load.
		assertFalse(out.contains(" Hz"), out);
	}
}
