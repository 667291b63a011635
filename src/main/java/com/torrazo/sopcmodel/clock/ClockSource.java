package com.torrazo.sopcmodel.clock;

import com.torrazo.entityinterfaces.IModule;
import com.torrazo.sopcmodel.beanelement.BeanElement;

/**
 * A module that drives a clock.
 */
public class ClockSource extends BeanElement implements IModule {
	public ClockSource() {
	}
}
