// Stand-in for the whisper.cpp Java binding (no model weights can be had here): see stubs/ in README.md.
package io.github.ggerganov.whispercpp.callbacks;

public interface WhisperProgressCallback {
	void callback(Object ctx, Object state, int progress, Object user_data);
}
