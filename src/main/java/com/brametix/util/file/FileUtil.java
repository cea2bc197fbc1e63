package com.brametix.util.file;

public class FileUtil {

	/**
	 * 경로에서 마지막 확장자를 뺀 경로 (/v/a.b.mp4 ➔ /v/a.b)
	 */
	public static String getExceptExt(String path) {
		int dot = path.lastIndexOf('.');
		int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return dot > sep ? path.substring(0, dot) : path;
	}
}
