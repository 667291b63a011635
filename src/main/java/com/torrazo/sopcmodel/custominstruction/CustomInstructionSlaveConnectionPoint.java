package com.torrazo.sopcmodel.custominstruction;

import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;

/**
 * The slave, end point of a custom instruction connection.
 */
public class CustomInstructionSlaveConnectionPoint extends BeanConnectionPoint {
	public CustomInstructionSlaveConnectionPoint() {
		super(false, "custom_instruction");
	}
}
