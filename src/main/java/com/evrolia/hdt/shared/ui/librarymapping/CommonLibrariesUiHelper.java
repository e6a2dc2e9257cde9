/*
 * Gives the handle of a project's folder named Common Libraries, whether or not it exists yet.
 */
package com.evrolia.hdt.shared.ui.librarymapping;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;

public class CommonLibrariesUiHelper {

	public static IFolder getCommonLibrariesFolder(IProject project) {
		return project.getFolder("Common Libraries");
	}
}
