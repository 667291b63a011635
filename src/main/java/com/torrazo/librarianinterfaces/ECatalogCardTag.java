package com.torrazo.librarianinterfaces;

/**
 * Keys of the fixed tags a catalog card may carry.
 */
public enum ECatalogCardTag
{
}
