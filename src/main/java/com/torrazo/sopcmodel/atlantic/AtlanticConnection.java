/*
 * Stateless bean; BeanElementClass instantiates it through the public no-arg constructor.
 */
package com.torrazo.sopcmodel.atlantic;

import com.torrazo.sopcmodel.beanelement.BeanElement;

/**
 * An Atlantic streaming connection.
 */
public class AtlanticConnection extends BeanElement {
	public AtlanticConnection() {
	}
}
