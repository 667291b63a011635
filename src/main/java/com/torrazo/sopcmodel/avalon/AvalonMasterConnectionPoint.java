package com.torrazo.sopcmodel.avalon;

import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;

/**
 * The master, start point of an Avalon connection.
 */
public class AvalonMasterConnectionPoint extends BeanConnectionPoint {
	public AvalonMasterConnectionPoint() {
		super(true, "avalon");
	}
}
