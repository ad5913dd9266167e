/*
 * Sets up the client-only side of the mod: it offers NeoForge's generated configuration screen for
 * the mod and logs two lines during client setup. Because of the dist setting, it is loaded only
 * on a physical client.
 */
package soltano.hmbm;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = HMBM.MODID, dist = Dist.CLIENT)
@EventBusSubscriber(modid = HMBM.MODID, value = Dist.CLIENT)
public class HMBMClient {
    public HMBMClient(ModContainer container) {
        // Allows NeoForge to create a config screen for this mod's configs.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }

    /**
     * Runs on the mod bus during client setup and only writes log lines; it holds no state.
     */
    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        HMBM.LOGGER.info("HELLO FROM CLIENT SETUP OF HMBM!");
        HMBM.LOGGER.info("MINECRAFT NAME >> {}", Minecraft.getInstance().getUser().getName());
    }
}
