// Stand-in for the whisper.cpp Java binding (no model weights can be had here): see stubs/ in README.md.
package io.github.ggerganov.whispercpp.params;

import io.github.ggerganov.whispercpp.callbacks.WhisperProgressCallback;

public class WhisperFullParams {
	public String language;
	public CBool print_progress;
	public WhisperProgressCallback progressCallback;

	public void setProgressCallback(WhisperProgressCallback callback) {
		progressCallback = callback;
	}
}
