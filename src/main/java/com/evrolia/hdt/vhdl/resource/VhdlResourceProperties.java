/*
 * Gives the project's VHDL version from the key <project>, or null when the prefs file can't be
 * read or lacks the key.
 */
package com.evrolia.hdt.vhdl.resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;

/** Reads the VHDL version that a project sets in .settings/com.evrolia.hdt.vhdl.version.prefs. */
public class VhdlResourceProperties {

	public VhdlVersion getVersion(URI project) {
		Properties properties = new Properties();
		URI file = project.appendSegments(new String[] { ".settings", "com.evrolia.hdt.vhdl.version.prefs" });
		try (InputStream in = URIConverter.INSTANCE.createInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			return null;
		}
		String version = properties.getProperty("<project>");
		// Enum.valueOf throws IllegalArgumentException for any value other than V93, V02 or V08.
		return version == null ? null : VhdlVersion.valueOf(version);
	}
}
