package ide;

import com.evrolia.hdt.shared.librarymapping.Library;
import com.evrolia.hdt.toolchains.vunit.quickfix.VUnitLibQuickFix;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;

/** Stand-in for the IDE: applies the quick fix for a missing library (vunit_lib by default) to a project's folder. */
public class Main {

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		Library library = new Library(args.length > 1 ? args[1] : "vunit_lib");
		VUnitLibQuickFix quickFix = new VUnitLibQuickFix();
		if (quickFix.canFix(library) && quickFix.checkPreconditions(library)) {
			quickFix.addLibrary(library, Workspace.project(new File(args[0])), new NullProgressMonitor());
		} else {
			System.out.println("No quick fix applies to the library " + library.getLibraryName());
		}
		// The IDE's UI thread: runs what the fix handed to its display, such as the error dialog.
		Display display = Display.getCurrent();
		if (display != null) {
			while (display.readAndDispatch()) {
			}
			display.dispose();
		}
	}
}
