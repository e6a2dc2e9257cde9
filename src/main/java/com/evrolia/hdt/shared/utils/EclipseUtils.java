/*
 * Turns a workspace resource into its platform:/resource URI, encoding characters such as spaces.
 */
package com.evrolia.hdt.shared.utils;

import org.eclipse.core.resources.IResource;
import org.eclipse.emf.common.util.URI;

public class EclipseUtils {

	public static URI getXtextUri(IResource resource) {
		return URI.createPlatformResourceURI(resource.getFullPath().toString(), true);
	}
}
