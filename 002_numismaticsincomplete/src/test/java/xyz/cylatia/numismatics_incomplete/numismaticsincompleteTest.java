/*
 * Checks the numismaticsincomplete mod's registration. It constructs the mod on a fresh bus and
 * posts item and creative-tab RegisterEvents. The six named items must then exist, and tab
 * "example_tab" must display exactly them, in order, with the cog as icon and a translatable
 * title. Finally, every item in the registry must have a translation, a model and a texture
 * packaged as resources.
 */
package xyz.cylatia.numismatics_incomplete;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.junit.jupiter.api.Test;

class numismaticsincompleteTest {
    /**
     * Order matters, because assertEquals compares this list with the tab's display items element
     * by element.
     */
    private static final List<String> NAMES = List.of("incomplete_spur", "incomplete_bevel", "incomplete_sprocket",
            "incomplete_cog", "incomplete_crown", "incomplete_sun");

    @Test
    void registersSixItemsAndATabThatHoldsThemWithTheirResources() throws IOException {
        IEventBus modBus = BusBuilder.builder().build();
        new numismaticsincomplete(modBus);
        // The constructor only subscribes; items and the tab are looked up only after both events
        // have been posted.
        modBus.post(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));
        modBus.post(new RegisterEvent(Registries.CREATIVE_MODE_TAB, BuiltInRegistries.CREATIVE_MODE_TAB));

        List<Item> items = NAMES.stream().map(name -> BuiltInRegistries.ITEM.get(id(name))).toList();
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id("example_tab"));
        assertEquals(items, tab.getDisplayItems());
        assertSame(numismaticsincomplete.INCOMPLETE_COG.get(), tab.getIconItem().getItem());
        assertEquals(Component.translatable("itemGroup.numismaticsincomplete"), tab.getDisplayName());

        String lang = resource("/assets/numismaticsincomplete/lang/en_us.json");
        assertTrue(lang.contains("\"itemGroup.numismaticsincomplete\""));
        // Loops over every registered item, not just NAMES, so any item lacking a translation,
        // model or texture fails; the id in the message names it.
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            assertTrue(lang.contains("\"item.numismaticsincomplete." + id.getPath() + "\""), id.toString());
            // The model must point at the texture path numismaticsincomplete:item/<path>.
            assertTrue(resource("/assets/numismaticsincomplete/models/item/" + id.getPath() + ".json").contains("numismaticsincomplete:item/" + id.getPath()));
            assertNotNull(getClass().getResource("/assets/numismaticsincomplete/textures/item/" + id.getPath() + ".png"));
        }
        assertTrue(resource("/META-INF/neoforge.mods.toml").contains("modId=\"numismaticsincomplete\""));
    }

    private static ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath(numismaticsincomplete.MODID, name);
    }

    private String resource(String path) throws IOException {
        // getResourceAsStream gives null for a missing resource, so readAllBytes throws and the
        // test fails.
        try (var in = getClass().getResourceAsStream(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
