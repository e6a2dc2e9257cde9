package ide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * Stand-in for the Eclipse IDE's workspace: projects, folders and files are proxies answering only the calls
 * that the plug-in makes. Each change is printed and, as in the IDE's .project, kept in the project's folder.
 */
public class Workspace {

	/** Each resource by its full path: "" for a folder, else the link's target, after "read-only " if so. */
	private static final Properties resources = new Properties();

	private static File store;

	/** The project in this folder, named after it, registered for its platform:/resource URIs. */
	public static IProject project(File folder) throws IOException {
		File absolute = folder.getAbsoluteFile();
		EcorePlugin.getPlatformResourceMap().put(absolute.getName(), URI.createFileURI(absolute.getPath()).appendSegment(""));
		store = new File(absolute, ".virtual_resources");
		if (store.exists()) {
			try (var in = new FileInputStream(store)) {
				resources.load(in);
			}
		}
		IPath path = new Path("/" + absolute.getName());
		resources.setProperty(path.toString(), "");
		return (IProject) resource(IProject.class, path);
	}

	private static Object resource(Class<?> type, IPath path) {
		return Proxy.newProxyInstance(Workspace.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> answer(path, method.getName(), args));
	}

	private static Object answer(IPath path, String method, Object[] args) throws IOException {
		String key = path.toString();
		String value = resources.getProperty(key, "");
		String location = value.replaceFirst("^read-only ", "");
		switch (method) {
			case "getFolder":
				return resource(IFolder.class, path.append((String) args[0]));
			case "getFile":
				return resource(IFile.class, path.append((String) args[0]));
			case "getParent":
				return resource(path.segmentCount() == 2 ? IProject.class : IFolder.class, path.removeLastSegments(1));
			case "getFullPath":
				return path;
			case "exists":
				return resources.containsKey(key);
			case "create":
				// Records a folder whatever its arguments, whereas Eclipse's IFolder.create makes
				// a folder on disk unless asked for a virtual one.
				resources.setProperty(key, "");
				return changed("created virtual folder " + path);
			case "delete":
				resources.keySet().removeIf((Object resource) -> path.isPrefixOf(new Path((String) resource)));
				return changed("deleted " + path);
			case "createLink":
				resources.setProperty(key, args[0].toString());
				return changed("linked " + path + " to " + args[0]);
			case "getLocation":
				// A resource that is not a link gets an empty path here, while Eclipse gives a
				// project its folder's location.
				return new Path(location);
			case "getResourceAttributes":
				ResourceAttributes attributes = new ResourceAttributes();
				attributes.setReadOnly(value.startsWith("read-only "));
				return attributes;
			case "setResourceAttributes":
				boolean readOnly = ((ResourceAttributes) args[0]).isReadOnly();
				resources.setProperty(key, (readOnly ? "read-only " : "") + location);
				return changed((readOnly ? "read-only " : "writable ") + path);
			// A file and a folder with the same path are equal here, unlike Eclipse, which also
			// compares resource types.
			case "equals":
				return args[0] instanceof IResource resource && path.equals(resource.getFullPath());
			case "hashCode":
				return path.hashCode();
			case "toString":
				return key;
			default:
				throw new UnsupportedOperationException(method);
		}
	}

	private static Object changed(String change) throws IOException {
		System.out.println(change);
		try (var out = new FileOutputStream(store)) {
			resources.store(out, null);
		}
		return null;
	}
}
