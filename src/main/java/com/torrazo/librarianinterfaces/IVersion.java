package com.torrazo.librarianinterfaces;

/**
 * A version of a catalogued item; see com.torrazo.sopcmodel.util.Version.
 */
public interface IVersion
{
}
