package com.torrazo.sopcmodel.atlantic;

import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;

/**
 * The sink, end point of an Atlantic connection.
 */
public class AtlanticSinkConnectionPoint extends BeanConnectionPoint {
	public AtlanticSinkConnectionPoint() {
		super(false, "atlantic");
	}
}
