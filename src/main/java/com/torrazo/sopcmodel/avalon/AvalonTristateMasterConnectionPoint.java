package com.torrazo.sopcmodel.avalon;

import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;

/**
 * The master, start point of an Avalon tristate connection.
 */
public class AvalonTristateMasterConnectionPoint extends BeanConnectionPoint {
	public AvalonTristateMasterConnectionPoint() {
		super(true, "avalon_tristate");
	}
}
