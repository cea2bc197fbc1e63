package com.brametix.whisper.subtitle;

import com.brametix.whisper.WhisperModelType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;

public class WhisperHelper {

	/**
	 * 모델 폴더(시스템 속성 whisper.models, 기본값 models)의 ggml-<모델>.bin 절대 경로
	 */
	public static String getModelPath(WhisperModelType type) {
		File modelDir = new File(System.getProperty("whisper.models", "models"));
		return new File(modelDir, "ggml-" + type.name().toLowerCase(Locale.ROOT) + ".bin").getAbsolutePath();
	}

	/**
	 * 클래스패스의 파일을 dir 로 복사한다. 이미 있는 파일은 그대로 둔다.
	 */
	public static boolean extractBinary(String dir, String fileName) throws IOException {
		File binaryFile = new File(dir, fileName);
		if (binaryFile.exists()) return true;

		try (InputStream in = WhisperHelper.class.getResourceAsStream(fileName)) {
			if (in == null) throw new IOException("Failed to find : " + fileName);
			Files.copy(in, binaryFile.toPath());
		}
		binaryFile.setExecutable(true);
		return true;
	}
}
