package com.torrazo.sopcmodel.beanelement;

import com.torrazo.librarianinterfaces.IVersion;

/**
 * The base class of every bean element. Each concrete subclass must have a public no-arg
 * constructor, through which BeanElementClass makes its instances.
 */
public abstract class BeanElement {

	/**
	 * @return the version this bean states, or null when it states none
	 */
	public IVersion getVersion() {
		return null;
	}
}
