/*
 * One shared Guice injector without modules; bindings come from annotations such as
 * @ImplementedBy.
 */
package com.evrolia.hdt.vhdl.ui;

import com.google.inject.Guice;
import com.google.inject.Injector;

public class VhdlUiActivator {

	private static final Injector injector = Guice.createInjector();

	public static Injector getInjector() {
		return injector;
	}
}
