/*
 * Groups the files of library,file rows by library, keeping libraries in first-seen order and
 * files in row order.
 */
package com.evrolia.hdt.toolchains.csv;

import com.evrolia.hdt.shared.librarymapping.Library;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;

/** Reads the rows library,file that VUnit lists. */
public class CsvParser {

	public static Map<Library, List<URI>> parse(URI base, String csv) {
		Map<Library, List<URI>> result = new LinkedHashMap<>();
		for (String row : csv.split("\r?\n")) {
			String[] cells = row.split(",", -1);
			// Limit -1 keeps trailing empty cells, so "a," has a blank second cell and is skipped,
			// as is "a,x,y".
			if (cells.length != 2 || cells[0].isBlank() || cells[1].isBlank()) {
				continue;
			}
			URI file = URI.createFileURI(cells[1].trim());
			if (file.isRelative()) {
				// For example, rel/a.vhd against the base /base/ gives /base/rel/a.vhd.
				file = file.resolve(base);
			}
			result.computeIfAbsent(new Library(cells[0].trim()), (Library library) -> new ArrayList<>()).add(file);
		}
		return result;
	}
}
