// Stand-in for the whisper.cpp Java binding (no model weights can be had here): see stubs/ in README.md.
package io.github.ggerganov.whispercpp.params;

public enum WhisperSamplingStrategy {
	WHISPER_SAMPLING_GREEDY
}
