package com.torrazo.sopcmodel.avalon;

import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;

/**
 * The slave, end point of an Avalon connection.
 */
public class AvalonSlaveConnectionPoint extends BeanConnectionPoint {
	public AvalonSlaveConnectionPoint() {
		super(false, "avalon");
	}
}
