package com.torrazo.sopcmodel.custominstruction;

import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;

/**
 * The master, start point of a custom instruction connection.
 */
public class CustomInstructionMasterConnectionPoint extends BeanConnectionPoint {
	public CustomInstructionMasterConnectionPoint() {
		super(true, "custom_instruction");
	}
}
