/*
 * Stateless bean, instantiated by BeanElementClass through its no-arg constructor.
 */
package com.torrazo.sopcmodel.interrupt;

import com.torrazo.sopcmodel.beanelement.BeanElement;

/**
 * An interrupt connection.
 */
public class InterruptConnection extends BeanElement {
	public InterruptConnection() {
	}
}
