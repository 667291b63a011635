package com.torrazo.sopcmodel.beanelement;

import com.torrazo.entityinterfaces.IConnectionPoint;

/**
 * A bean that is one end of a connection; each subclass passes its direction and connection type
 * to the constructor.
 */
public abstract class BeanConnectionPoint extends BeanElement implements IConnectionPoint {
	private final boolean start;
	private final String type;

	/**
	 * @param start
	 *            is true for the point that starts its connection, false for the end
	 * @param type
	 *            is the connection type, shared by the start and end points of one interface
	 */
	protected BeanConnectionPoint(boolean start, String type) {
		this.start = start;
		this.type = type;
	}

	@Override
	public boolean isStart() {
		return start;
	}

	@Override
	public String getType() {
		return type;
	}
}
