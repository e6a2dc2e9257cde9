/*
 * Repairs a missing library whose name matches one fixed string by asking a VUnit Python run for
 * its library and source-file list, then mapping those files into the project. addLibrary drives
 * the steps in order. getLibraryMap makes a temporary directory and has runScript write and run
 * the script there and delete the directory again. CsvParser turns the output into a
 * library-to-files map, and createLinks builds virtual folders of read-only linked files from it.
 * Finally the folder-to-library map goes to the injected library mapper. All messages, names and
 * command parts come from the shared STRINGS table, filled once when the class loads.
 */
package com.evrolia.hdt.toolchains.vunit.quickfix;

import com.google.common.base.Charsets;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;
import com.evrolia.hdt.annotations.Log;
import com.evrolia.hdt.shared.librarymapping.ILibraryMapperManipulator;
import com.evrolia.hdt.shared.librarymapping.Library;
import com.evrolia.hdt.shared.ui.librarymapping.CommonLibrariesUiHelper;
import com.evrolia.hdt.shared.ui.quickfix.libraries.MissingLibraryQuickFix;
import com.evrolia.hdt.shared.utils.EclipseUtils;
import com.evrolia.hdt.shared.utils.InputStreams;
import com.evrolia.hdt.shared.utils.XtendExtras;
import com.evrolia.hdt.toolchains.csv.CsvParser;
import com.evrolia.hdt.vhdl.resource.VhdlResourceProperties;
import com.evrolia.hdt.vhdl.resource.VhdlVersion;
import com.evrolia.hdt.vhdl.ui.VhdlUiActivator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;

@Log
public class VUnitLibQuickFix extends MissingLibraryQuickFix {

	/**
	 * Filled once by the static block and only read afterwards; each user picks its entry by a
	 * fixed position.
	 */
	private static final String[] STRINGS;

	// The class's strings are stored XOR-encoded in two packed segments and decoded once here.
	static {
		// The 17 slots must hold exactly the chunks of both segments, or unpack runs past the
		// array end.
		String[] strings = new String[17];
		// The returned count is the next free slot, so the second segment's strings continue right
		// after the first segment's.
		int count = unpack("\263\253\011\374\355\224\161\307\273\220\343\372\023\334\315\264\121\347\273\252\302\334\266\107\340\260\275\304\334\273\112\367\040\311\367\217\164\327\304\222\345\354\332\157\301\215\210\357\270\216\160\326\304\252\337\366\223\154\223\227\237\370\361\212\154\004\270\250\312\052\004\270\250\312\040\032\334\315\224\161\307\304\220\343\353\216\175\327\304\222\345\270\226\161\321\226\235\370\361\237\153\211\005\334\315\224\161\307\042\311\367\217\164\327\304\222\345\354\332\164\332\212\227\252\354\222\175\223\262\251\344\361\216\070\337\215\236\370\371\210\161\326\227", 2, strings, 0);
		// The first chunk length is given as a char here, which Java widens to its int code.
		unpack("\311\367\217\164\327\304\222\345\354\332\153\307\205\216\376\270\216\160\326\304\252\337\366\223\154\223\227\237\370\361\212\154\006\372\341\216\160\334\212\041\311\367\217\164\327\304\222\345\354\332\174\326\210\231\376\375\332\154\333\201\334\334\315\224\161\307\304\232\345\364\236\175\301\102\311\367\217\164\327\304\222\345\354\332\171\327\200\334\376\360\237\070\345\261\222\343\354\332\164\332\206\216\353\352\223\175\300\312\334\313\352\237\070\343\235\210\342\367\224\070\322\212\230\252\316\257\166\332\220\334\343\366\211\154\322\210\220\357\374\305\022\374\355\224\161\307\273\220\343\372\210\171\301\215\231\371\266\212\141\041\311\367\217\164\327\304\222\345\354\332\173\301\201\235\376\375\332\154\333\201\334\334\315\224\161\307\304\232\345\364\236\175\301\037\303\366\216\175\301\226\211\372\354\237\174\223\223\224\343\364\237\070\301\221\222\344\361\224\177\223\262\251\344\361\216\005\374\355\224\161\307", ' ', strings, count);
		STRINGS = strings;
	}

	/**
	 * Built once as the Python script run by runScript. It loads VUnit with the builtins, collects
	 * the distinct library names of its lint files and saves project info as CSV under csv_output
	 * in the working directory, creating that folder if needed.
	 */
	private static final String script = new StringConcatenation() {
		{
			 
			append("import os, sys");
			newLine();
			append("from os.path import join");
			newLine();
			append("from vunit import VUnit");
			newLine();
			newLine();
			append("ui = VUnit.from_argv(compile_builtins=False)");
			newLine();
			append("ui.add_builtins()");
			newLine();
			append("libraries = list(set(source_file.library.name for source_file in ui._project.get_lint_files()))");
			newLine();
			append("path = join(\'.\', \'csv_output\')");
			newLine();
			append("if not os.path.exists(path):");
			newLine();
			append("    os.mkdir(path)");
			newLine();
			append("ui.save_project_info_csv(output_path=path, library_names=libraries)");
			newLine();
		}
	}.toString();

	private static final Logger logger = Logger.getLogger(VUnitLibQuickFix.class);

	// Each chunk is preceded by its length, except the first whose length is given.
	private static int unpack(String packed, int firstLength, String[] target, int count) {
		// index starts at -1 so the first increment lands on 0. Each later increment steps over a
		// length char. For example, a first length of 2 and a length char of 5 at position 2 give
		// chunks [0,2) and [3,8).
		int length = packed.length();
		int chunkLength = firstLength;
		int index = -1;
		while (true) {
			index++;
			target[count++] = decode(packed.substring(index, index + chunkLength));
			index += chunkLength;
			if (index >= length) {
				return count;
			}
			// A char read here is taken as the next chunk's length, so a segment's layout depends
			// entirely on these embedded counts.
			chunkLength = packed.charAt(index);
		}
	}

	private static String decode(String chunk) {
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask cycles with period 7 over the character position within the chunk,
			// restarting at 0 for each chunk. Applying the same XOR again restores the input.
			switch (i % 7) {
				case 0:
					mask = 138;
					break;
				case 1:
					mask = 152;
					break;
				case 2:
					mask = 250;
					break;
				case 3:
					mask = 24;
					break;
				case 4:
					mask = 179;
					break;
				case 5:
					mask = 228;
					break;
				default:
					mask = 252;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

	@Override
	public boolean canFix(Library library) {
		// Guava's Objects.equal returns false rather than throwing when the library name is null.
		return Objects.equal(STRINGS[1], library.getLibraryName());
	}

	@Override
	public void addLibrary(Library library, IProject iProj, IProgressMonitor monitor) throws CoreException {
		Map<Library, List<URI>> libraries = getLibraryMap(iProj);
		// An empty map stands for every failure upstream (no temp directory, script error,
		// unparsable output), so no folders are touched and the mapper is not called.
		if (libraries.isEmpty()) {
			return;
		}
		Map<URI, Library> links = createLinks(iProj, libraries, monitor);
		getInstance(ILibraryMapperManipulator.class).map(links);
	}

	private Map<Library, List<URI>> getLibraryMap(IProject project) {
		File dir = createTempDirectory();
		if (dir == null) {
			VUnitLibQuickFix.logger.error(STRINGS[14]);
			return CollectionLiterals.emptyMap();
		}

		// The empty last segment gives the URI a trailing separator, so it denotes the directory
		// itself.
		URI uri = URI.createFileURI(dir.toString()).appendSegment("");
		// runScript deletes the directory before it returns, so parsing works only from the
		// returned text and the base URI.
		String scriptOutput = runScript(project, dir);
		Map<Library, List<URI>> result = CsvParser.parse(uri, scriptOutput);
		if (result.isEmpty()) {
			StringConcatenation concatenation = new StringConcatenation();
			concatenation.append(STRINGS[6]);
			concatenation.newLine();
			concatenation.append(scriptOutput);
			concatenation.newLineIfNotEmpty();
			VUnitLibQuickFix.logger.error(concatenation);

			// asyncExec queues the dialog on the UI thread and does not wait, so the empty map is
			// returned at once.
			Display.getDefault().asyncExec(() -> {
				MessageDialog.openError(null, STRINGS[7], STRINGS[12]);
			});
		}
		
		return result;
	}

	protected String runScript(IProject iProj, File dir) {
		File script = new File(dir, STRINGS[13]);
		try {
			// On a write failure the empty string is returned, which leads to the empty-map path
			// in getLibraryMap.
			Files.write(VUnitLibQuickFix.script, script, Charsets.UTF_8);
		} catch (IOException e) {
			VUnitLibQuickFix.logger.error(STRINGS[3], e);
			return "";
		}
		String versionArgument = getVersionArgument(iProj);
		ProcessBuilder builder = ObjectExtensions.operator_doubleArrow(new ProcessBuilder(), 
		(ProcessBuilder it) -> {
			// The VHDL version chosen by getVersionArgument reaches the script through an
			// environment variable, not an argument.
			it.environment().put(STRINGS[2], versionArgument);
			it.directory(dir);
			// stderr is merged into stdout, so script errors become part of the returned text and
			// are logged if parsing yields nothing.
			it.redirectErrorStream(true);
			it.command(STRINGS[10], STRINGS[13]);
		});
		try {
			final Process p = builder.start();
			try {
				// waitFor returns after at most five seconds whether or not the process has
				// exited. Reading the stream then blocks until the process closes its output.
				p.waitFor(5, TimeUnit.SECONDS);
				InputStream in = p.getInputStream();
				return InputStreams.toStringAndClose(in);
			} catch (InterruptedException e) {
				VUnitLibQuickFix.logger.error(STRINGS[15], e);
				return "";
			} finally {
				// The finally block runs before either return completes. It kills the process and
				// removes the script, the CSV folder and the directory itself.
				p.destroyForcibly();
				walkTree(dir);
			}
		} catch (IOException e) {
			VUnitLibQuickFix.logger.error(STRINGS[9], e);
			return "";
		}
	}
	
	/**
	 * V02 and V08 each map to their own string; any other version, or none, gets the default
	 * entry.
	 */
	protected String getVersionArgument(IProject iProj) {
		URI xtextUri = EclipseUtils.getXtextUri(iProj);
		VhdlVersion buildPathVersion = getInstance(VhdlResourceProperties.class)
				.getVersion(xtextUri);
		if (buildPathVersion != null) {
			switch (buildPathVersion) {
				case V02:
					return STRINGS[4];
				case V08:
					return STRINGS[5];
			}
		}
		return STRINGS[0];
	}

	public <T> T getInstance(Class<T> clazz) {
		return VhdlUiActivator.getInjector().getInstance(clazz);
	}

	private File createTempDirectory() {
		File tempFile;
		try {
			// A temporary file only reserves a unique name; it is replaced by a directory of the
			// same name below. Any failure returns null, which getLibraryMap reports.
			tempFile = File.createTempFile(STRINGS[16], "");
		} catch (IOException e) {
			VUnitLibQuickFix.logger.error(STRINGS[14], e);
			return null;
		}
		if (!tempFile.delete()) {
			return null;
		}
		if (!tempFile.mkdir()) {
			return null;
		}
		
		// deleteOnExit removes the directory at JVM exit only if it is empty by then.
		tempFile.deleteOnExit();
		return tempFile;
	}

	private static Path walkTree(final File root) {
		Path _xblockexpression = null;
		{
			// Files are deleted as they are visited. A directory is deleted after its contents,
			// and only if no error occurred while walking it. Failed deletes are ignored.
			final SimpleFileVisitor<Path> _function = new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(final Path file, final BasicFileAttributes attributes) {
					file.toFile().delete();
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(final Path dir, final IOException e) throws IOException {
					if ((e == null)) {
						dir.toFile().delete();
						return FileVisitResult.CONTINUE;
					}
					throw e;
				}
			};
			final SimpleFileVisitor<Path> visitor = _function;

			Path _xtrycatchfinallyexpression = null;
			try {
				// walkFileTree returns the start path, so the result is the root path, or null
				// when an IOException was logged.
				_xtrycatchfinallyexpression = java.nio.file.Files.walkFileTree(root.toPath(), visitor);
			} catch (final Throwable _t) {
				if (_t instanceof IOException) {
					final IOException e = (IOException) _t;
					VUnitLibQuickFix.logger.error(STRINGS[11], e);
				} else {
					// Throwables other than IOException are rethrown unchecked.
					throw Exceptions.sneakyThrow(_t);
				}
			}
			_xblockexpression = _xtrycatchfinallyexpression;
		}
		return _xblockexpression;
	}

	@Override
	protected Map<URI, Library> createLinks(IProject iProj, Map<Library, List<URI>> libraries, IProgressMonitor monitor) {
		ImmutableMap.Builder<URI, Library> builder = ImmutableMap.<URI, Library>builder();
		try {
			final IFolder commonLibFolder = CommonLibrariesUiHelper.getCommonLibrariesFolder(iProj);
			if (!commonLibFolder.exists()) {
				if (commonLibFolder.getParent().exists()) {
					// The virtual folder is only created when its parent exists. Otherwise the
					// library folder operations below throw a CoreException, which is caught and
					// logged.
					commonLibFolder.create(IResource.VIRTUAL, false, monitor);
					// The common folder itself maps to NONE_LIBRARY.
					builder.put(EclipseUtils.getXtextUri(commonLibFolder), Library.NONE_LIBRARY);
				}
			}
			for (final Entry<Library, List<URI>> entry : libraries.entrySet()) {
				{
					Library library = entry.getKey();
					List<URI> files = entry.getValue();
					IFolder libraryFolder = commonLibFolder.getFolder(library.getLibraryName());
					if (libraryFolder.exists()) {
						// An existing library folder is removed with force and local history kept,
						// so links from an earlier run do not linger.
						libraryFolder.delete(XtendExtras.flags(IResource.FORCE, IResource.KEEP_HISTORY), null);
					}
					libraryFolder.create(IResource.VIRTUAL, false, monitor);
					builder.put(EclipseUtils.getXtextUri(libraryFolder), library);
					for (final URI file : files) {
						{
							final IPath path = new org.eclipse.core.runtime.Path(file.toFileString());
							// Each link is named by the file's last path segment, so two files
							// with the same name in one library address the same IFile.
							IFile link = libraryFolder.getFile(path.lastSegment());
							link.createLink(path, IResource.NONE, monitor);
							// The attributes are fetched, set read-only in the lambda and written
							// back.
							link.setResourceAttributes(ObjectExtensions.operator_doubleArrow(link.getResourceAttributes(),
							(ResourceAttributes it) -> {
								it.setReadOnly(true);
							}));
						}
					}
				}
			}
		} catch (final Throwable _t) {
			// A CoreException stops the loop, and the entries built so far are still returned.
			// Other throwables are rethrown unchecked.
			if (_t instanceof CoreException) {
				final CoreException exception = (CoreException) _t;
				logger.error(STRINGS[8], exception);
			} else {
				throw Exceptions.sneakyThrow(_t);
			}
		}
		return builder.build();
	}

	@Override
	protected Map<IResource, Library> getMappings(final Library library, final IFolder sourceFolder) {
		// Always throws; this class builds its mapping in createLinks.
		throw new IllegalStateException();
	}

	@Override
	protected IPath getLibraryPath(final Library library) {
		// Always throws, like getMappings.
		throw new IllegalStateException();
	}

	@Override
	public boolean checkPreconditions(Library library) {
		return super.checkPreconditions(library);
	}

}
