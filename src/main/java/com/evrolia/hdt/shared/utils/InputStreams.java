/*
 * Reads a whole stream as UTF-8 text and closes it, also when reading fails.
 */
package com.evrolia.hdt.shared.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class InputStreams {

	public static String toStringAndClose(InputStream in) throws IOException {
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
