package com.torrazo.sopcmodel.wire;

import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;

/**
 * The end point of a conduit wire connection.
 */
public class ConduitEndConnectionPoint extends BeanConnectionPoint {
	public ConduitEndConnectionPoint() {
		super(false, "conduit");
	}
}
