package com.torrazo.sopcmodel.avalon;

import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;

/**
 * The slave, end point of an Avalon tristate connection.
 */
public class AvalonTristateSlaveConnectionPoint extends BeanConnectionPoint {
	public AvalonTristateSlaveConnectionPoint() {
		super(false, "avalon_tristate");
	}
}
