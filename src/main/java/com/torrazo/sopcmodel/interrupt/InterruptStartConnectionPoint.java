package com.torrazo.sopcmodel.interrupt;

import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;

/**
 * The start point of an interrupt connection.
 */
public class InterruptStartConnectionPoint extends BeanConnectionPoint {
	public InterruptStartConnectionPoint() {
		super(true, "interrupt");
	}
}
