// Stand-in for FML's FMLCommonSetupEvent (NeoForge is not served here), posted on the mod bus.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
}
