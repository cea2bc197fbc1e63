package com.brametix.model.type;

public enum LanguageType {
	Japanese("ja");

	private final String code;

	LanguageType(String code) {
		this.code = code;
	}

	/**
	 * whisper 의 -l 옵션과 번역기가 받는 언어 코드
	 */
	public String getCode() {
		return code;
	}
}
