/*
 * Stateless bean whose public no-arg constructor lets BeanElementClass instantiate it.
 */
package com.torrazo.sopcmodel.avalon;

import com.torrazo.sopcmodel.beanelement.BeanElement;

/**
 * An Avalon tristate connection.
 */
public class AvalonTristateConnection extends BeanElement {
	public AvalonTristateConnection() {
	}
}
