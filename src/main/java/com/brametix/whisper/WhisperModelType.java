/*
 * WhisperHelper lowercases each model name into a ggml-<name>.bin file name.
 */
package com.brametix.whisper;

public enum WhisperModelType {
	Tiny, Base, Small, Medium, Large
}
