package com.cydalia.foxcore.example;

import com.cydalia.foxcore.base.FoxActivator;

/**
 * Example of the plug-in API: registers the node types described in descs/.
 */
public class Activator extends FoxActivator {

	@Override
	protected void registerNodeDescs() {
		registerNodeDesc("fox.user");
		registerNodeDesc("fox.visu");
		registerNodeDesc("fox.page");
		registerNodeDesc("fox.ref.object");
		registerNodeDesc("fox.style");
		registerNodeDesc("fox.system");
		registerNodeDesc("fox.controllers");
		registerNodeDesc("fox.controller");
		registerNodeDesc("example.value");
	}
}
