package com.torrazo.sopcmodel.atlantic;

import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;

/**
 * The source, start point of an Atlantic connection.
 */
public class AtlanticSourceConnectionPoint extends BeanConnectionPoint {
	public AtlanticSourceConnectionPoint() {
		super(true, "atlantic");
	}
}
