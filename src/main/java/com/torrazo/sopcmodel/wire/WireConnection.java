package com.torrazo.sopcmodel.wire;

import com.torrazo.sopcmodel.beanelement.BeanElement;

/**
 * A wire connection between conduits.
 */
public class WireConnection extends BeanElement {
	public WireConnection() {
	}
}
