/*
 * Writes each folder's library into the .library_mapping properties file at the root of the
 * folder's project, keeping the entries already there. A failed read or write is logged and the
 * next folder is still handled.
 */
package com.evrolia.hdt.shared.librarymapping;

import com.evrolia.hdt.annotations.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;

/** Keeps a project's library mapping in its .library_mapping: folder=library. */
@Log
public class LibraryMapperManipulator implements ILibraryMapperManipulator {

	private static final Logger logger = Logger.getLogger(LibraryMapperManipulator.class);

	@Override
	public void map(Map<URI, Library> mappings) {
		mappings.forEach((URI folder, Library library) -> {
			// Keeps the URI's first two segments, resource and the project, so
			// platform:/resource/p/src/lib gives platform:/resource/p/.library_mapping.
			URI file = folder.trimSegments(folder.segmentCount() - 2).appendSegment(".library_mapping");
			Properties properties = new Properties();
			try {
				if (URIConverter.INSTANCE.exists(file, null)) {
					try (InputStream in = URIConverter.INSTANCE.createInputStream(file)) {
						properties.load(in);
					}
				}
				// The key is the folder relative to the file, decoded, so
				// Common%20Libraries/vunit_lib is stored as Common Libraries/vunit_lib.
				properties.setProperty(URI.decode(folder.deresolve(file).toString()), library.getLibraryName());
				try (OutputStream out = URIConverter.INSTANCE.createOutputStream(file)) {
					properties.store(out, null);
				}
			} catch (IOException e) {
				logger.error("Could not write the library mapping " + file, e);
			}
		});
	}
}
