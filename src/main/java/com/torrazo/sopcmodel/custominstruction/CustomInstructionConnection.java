/*
 * Stateless bean element; BeanElementClass builds instances through the public no-arg constructor.
 */
package com.torrazo.sopcmodel.custominstruction;

import com.torrazo.sopcmodel.beanelement.BeanElement;

/**
 * A custom instruction connection.
 */
public class CustomInstructionConnection extends BeanElement {
	public CustomInstructionConnection() {
	}
}
