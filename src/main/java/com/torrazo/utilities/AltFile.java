package com.torrazo.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Static file and path helpers. Paths are strings with forward slashes; a path ending in "/"
 * names a directory. Every method accepts null and then gives null (or false).
 */
public class AltFile {

	/**
	 * The path made absolute against the current directory.
	 */
	public static String getAbsolutePath(String path) {
		return getAbsolutePath(null, path);
	}

	/**
	 * The file's path made absolute against the current directory.
	 */
	public static String getAbsolutePath(File file) {
		if (file == null) {
			return null;
		}
		return getAbsolutePath(null, file.getPath().replace(File.separatorChar, '/'));
	}

	/**
	 * The path made absolute against the base. A null base is the current directory; a base that
	 * ends in "/" or is an existing directory is that directory; any other base is a file, and its
	 * directory counts. An absolute path is returned as it is. Otherwise "." and ".." segments are
	 * resolved textually, a trailing "/" is kept, "" gives the base directory, and wildcards pass
	 * through untouched.
	 */
	public static String getAbsolutePath(String base, String path) {
		if (path == null) {
			return null;
		}
		if (isAbsolute(path)) {
			return path;
		}
		String dir = baseDirectory(base);
		boolean keepSlash = path.isEmpty() || path.endsWith("/");
		String result = normalize(dir + path);
		if (keepSlash) {
			result = ensureTrailingSlash(result);
		}
		return result;
	}

	/**
	 * The path relative to the base's directory (same base rules as getAbsolutePath) when it lies
	 * inside it, else the absolute path. A null base leaves the path as it is.
	 * getAbsolutePath(base, getRelativePath(base, path)) names the same file as path.
	 */
	public static String getRelativePath(String base, String path) {
		if (base == null || path == null) {
			return path;
		}
		String absolute = getAbsolutePath(null, path);
		String dir = baseDirectory(base);
		if (absolute.startsWith(dir)) {
			return absolute.substring(dir.length());
		}
		return absolute;
	}

	/**
	 * The path with a "/" at the end; "" stays "".
	 */
	public static String ensureTrailingSlash(String path) {
		if (path == null || path.isEmpty() || path.endsWith("/")) {
			return path;
		}
		return path + "/";
	}

	/**
	 * The path with a "/" at the end only if it names an existing directory.
	 */
	public static String ensureDirectorySlash(String path) {
		if (isExistingDirectory(path)) {
			return ensureTrailingSlash(path);
		}
		return path;
	}

	/**
	 * The path with every backslash turned into "/".
	 */
	public static String goodSlash(String path) {
		if (path == null) {
			return null;
		}
		return path.replace('\\', '/');
	}

	/**
	 * The name appended to the directory, with a slash between; an absolute name is returned as it
	 * is.
	 */
	public static String append(String dir, String name) {
		if (dir == null) {
			return null;
		}
		if (name != null && isAbsolute(name)) {
			return name;
		}
		String result = ensureTrailingSlash(dir);
		if (name != null) {
			result = result + name;
		}
		return result;
	}

	/**
	 * The directory part, up to and including the last "/"; a path ending in "/" is its own
	 * directory, and a path without "/" gives "".
	 */
	public static String getDirectory(String path) {
		if (path == null) {
			return null;
		}
		int slash = path.lastIndexOf('/');
		if (slash < 0) {
			return "";
		}
		return path.substring(0, slash + 1);
	}

	/**
	 * The parent folder, ending in "/": "/a/b/c.jar" gives "/a/b/", "/a/b/" gives "/a/". A single
	 * name gives "", and "/" has no parent (null).
	 */
	public static String getParent(String path) {
		if (path == null) {
			return null;
		}
		String s = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		if (s.isEmpty()) {
			return null;
		}
		int slash = s.lastIndexOf('/');
		if (slash < 0) {
			return "";
		}
		return s.substring(0, slash + 1);
	}

	/**
	 * The last name in the path; a path ending in "/" gives the folder's name without the slash.
	 */
	public static String getName(String path) {
		if (path == null) {
			return null;
		}
		String s = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return s.substring(s.lastIndexOf('/') + 1);
	}

	/**
	 * The canonical path with forward slashes, or the path itself when it cannot be resolved.
	 */
	public static String getCanonicalPath(String path) {
		if (path == null) {
			return null;
		}
		try {
			return new File(path).getCanonicalPath().replace(File.separatorChar, '/');
		} catch (IOException e) {
			return path;
		}
	}

	public static boolean isExistingFile(String path) {
		return path != null && new File(path).isFile();
	}

	public static boolean isExistingDirectory(String path) {
		return path != null && new File(path).isDirectory();
	}

	/**
	 * The file's contents as UTF-8 text, or null when it cannot be read.
	 */
	public static String readFile(String path) {
		if (path == null) {
			return null;
		}
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes the text as UTF-8, replacing the file. Gives false when it could not be written.
	 */
	public static boolean writeFile(String path, String text) {
		if (path == null || text == null) {
			return false;
		}
		try {
			writeFileX(path, text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes the text as UTF-8, replacing the file.
	 */
	public static void writeFileX(String path, String text) throws IOException {
		Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Makes the folders the file will need. Gives whether its folder now exists.
	 */
	public static boolean ensureDirectory(String filePath) {
		if (filePath == null) {
			return false;
		}
		File parent = new File(filePath).getAbsoluteFile().getParentFile();
		if (parent == null || parent.isDirectory()) {
			return true;
		}
		return parent.mkdirs() || parent.isDirectory();
	}

	/**
	 * The resource next to the class (Class.getResourceAsStream naming) as UTF-8 text, or null
	 * when absent.
	 */
	public static String readResource(Class<?> klazz, String name) {
		if (klazz == null || name == null) {
			return null;
		}
		try (InputStream in = klazz.getResourceAsStream(name)) {
			if (in == null) {
				return null;
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A jar's manifest, or META-INF/MANIFEST.MF under a folder; null if there is none.
	 */
	public static Manifest getManifest(File jarOrDirectory) {
		if (jarOrDirectory == null) {
			return null;
		}
		try {
			if (jarOrDirectory.isDirectory()) {
				File mf = new File(jarOrDirectory, "META-INF/MANIFEST.MF");
				if (!mf.isFile()) {
					return null;
				}
				try (InputStream in = new FileInputStream(mf)) {
					return new Manifest(in);
				}
			}
			if (jarOrDirectory.isFile()) {
				try (JarFile jar = new JarFile(jarOrDirectory)) {
					return jar.getManifest();
				}
			}
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * The base's directory, absolute, normalised and ending in "/".
	 */
	private static String baseDirectory(String base) {
		String cwd = ensureTrailingSlash(goodSlash(System.getProperty("user.dir")));
		if (base == null) {
			return cwd;
		}
		String b = isAbsolute(base) ? base : cwd + base;
		if (b.endsWith("/") || isExistingDirectory(b)) {
			return ensureTrailingSlash(normalize(b));
		}
		return ensureTrailingSlash(normalize(getDirectory(b)));
	}

	private static boolean isAbsolute(String path) {
		return path.startsWith("/") || new File(path).isAbsolute();
	}

	/**
	 * Length of the root of an absolute path: 1 for "/", 3 for a drive such as "C:/", else 0.
	 */
	private static int rootLength(String path) {
		if (path.startsWith("/")) {
			return 1;
		}
		if (path.length() >= 3 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':'
				&& path.charAt(2) == '/') {
			return 3;
		}
		return 0;
	}

	/**
	 * Drops empty and "." segments and resolves ".." against the segment before it. No trailing
	 * slash is kept except on the root itself.
	 */
	private static String normalize(String path) {
		int rootLength = rootLength(path);
		String root = path.substring(0, rootLength);
		List<String> segments = new ArrayList<String>();
		for (String segment : path.substring(rootLength).split("/")) {
			if (segment.isEmpty() || segment.equals(".")) {
				continue;
			}
			if (segment.equals("..")) {
				if (!segments.isEmpty() && !segments.get(segments.size() - 1).equals("..")) {
					segments.remove(segments.size() - 1);
					continue;
				}
				if (rootLength > 0) {
					continue;
				}
			}
			segments.add(segment);
		}
		return root + String.join("/", segments);
	}
}
