/*
 * Stateless bean; BeanElementClass makes instances through its public no-arg constructor.
 */
package com.torrazo.sopcmodel.clock;

import com.torrazo.sopcmodel.beanelement.BeanElement;

/**
 * A clock connection.
 */
public class ClockConnection extends BeanElement {
	public ClockConnection() {
	}
}
