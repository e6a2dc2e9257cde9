/*
 * VHDL versions, named as a project's prefs file gives them.
 */
package com.evrolia.hdt.vhdl.resource;

public enum VhdlVersion {
	V93, V02, V08
}
