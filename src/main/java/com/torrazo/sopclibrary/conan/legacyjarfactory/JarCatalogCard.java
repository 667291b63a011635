package com.torrazo.sopclibrary.conan.legacyjarfactory;

import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.sopcmodel.util.CatalogCard;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Makes the card a jar supplies into a CatalogCard that also lists the files its class loader
 * reads, so a cached card goes stale when any of them changes.
 */
public final class JarCatalogCard {

	private JarCatalogCard() {
	}

	/**
	 * @return a copy of the card, whose object is the card's own, with extraSourceFiles added after
	 *         its source files
	 */
	public static ICatalogCard create(ICatalogCard card, Collection<File> extraSourceFiles) {
		CatalogCard result = CatalogCard.create(card);
		List<String> sourceFiles = new ArrayList<String>();
		for (File file : result.getSourceFiles()) {
			sourceFiles.add(file.getPath());
		}
		for (File file : extraSourceFiles) {
			sourceFiles.add(file.getPath());
		}
		result.setSourceFiles(sourceFiles);
		return result;
	}
}
