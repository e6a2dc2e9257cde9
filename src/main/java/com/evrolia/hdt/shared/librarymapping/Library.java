package com.evrolia.hdt.shared.librarymapping;

/** A VHDL library, known by its name. */
public record Library(String libraryName) {

	/** The library of what is not mapped. */
	public static final Library NONE_LIBRARY = new Library("");

	/**
	 * Same value as the record's own libraryName(); records compare equal by this name.
	 */
	public String getLibraryName() {
		return libraryName;
	}
}
