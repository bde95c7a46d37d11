package com.bravenix.dian.piesesha.mp3;

final class ObjectUtils {

	private ObjectUtils() {
	}

	/** equals that takes null on either side. */
	static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
