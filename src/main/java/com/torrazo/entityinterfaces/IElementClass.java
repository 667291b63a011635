package com.torrazo.entityinterfaces;

import com.torrazo.librarianinterfaces.ICatalogCard;

/**
 * A class of model elements, catalogued as a card.
 */
public interface IElementClass extends ICatalogCard
{
}
