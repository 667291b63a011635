package com.torrazo.sopcmodel.wire;

import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;

/**
 * The start point of a conduit wire connection.
 */
public class ConduitStartConnectionPoint extends BeanConnectionPoint {
	public ConduitStartConnectionPoint() {
		super(true, "conduit");
	}
}
