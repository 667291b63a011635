package com.torrazo.sopcmodel.missing;

import com.torrazo.entityinterfaces.IModule;
import com.torrazo.sopcmodel.beanelement.BeanElement;

/**
 * A placeholder for a module that is missing.
 */
public class MissingModule extends BeanElement implements IModule {
	public MissingModule() {
	}
}
