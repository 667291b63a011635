package com.torrazo.sopclibrary.conan.legacyjarfactory;

import com.torrazo.utilities.AltFile;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * A class loader over an entity jar (or folder) and the jars its manifest's Class-Path names,
 * relative to the jar's folder (or to the folder itself). It delegates to the loader of this
 * project's classes, so loaded cards share the project's interfaces.
 */
public class EntityClassLoader extends URLClassLoader {

	private final List<File> loaderFiles;
	private final List<File> missingFiles;

	private EntityClassLoader(URL[] urls, List<File> loaderFiles, List<File> missingFiles) {
		super(urls, EntityClassLoader.class.getClassLoader());
		this.loaderFiles = loaderFiles;
		this.missingFiles = missingFiles;
	}

	public static ClassLoader create(File jarOrFolder) {
		List<File> loaderFiles = new ArrayList<File>();
		List<File> missingFiles = new ArrayList<File>();
		loaderFiles.add(jarOrFolder);
		Manifest manifest = AltFile.getManifest(jarOrFolder);
		String classPath = (manifest != null) ? manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH) : null;
		if (classPath != null) {
			File base = jarOrFolder.getAbsoluteFile();
			if (!base.isDirectory()) {
				base = base.getParentFile();
			}
			for (String name : classPath.trim().split("\\s+")) {
				if (!name.isEmpty()) {
					File file = new File(base, name).toPath().normalize().toFile();
					if (file.exists()) {
						loaderFiles.add(file);
					} else {
						missingFiles.add(file);
					}
				}
			}
		}
		URL[] urls = new URL[loaderFiles.size()];
		for (int i = 0; i < urls.length; i++) {
			try {
				// File.toURI ends an existing folder's URL with "/", so it is read as a folder.
				urls[i] = loaderFiles.get(i).toURI().toURL();
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return new EntityClassLoader(urls, loaderFiles, missingFiles);
	}

	/**
	 * @return the Class-Path files that do not exist; empty for any other loader
	 */
	public static Collection<File> getMissingFiles(ClassLoader loader) {
		if (loader instanceof EntityClassLoader) {
			return ((EntityClassLoader) loader).missingFiles;
		}
		return Collections.emptyList();
	}

	/**
	 * @return the jar or folder and the existing Class-Path files; empty for any other loader
	 */
	public static Collection<File> getLoaderFiles(ClassLoader loader) {
		if (loader instanceof EntityClassLoader) {
			return ((EntityClassLoader) loader).loaderFiles;
		}
		return Collections.emptyList();
	}
}
