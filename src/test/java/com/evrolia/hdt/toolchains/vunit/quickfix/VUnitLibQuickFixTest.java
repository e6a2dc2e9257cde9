/*
 * Runs VUnitLibQuickFix on projects in temporary folders opened through ide.Workspace. Each
 * project starts with src=work in its .library_mapping and, optionally, a version prefs file.
 */
package com.evrolia.hdt.toolchains.vunit.quickfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrolia.hdt.shared.librarymapping.Library;

import ide.Workspace;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VUnitLibQuickFixTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Set by project() and read by mapping(), so mapping() needs project() first; each project()
	 * call moves it to a new folder.
	 */
	private Path folder;

	private IProject project(String version) throws Exception {
		folder = temp.newFolder().toPath();
		Files.writeString(folder.resolve(".library_mapping"), "src=work");
		if (version != null) {
			Files.createDirectory(folder.resolve(".settings"));
			Files.writeString(folder.resolve(".settings/com.evrolia.hdt.vhdl.version.prefs"), version);
		}
		return Workspace.project(folder.toFile());
	}

	private Properties mapping() throws Exception {
		Properties mapping = new Properties();
		mapping.load(Files.newBufferedReader(folder.resolve(".library_mapping")));
		return mapping;
	}

	@Test
	public void addsVUnitLibraryForTheProjectsStandard() throws Exception {
		// This is the prefs line that VhdlResourceProperties reads as V08.
		IProject project = project("<project>=V08");
		VUnitLibQuickFix quickFix = new VUnitLibQuickFix();
		assertTrue(quickFix.canFix(new Library("vunit_lib")));
		assertFalse(quickFix.canFix(new Library("ieee")));
		quickFix.addLibrary(new Library("vunit_lib"), project, null);
		var libraryFolder = project.getFolder("Common Libraries").getFolder("vunit_lib");
		for (String name : new String[] { "log_pkg_2008.vhd", "run_pkg.vhd" }) {
			var link = libraryFolder.getFile(name);
			// Each link must point into stubs/vunit/vhdl under the working directory and be
			// read-only.
			assertEquals(new File("stubs/vunit/vhdl/" + name).getAbsolutePath(), link.getLocation().toString());
			assertTrue(link.getResourceAttributes().isReadOnly());
		}
		// With V08, the 2008 log package is linked and the 93 one is not.
		assertFalse(libraryFolder.getFile("log_pkg_93.vhd").exists());
		// The existing src=work stays; Common Libraries maps to an empty name, as
		// Library.NONE_LIBRARY has, and its vunit_lib folder maps to vunit_lib.
		assertEquals(Map.of("src", "work", "Common Libraries", "", "Common Libraries/vunit_lib", "vunit_lib"), mapping());
	}

	@Test
	public void handsVUnitTheProjectsStandard() throws Exception {
		VUnitLibQuickFix quickFix = new VUnitLibQuickFix();
		// Each project() call makes a fresh folder: no prefs file gives 93, and V02 gives 2002.
		assertEquals("93", quickFix.getVersionArgument(project(null)));
		assertEquals("2002", quickFix.getVersionArgument(project("<project>=V02")));
	}

	@Test
	public void leavesTheProjectUnchangedWhenVUnitListsNothing() throws Exception {
		IProject project = project("<project>=V08");
		// runScript returns text with no comma, so it holds no library,file row; the test expects
		// no Common Libraries folder and an unchanged mapping.
		new VUnitLibQuickFix() {
			@Override
			protected String runScript(IProject iProj, File dir) {
				return "ModuleNotFoundError: No module named 'vunit'";
			}
		}.addLibrary(new Library("vunit_lib"), project, null);
		assertFalse(project.getFolder("Common Libraries").exists());
		assertEquals(Map.of("src", "work"), mapping());
	}
}
