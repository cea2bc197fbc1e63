/*
 * Runs WisperService.runJob end to end. A real ffmpeg process makes a 200-second video with two
 * tones, a local HTTP server started from stubs/TranslateStub.java answers translation requests,
 * and the written .srt is compared line by line. The server's URL goes into google.translate.url
 * before any test runs. One Display is shared by all tests and disposed at the end.
 */
package com.brametix.whisper.subtitle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brametix.core.trans.GoogleTranslator;
import com.brametix.model.type.LanguageType;
import com.brametix.whisper.WhisperModelType;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WisperServiceTest {

	static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

	@TempDir
	static Path dir;
	static Display display;
	static Process translator;

	@BeforeAll
	static void start() throws Exception {
		display = new Display();
		// Binds port 0 to get a free port, then closes it so the child process can bind the same
		// number.
		int port = freePort();
		// The java launcher runs the single source file directly; inheritIO shows its output in
		// the test log.
		translator = new ProcessBuilder(JAVA, "stubs/TranslateStub.java", String.valueOf(port)).inheritIO().start();
		System.setProperty("google.translate.url", "http://127.0.0.1:" + port);
		// Polls up to 100 times, every 100 ms, until the server accepts a connection; if it never
		// does, setup ends quietly and the tests fail later.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stop() {
		translator.destroy();
		display.dispose();
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	void writesSubtitlesTranslatedAndUntranslated() throws Exception {
		// 200초, 440 Hz (5~7초), 880 Hz (185~187초): Tiny 는 180초씩 나누므로 두번째 자막은 _001 에서 나온다.
		Path video = dir.resolve("clip.mkv");
		// lavfi builds a 1 fps gray picture and a 16 kHz tone track; the escaped commas keep the
		// if and between arguments inside the aevalsrc expression.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=gray:s=64x64:r=1:d=200",
				"-f", "lavfi", "-i", "aevalsrc=if(between(t\\,5\\,7)\\,0.5*sin(2*PI*440*t)\\,if(between(t\\,185\\,187)\\,0.5*sin(2*PI*880*t)\\,0)):s=16000:d=200",
				"-shortest", "-c:a", "pcm_s16le", video.toString()).inheritIO().start();
		assertEquals(0, ffmpeg.waitFor());
		Path srt = dir.resolve("clip.srt");

		// runJob writes clip.srt beside the video; with translation on, each cue carries the
		// server's "[ko] " mark.
		new WisperService(WhisperModelType.Tiny, LanguageType.Japanese, true).runJob(video.toString());
		assertEquals(cues("[ko] "), Files.readAllLines(srt));

		// The second run overwrites the same file, this time without translation.
		new WisperService(WhisperModelType.Tiny, LanguageType.Japanese, false).runJob(video.toString());
		assertEquals(cues(""), Files.readAllLines(srt));
	}

	static List<String> cues(String mark) {
		// The second cue is at 185 s, which is 5 s into piece _001 plus 1 × 180 s, giving
		// 00:03:05,000.
		return List.of("1", "00:00:05,000 --> 00:00:07,000", mark + "440 Hz", "",
				"2", "00:03:05,000 --> 00:03:07,000", mark + "880 Hz", "");
	}

	@Test
	void missingVideoEndsWithItsMessage() {
		String path = dir.resolve("none.mp4").toString();
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> new WisperService(WhisperModelType.Tiny, LanguageType.Japanese, true).runJob(path));
		// The message must match exactly, including the path, and no .srt may be created.
		assertEquals("비디오 파일이 존재하지 않습니다.:" + path, e.getMessage());
		assertFalse(Files.exists(dir.resolve("none.srt")));
	}

	@Test
	void translatorAnswersNullWhenServiceFails() throws Exception {
		String url = System.getProperty("google.translate.url");
		// A freshly freed port has no listener, so the request fails and translate returns null.
		System.setProperty("google.translate.url", "http://127.0.0.1:" + freePort());
		try {
			GoogleTranslator trans = new GoogleTranslator();
			trans.addTargetText(List.of("440 Hz"));
			assertNull(trans.translate("ja", "ko"));
		} finally {
			// Restores the server URL so that tests run later in any order still reach it.
			System.setProperty("google.translate.url", url);
		}
	}
}
