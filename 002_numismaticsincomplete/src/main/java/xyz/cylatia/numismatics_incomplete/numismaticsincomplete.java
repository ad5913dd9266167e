package xyz.cylatia.numismatics_incomplete;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The constructor takes the mod event bus from the loader, so the registers are attached before
 * registration runs.
 */
@Mod(numismaticsincomplete.MODID)
public class numismaticsincomplete {
    // Define mod id in a common place for everything to reference
    public static final String MODID = "numismaticsincomplete";
    // Define Registers to be registered:
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    /**
     * Separate register because creative tabs live in their own registry, not the item registry.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    // Create a Deferred Holder to allow us to reference items as they are registered:
    public static final DeferredItem<Item> INCOMPLETE_SPUR = ITEMS.registerSimpleItem("incomplete_spur");
    /**
     * Each name becomes the registry path under MODID, e.g.
     * "numismaticsincomplete:incomplete_bevel"; renaming one breaks existing saves and its models,
     * textures and lang keys.
     */
    public static final DeferredItem<Item> INCOMPLETE_BEVEL = ITEMS.registerSimpleItem("incomplete_bevel");
    public static final DeferredItem<Item> INCOMPLETE_SPROCKET = ITEMS.registerSimpleItem("incomplete_sprocket");
    public static final DeferredItem<Item> INCOMPLETE_COG = ITEMS.registerSimpleItem("incomplete_cog");
    public static final DeferredItem<Item> INCOMPLETE_CROWN = ITEMS.registerSimpleItem("incomplete_crown");
    public static final DeferredItem<Item> INCOMPLETE_SUN = ITEMS.registerSimpleItem("incomplete_sun");

    // Create a Deferred Holder to allow us to reference creative mode tabs as they are registered:
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> EXAMPLE_TAB = CREATIVE_MODE_TABS.register("example_tab", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.numismaticsincomplete")) // The Creative Mode Tab's translatable title
            .withTabsBefore(CreativeModeTabs.COMBAT) // Put this Creative Mode Tab after the Combat Tab
            .icon(() -> INCOMPLETE_COG.get().getDefaultInstance())
            .displayItems((parameters, output) -> {
                // Items appear in the tab in this order; a new INCOMPLETE_* item must be added
                // here too, or it stays out of this tab.
                output.accept(INCOMPLETE_SPUR.get());
                output.accept(INCOMPLETE_BEVEL.get());
                output.accept(INCOMPLETE_SPROCKET.get());
                output.accept(INCOMPLETE_COG.get());
                output.accept(INCOMPLETE_CROWN.get());
                output.accept(INCOMPLETE_SUN.get());
            }) // Register the items to be displayed
            .build()
    );

    public numismaticsincomplete(IEventBus modEventBus) {

        // Both registers must be attached to the mod event bus here; without it, the deferred
        // entries are never registered and every get() on INCOMPLETE_* or EXAMPLE_TAB fails at
        // runtime.
        ITEMS.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);

    }
}
