package com.evrolia.hdt.shared.librarymapping;

import com.google.inject.ImplementedBy;

import java.util.Map;

import org.eclipse.emf.common.util.URI;

/**
 * Guice binds this interface to LibraryMapperManipulator when a module gives no other binding.
 */
@ImplementedBy(LibraryMapperManipulator.class)
public interface ILibraryMapperManipulator {

	/** Maps each folder, by its platform:/resource URI, to its library. */
	void map(Map<URI, Library> mappings);
}
