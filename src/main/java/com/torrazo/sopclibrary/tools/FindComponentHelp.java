/*
 * Switch enum whose constants carry an AltArgs switch kind and a required flag, exposed through
 * IEAltArgsSwitches; each constant's display text comes from StringResource.
 */
package com.torrazo.sopclibrary.tools;

import com.torrazo.utilities.AltArgs;
import com.torrazo.utilities.StringResource;

public enum FindComponentHelp implements IEAltArgsSwitches<FindComponentHelp>
{
	_HELP,
	PROJECT_DIRECTORY(AltArgs.ESwitchKind.FILE, false);
	
	private AltArgs.ESwitchKind kind;
	private boolean required;
		
	/**
	 * Constants declared without arguments get a null kind and are not required.
	 */
	private FindComponentHelp()
	{
		this(null, false);
	}
	private FindComponentHelp(AltArgs.ESwitchKind kind, boolean required)
	{
		this.kind = kind;
		this.required = required;
	}
	
	public String toString()
	{
		return StringResource.getResourceString(this);
	}
	
	public AltArgs.ESwitchKind getKind()
	{
		return kind;
	}
	
	public boolean isRequired()
	{
		return required;
	}
}
