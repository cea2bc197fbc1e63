/*
 * Maps each original text to its translation; GoogleTranslator fills the map directly from the
 * same package.
 */
package com.brametix.core.trans;

import java.util.HashMap;
import java.util.Map;

public class TransResult {

	final Map<String, String> transMap = new HashMap<>();

	/**
	 * 원문의 번역문, 없으면 null
	 */
	public String getTrans(String original) {
		return transMap.get(original);
	}
}
