/*
 * ORs flags into one mask, so flags(1, 4) gives 5.
 */
package com.evrolia.hdt.shared.utils;

public class XtendExtras {

	public static int flags(int... flags) {
		int result = 0;
		for (int flag : flags) {
			result |= flag;
		}
		return result;
	}
}
