package com.torrazo.sopcmodel.clock;

import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;

/**
 * The end point of a clock connection.
 */
public class ClockEndConnectionPoint extends BeanConnectionPoint {
	public ClockEndConnectionPoint() {
		super(false, "clock");
	}
}
