/*
 * Command-line entry point: it reads the video path and the optional model, language and
 * translation flag, then runs WisperService inside an SWT Display that is disposed even if the job
 * throws.
 */
package com.brametix.whisper.subtitle;

import com.brametix.model.type.LanguageType;
import com.brametix.whisper.WhisperModelType;

import org.eclipse.swt.widgets.Display;

public class WisperLauncher {

	/**
	 * 자막 생성 실행
	 * @param args 비디오 경로 [모델(Small) 언어(Japanese) 한국어번역(true)]
	 */
	public static void main(String[] args) {
		// valueOf needs the exact constant name, e.g. Tiny, and throws IllegalArgumentException
		// for any other name.
		WhisperModelType modelType = args.length > 1 ? WhisperModelType.valueOf(args[1]) : WhisperModelType.Small;
		LanguageType langType = args.length > 2 ? LanguageType.valueOf(args[2]) : LanguageType.Japanese;
		// parseBoolean gives false for anything other than "true" in any case.
		boolean korTrans = args.length > 3 ? Boolean.parseBoolean(args[3]) : true;

		Display display = new Display();
		try {
			new WisperService(modelType, langType, korTrans).runJob(args[0]);
		} finally {
			display.dispose();
		}
	}
}
