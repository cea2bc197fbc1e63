/*
 * Translates each queued text with one GET per text to a translation web endpoint whose base URL
 * comes from the google.translate.url system property, and collects original-to-translation pairs
 * in a TransResult. Texts are queued with addTargetText before translate. The queue is never
 * cleared, so a later translate sends earlier texts again. Any failure, such as a non-200 status,
 * a body of another shape or an I/O error, drops the partial results and returns null.
 */
package com.brametix.core.trans;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleTranslator {

	private static final Logger logger = LoggerFactory.getLogger(GoogleTranslator.class);

	private final List<String> targetList = new ArrayList<>();

	public void addTargetText(List<String> list) {
		targetList.addAll(list);
	}

	/**
	 * 대상 문장을 하나씩 구글 번역 웹 주소(시스템 속성 google.translate.url)로 번역한다.
	 * 서비스 오류시 null
	 */
	public TransResult translate(String from, String to) {
		String baseUrl = System.getProperty("google.translate.url", "https://translate.googleapis.com");
		HttpClient client = HttpClient.newHttpClient();
		TransResult result = new TransResult();
		try {
			for (String text : targetList) {
				// Only the text is URL-encoded; from and to are inserted as given, e.g. language
				// codes such as ja and ko.
				URI uri = URI.create(baseUrl + "/translate_a/single?client=gtx&sl=" + from + "&tl=" + to + "&dt=t&q="
						+ URLEncoder.encode(text, StandardCharsets.UTF_8));
				HttpResponse<String> res = client.send(HttpRequest.newBuilder(uri).build(),
						HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
				if (res.statusCode() != 200) throw new IOException("HTTP " + res.statusCode());

				// 응답의 첫 요소: [번역문, 원문, ...] 조각 목록
				StringBuilder sb = new StringBuilder();
				// For a body like [[["[ko] 440 Hz","440 Hz",...]],...], the pieces in the first
				// element are joined in order, which gives "[ko] 440 Hz".
				for (JsonElement piece : JsonParser.parseString(res.body()).getAsJsonArray().get(0).getAsJsonArray()) {
					sb.append(piece.getAsJsonArray().get(0).getAsString());
				}
				// A duplicate text overwrites its earlier entry.
				result.transMap.put(text, sb.toString());
			}
		} catch (IOException | RuntimeException e) {
			logger.error("번역 서비스 오류", e);
			return null;
		} catch (InterruptedException e) {
			// Restores the interrupt flag, which catching InterruptedException clears.
			Thread.currentThread().interrupt();
			return null;
		}
		return result;
	}
}
