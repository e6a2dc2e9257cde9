/*
 * Checks the order, grouping and relative-path resolution of CsvParser.parse.
 */
package com.evrolia.hdt.toolchains.csv;

import static org.junit.Assert.assertEquals;

import com.evrolia.hdt.shared.librarymapping.Library;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.junit.Test;

public class CsvParserTest {

	@Test
	public void readsLibrariesAndTheirFilesInOrder() {
		// Holds a CRLF row, a blank line, a one-cell row and a three-cell row; only the three
		// well-formed rows count, with b first.
		String csv = "b,/lib/b.vhd\r\na,rel/a.vhd\n\nmalformed\na,x,y\nb,/lib/c.vhd\n";
		var result = CsvParser.parse(URI.createFileURI("/base/"), csv);
		assertEquals(List.of(new Library("b"), new Library("a")), List.copyOf(result.keySet()));
		assertEquals(List.of(URI.createFileURI("/lib/b.vhd"), URI.createFileURI("/lib/c.vhd")), result.get(new Library("b")));
		assertEquals(List.of(URI.createFileURI("/base/rel/a.vhd")), result.get(new Library("a")));
	}
}
