package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.IElementClass;

/**
 * Helpers for element classes.
 */
public final class ElementUtils {

	private ElementUtils() {
	}

	/**
	 * @return a card copied from the element class, with the factory name and card file set when
	 *         they are given (null keeps the element class's own)
	 */
	public static CatalogCard createCatalogCard(IElementClass elementClass, String factoryName, String cardFile) {
		CatalogCard result = CatalogCard.create(elementClass);
		if (factoryName != null) {
			result.setFactoryName(factoryName);
		}
		if (cardFile != null) {
			result.setFilePath(cardFile);
		}
		return result;
	}
}
