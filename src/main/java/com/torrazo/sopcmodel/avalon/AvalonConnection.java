/*
 * Stateless bean that BeanElementClass instantiates through its no-arg constructor.
 */
package com.torrazo.sopcmodel.avalon;

import com.torrazo.sopcmodel.beanelement.BeanElement;

/**
 * An Avalon memory-mapped connection.
 */
public class AvalonConnection extends BeanElement {
	public AvalonConnection() {
	}
}
