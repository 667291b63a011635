/*
 * Contract for switch enums to report their AltArgs kind and required flag.
 */
package com.torrazo.sopclibrary.tools;

import com.torrazo.utilities.AltArgs;

public interface IEAltArgsSwitches<T extends Enum<?>>
{
	public AltArgs.ESwitchKind getKind();
	public boolean isRequired();
}
