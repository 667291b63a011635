/*
 * Defines message keys whose toString returns text looked up through StringResource rather than
 * the constant's name, so a constant passed to Conan.addPluginPath(String, Enum) becomes that
 * looked-up text as the path's description.
 */
package com.torrazo.sopclibrary.conan;

import com.torrazo.utilities.StringResource;

public enum ConanUtilsMessages {
	REASON_SOPC_BUILDER_PATH,
	REASON_SOPC_KIT_NIOS2,
	REASON_UPGRADED_CLASSIC_PROJECT_SW_PLUGINS,
	REASON_UPGRADED_CLASSIC_PROJECT_HW_PLUGINS,
	REASON_DEPRECATED_PREFIX,
	REASON_CLASSIC_PROJECT_PLUGINS,
	REASON_SINGLE_PROJECT_PLUGINS,
	REASON_MULTI_PROJECT_PLUGINS,
	REASON_QUARTUS_FACTORIES,
	REASON_COMMAND_LINE_SWITCH,
	REASON_MEGACORE_ROOT_INDEX,
	REASON_MEGACORE_ROOT_RECURSIVE,
	REASON_SOPC_BUILDER_BUILTINS, 
	FACTORY_REJECTED;
	
	@Override
	public String toString() {
		return StringResource.getResourceString(this);
	}
	
}
