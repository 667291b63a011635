package com.torrazo.sopcmodel.interrupt;

import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;

/**
 * The end point of an interrupt connection.
 */
public class InterruptEndConnectionPoint extends BeanConnectionPoint {
	public InterruptEndConnectionPoint() {
		super(false, "interrupt");
	}
}
