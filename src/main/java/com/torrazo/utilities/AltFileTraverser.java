package com.torrazo.utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Finds the files that match a path pattern. In a pattern "*" and "?" match within one name and a
 * "**" segment matches any number of folders (none included). A pattern without wildcards that
 * names an existing file gives that file; one that names an existing folder (with or without a
 * trailing "/") gives its entries, as folder/* would. Matching is case-sensitive, entries are
 * sorted by name, and folders are given with a trailing "/".
 */
public class AltFileTraverser {

	/**
	 * Receives the matching entries of one folder at a time.
	 */
	public interface ITraverserGatherer {
		/**
		 * Called once per folder reached that has matching entries.
		 *
		 * @param files the absolute paths of the entries that match the pattern's last part;
		 *            folders among them end in "/"
		 * @param subdirectories the absolute paths of all subfolders of that folder, ending in "/"
		 * @return whether a "**" walk goes on into this folder's subfolders
		 */
		boolean oneDirectory(List<String> files, List<String> subdirectories);
	}

	/**
	 * All existing paths that match the pattern, walking every "**" to the bottom.
	 */
	public static List<String> searchDirectory(String pattern) {
		final List<String> result = new ArrayList<String>();
		searchDirectory(pattern, new ITraverserGatherer() {
			public boolean oneDirectory(List<String> files, List<String> subdirectories) {
				result.addAll(files);
				return true;
			}
		});
		return result;
	}

	/**
	 * Walks the folders the pattern reaches, depth-first with a folder before its subfolders, and
	 * hands each one's matching entries to the gatherer. No match, no call.
	 */
	public static void searchDirectory(String pattern, ITraverserGatherer gatherer) {
		if (pattern == null || gatherer == null) {
			return;
		}
		pattern = AltFile.getAbsolutePath(null, pattern);
		if (!hasWildcard(pattern)) {
			if (AltFile.isExistingFile(pattern)) {
				List<String> files = new ArrayList<String>();
				files.add(pattern);
				gatherer.oneDirectory(files, new ArrayList<String>());
				return;
			}
			if (!AltFile.isExistingDirectory(pattern)) {
				return;
			}
		}
		if (AltFile.isExistingDirectory(pattern) || pattern.endsWith("/")) {
			pattern = AltFile.ensureTrailingSlash(pattern) + "*";
		}

		// The folders before the first wildcard segment are where the walk starts.
		int firstWild = -1;
		String[] parts = pattern.split("/", -1);
		for (int i = 0; i < parts.length; i++) {
			if (hasWildcard(parts[i])) {
				firstWild = i;
				break;
			}
		}
		String start = String.join("/", Arrays.asList(parts).subList(0, firstWild)) + "/";
		List<String> segments = new ArrayList<String>(Arrays.asList(parts).subList(firstWild, parts.length));
		if (segments.get(segments.size() - 1).equals("**")) {
			segments.add("*");
		}
		if (!AltFile.isExistingDirectory(start)) {
			return;
		}
		new Walk(segments, gatherer).visit(start, 0);
	}

	private static boolean hasWildcard(String s) {
		return s.indexOf('*') >= 0 || s.indexOf('?') >= 0;
	}

	/**
	 * One search: the pattern's segments below the starting folder, the last one naming entries.
	 */
	private static class Walk {
		private final List<String> segments;
		private final List<Pattern> patterns = new ArrayList<Pattern>();
		private final ITraverserGatherer gatherer;
		private final Set<String> reached = new HashSet<String>();

		Walk(List<String> segments, ITraverserGatherer gatherer) {
			this.segments = segments;
			this.gatherer = gatherer;
			for (String segment : segments) {
				patterns.add(globToPattern(segment));
			}
		}

		/**
		 * Matches the segments from index on, inside dir (which ends in "/").
		 */
		void visit(String dir, int index) {
			int last = segments.size() - 1;
			if (index == last) {
				reach(dir);
				return;
			}
			if (segments.get(index).equals("**")) {
				boolean goOn = true;
				if (index + 1 == last) {
					goOn = reach(dir);
				} else {
					visit(dir, index + 1);
				}
				if (goOn) {
					for (String sub : subdirectories(dir)) {
						visit(sub, index);
					}
				}
				return;
			}
			Pattern p = patterns.get(index);
			for (String sub : subdirectories(dir)) {
				if (p.matcher(AltFile.getName(sub)).matches()) {
					visit(sub, index + 1);
				}
			}
		}

		/**
		 * Hands the folder's entries matching the last segment to the gatherer, once per folder.
		 * Gives whether the walk may go on below it.
		 */
		private boolean reach(String dir) {
			if (!reached.add(dir)) {
				return true;
			}
			Pattern p = patterns.get(segments.size() - 1);
			List<String> files = new ArrayList<String>();
			for (String entry : entries(dir)) {
				if (p.matcher(AltFile.getName(entry)).matches()) {
					files.add(entry);
				}
			}
			if (files.isEmpty()) {
				return true;
			}
			return gatherer.oneDirectory(files, subdirectories(dir));
		}
	}

	/**
	 * The folder's entries as absolute paths sorted by name, folders ending in "/".
	 */
	private static List<String> entries(String dir) {
		List<String> result = new ArrayList<String>();
		String[] names = new File(dir).list();
		if (names == null) {
			return result;
		}
		Arrays.sort(names);
		for (String name : names) {
			String path = dir + name;
			if (new File(path).isDirectory()) {
				path = path + "/";
			}
			result.add(path);
		}
		return result;
	}

	private static List<String> subdirectories(String dir) {
		List<String> result = new ArrayList<String>();
		for (String entry : entries(dir)) {
			if (entry.endsWith("/")) {
				result.add(entry);
			}
		}
		return result;
	}

	private static Pattern globToPattern(String glob) {
		StringBuilder sb = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (char c : glob.toCharArray()) {
			if (c == '*' || c == '?') {
				if (literal.length() > 0) {
					sb.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				sb.append(c == '*' ? "[^/]*" : "[^/]");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0) {
			sb.append(Pattern.quote(literal.toString()));
		}
		return Pattern.compile(sb.toString(), Pattern.DOTALL);
	}
}
