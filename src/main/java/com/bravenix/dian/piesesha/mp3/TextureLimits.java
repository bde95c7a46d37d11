package com.bravenix.dian.piesesha.mp3;

/**
 * The largest bitmap a hardware canvas of this device takes, as MaxTextureSizeLinearLayout
 * recorded it; 0 until then.
 */
final class TextureLimits {
	static int maxWidth;
	static int maxHeight;

	private TextureLimits() {
	}
}
