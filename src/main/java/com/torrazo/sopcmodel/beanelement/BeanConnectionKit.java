/*
 * Pairs the element classes of one connection type's start and end points; create() returns an
 * empty kit and the setters fill it in afterward.
 */
package com.torrazo.sopcmodel.beanelement;

import com.torrazo.entityinterfaces.IConnectionKit;

/**
 * The start and end point classes of one connection type and version.
 */
public class BeanConnectionKit implements IConnectionKit {
	/**
	 * Null until setStartClass runs.
	 */
	private BeanElementClass<? extends BeanConnectionPoint> startClass;
	/**
	 * Null until setEndClass runs.
	 */
	private BeanElementClass<? extends BeanConnectionPoint> endClass;

	private BeanConnectionKit() {
	}

	public static BeanConnectionKit create() {
		return new BeanConnectionKit();
	}

	public void setStartClass(BeanElementClass<? extends BeanConnectionPoint> startClass) {
		this.startClass = startClass;
	}

	public void setEndClass(BeanElementClass<? extends BeanConnectionPoint> endClass) {
		this.endClass = endClass;
	}
}
