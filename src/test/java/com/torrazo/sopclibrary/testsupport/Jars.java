package com.torrazo.sopclibrary.testsupport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Writes jars and class folders for the tests, with a manifest given as text and the bytes of
 * test classes copied from the test class path.
 */
public final class Jars {

	private Jars() {
	}

	/**
	 * @param manifest the manifest text, e.g. "Manifest-Version: 1.0\n\nName: a.B\nICatalogCard: true\n"
	 */
	public static Path writeJar(Path jar, String manifest, Class<?>... classes) throws IOException {
		Files.createDirectories(jar.getParent());
		try (OutputStream out = Files.newOutputStream(jar);
				JarOutputStream jarOut = new JarOutputStream(out, manifest(manifest))) {
			for (Class<?> klass : classes) {
				String entry = classEntry(klass);
				jarOut.putNextEntry(new JarEntry(entry));
				try (InputStream in = klass.getClassLoader().getResourceAsStream(entry)) {
					in.transferTo(jarOut);
				}
				jarOut.closeEntry();
			}
		}
		return jar;
	}

	/** A folder standing for a jar: META-INF/MANIFEST.MF and the class files. */
	public static Path writeFolder(Path folder, String manifest, Class<?>... classes) throws IOException {
		Path mf = folder.resolve("META-INF/MANIFEST.MF");
		Files.createDirectories(mf.getParent());
		try (OutputStream out = Files.newOutputStream(mf)) {
			manifest(manifest).write(out);
		}
		for (Class<?> klass : classes) {
			String entry = classEntry(klass);
			Path target = folder.resolve(entry);
			Files.createDirectories(target.getParent());
			try (InputStream in = klass.getClassLoader().getResourceAsStream(entry)) {
				Files.copy(in, target);
			}
		}
		return folder;
	}

	private static String classEntry(Class<?> klass) {
		return klass.getName().replace('.', '/') + ".class";
	}

	private static Manifest manifest(String text) throws IOException {
		if (!text.endsWith("\n"))
			text += "\n";
		return new Manifest(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}
}
