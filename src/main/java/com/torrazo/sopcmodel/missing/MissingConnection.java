package com.torrazo.sopcmodel.missing;

import com.torrazo.sopcmodel.beanelement.BeanElement;

/**
 * A placeholder for a connection that is missing.
 */
public class MissingConnection extends BeanElement {
	public MissingConnection() {
	}
}
