package com.torrazo.sopcmodel.clock;

import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;

/**
 * The start point of a clock connection.
 */
public class ClockStartConnectionPoint extends BeanConnectionPoint {
	public ClockStartConnectionPoint() {
		super(true, "clock");
	}
}
