// Stand-in for the whisper.cpp Java binding (no model weights can be had here): see stubs/ in README.md.
// It recognises no speech: it returns one segment per stretch of sound, stretches being parted by at
// least 0.3 s of silence, each sentence naming the stretch's pitch as found from its zero crossings.
package io.github.ggerganov.whispercpp;

import io.github.ggerganov.whispercpp.bean.WhisperSegment;
import io.github.ggerganov.whispercpp.params.WhisperFullParams;
import io.github.ggerganov.whispercpp.params.WhisperSamplingStrategy;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class WhisperCpp {
	private static final float LOUD = 0.01f;
	private static final int SILENCE = 4800; // 0.3 s at 16 kHz

	private boolean initialised;

	public void initContext(String modelPath) throws FileNotFoundException {
		initialised = new File(modelPath).isFile();
		if (!initialised) throw new FileNotFoundException(modelPath);
	}

	public WhisperFullParams getFullDefaultParams(WhisperSamplingStrategy strategy) {
		return new WhisperFullParams();
	}

	public List<WhisperSegment> fullTranscribeWithTime(WhisperFullParams params, float[] samples) {
		if (!initialised) throw new IllegalStateException("Model not initialised: initContext must load a model first");
		List<WhisperSegment> segments = new ArrayList<>();
		int step = Math.max(1, samples.length / 10);
		int start = -1, last = -1;
		for (int i = 0; i < samples.length; i++) {
			if (i % step == 0) progress(params, (int) (100L * i / samples.length));
			if (Math.abs(samples[i]) <= LOUD) continue;
			if (start >= 0 && i - last > SILENCE) {
				segments.add(segment(samples, start, last));
				start = -1;
			}
			if (start < 0) start = i;
			last = i;
		}
		if (start >= 0) segments.add(segment(samples, start, last));
		progress(params, 100);
		return segments;
	}

	private static void progress(WhisperFullParams params, int value) {
		if (params.progressCallback != null) params.progressCallback.callback(null, null, value, null);
	}

	/** The pitch is half the zero crossings per second, counted between the first and the last crossing. */
	private static WhisperSegment segment(float[] samples, int from, int to) {
		int first = -1, lastCross = -1, count = 0;
		for (int i = from + 1; i <= to; i++) {
			if ((samples[i - 1] < 0) == (samples[i] < 0)) continue;
			if (first < 0) first = i;
			lastCross = i;
			count++;
		}
		long hz = count > 1 ? Math.round((count - 1) * 8000.0 / (lastCross - first)) : 0;
		return new WhisperSegment(from / 160, (to + 1) / 160, " " + hz + " Hz");
	}
}
