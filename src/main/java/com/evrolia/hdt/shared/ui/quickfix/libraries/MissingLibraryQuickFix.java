/*
 * Contract for quick fixes that add a library a project lacks: canFix selects the libraries
 * handled, addLibrary does the work, and the protected methods supply links, mappings and a
 * library's path.
 */
package com.evrolia.hdt.shared.ui.quickfix.libraries;

import com.evrolia.hdt.shared.librarymapping.Library;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;

/** A quick fix that adds a library that a project uses and has not got. */
public abstract class MissingLibraryQuickFix {

	public abstract boolean canFix(Library library);

	public abstract void addLibrary(Library library, IProject iProj, IProgressMonitor monitor) throws CoreException;

	/**
	 * Returns folder URIs with their libraries, the shape that ILibraryMapperManipulator.map
	 * takes.
	 */
	protected abstract Map<URI, Library> createLinks(IProject iProj, Map<Library, List<URI>> libraries, IProgressMonitor monitor);

	protected abstract Map<IResource, Library> getMappings(Library library, IFolder sourceFolder);

	protected abstract IPath getLibraryPath(Library library);

	/**
	 * Accepts every library unless a subclass overrides it.
	 */
	public boolean checkPreconditions(Library library) {
		return true;
	}
}
