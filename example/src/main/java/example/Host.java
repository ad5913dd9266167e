// The example host: plays NeoForge's loader and the game for both mods, on a client with its integrated server,
// then takes typed lines from standard input. Arguments: BlueMap's web root folder, then the players' names.
package example;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.registries.RegisterEvent;
import soltano.hmbm.HMBM;
import soltano.hmbm.HMBMClient;
import xyz.cylatia.numismatics_incomplete.numismaticsincomplete;

/**
 * An instance keeps what successive input lines share: the server, the oak sign block and HMBM's
 * container.
 */
public final class Host {
    /**
     * Each colour is registered as minecraft:<colour>_wool so that signs can stand on wool.
     */
    private static final String[] WOOL_COLOURS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
    /**
     * Printed whenever a line fails with a RuntimeException, listing the accepted forms.
     */
    private static final String FORMS = """
            lines: <player> /<command> | console /<command> | <player> complete /<partial command>
                   <player> sign <x> <y> <z> <front|back> <line1>|<line2>|<line3>|<line4> | <player> break <x> <y> <z>
                   block <x> <y> <z> <id> | tick <n> | config <path> <value> | bluemap off | bluemap on | map""";

    private final Path webRoot;
    /**
     * The same container goes to HMBM and HMBMClient, so setConfig and the config screen lookup
     * see what the mods put on it.
     */
    private final ModContainer hmbm = new ModContainer(HMBM.MODID);
    private MinecraftServer server;
    private Block oakSign;

    private Host(Path webRoot) {
        this.webRoot = webRoot;
    }

    /**
     * The first player named is also the client's user and the only one given permission level 2.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("arguments: <bluemap web root> <player> [<player> ...]");
            return;
        }
        Host host = new Host(Path.of(args[0]));
        host.load(args[1]);
        host.startServer(Arrays.asList(args).subList(1, args.length));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads until end of input. Blank lines are skipped; every other line is echoed, run, and
        // followed by every message it produced.
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                System.out.println("> " + line);
                host.run(line.stripLeading());
                host.printMessages();
            }
        }
    }

    /** The loader's part: mod buses and containers, the mod classes, registries and client setup. */
    private void load(String userName) {
        // Created only for its side effect; nothing keeps the reference here.
        new Minecraft(new User(userName));
        IEventBus numismaticsBus = BusBuilder.builder().build();
        IEventBus hmbmBus = BusBuilder.builder().build();
        new numismaticsincomplete(numismaticsBus);
        new HMBM(hmbmBus, hmbm);
        new HMBMClient(hmbm);
        // register(Class) subscribes HMBMClient's static handlers, so the client setup event
        // posted below reaches them.
        hmbmBus.register(HMBMClient.class);
        List<Event> events = List.of(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM),
                new RegisterEvent(Registries.CREATIVE_MODE_TAB, BuiltInRegistries.CREATIVE_MODE_TAB), new FMLClientSetupEvent());
        // Each event goes to both buses, in the order items, creative tabs, client setup.
        for (Event event : events) {
            numismaticsBus.post(event);
            hmbmBus.post(event);
        }

        System.out.println("items: " + BuiltInRegistries.ITEM.keySet());
        for (ResourceLocation id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id);
            System.out.println("creative tab " + id + ": title " + tab.getDisplayName().getString()
                    + ", icon " + BuiltInRegistries.ITEM.getKey(tab.getIconItem().getItem())
                    + ", after " + tab.getTabsBefore().stream().map(key -> key.location().toString()).toList()
                    + ", holds " + tab.getDisplayItems().stream().map(BuiltInRegistries.ITEM::getKey).toList());
        }
        // Prints only when the container carries a config screen factory; the parent screen passed
        // is null.
        hmbm.getCustomExtension(IConfigScreenFactory.class)
                .ifPresent(factory -> System.out.println("config screen: " + factory.createScreen(hmbm, null)));
    }

    /** The game's part: blocks, the integrated server with its players, then BlueMap and the first tick. */
    private void startServer(List<String> names) {
        // oak_sign is kept for the sign form. Stone and the wools only need to exist so that the
        // block form and the mod can find them by id.
        oakSign = BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace("oak_sign"), new SignBlock());
        BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace("stone"), new Block());
        for (String colour : WOOL_COLOURS) {
            BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(colour + "_wool"), new Block());
        }
        server = new MinecraftServer(Map.of());
        for (String name : names) {
            // The player named first gets permission level 2 and the rest 0.
            server.join(name, name.equals(names.get(0)) ? 2 : 0);
        }
        startBlueMap();
        server.tickServer();
    }

    private void startBlueMap() {
        BlueMapAPI.registerInstance(new BlueMapAPI(webRoot, server.overworld(), "world", "world_flat"));
    }

    private void run(String line) {
        // Splits on runs of spaces. The first word picks the form, and a word that is no keyword
        // is taken as a player name.
        String[] words = line.split(" +");
        try {
            switch (words[0]) {
                case "tick" -> {
                    // A count of zero or less runs no tick.
                    for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                        server.tickServer();
                    }
                }
                // Example: "block 0 63 0 minecraft:red_wool" puts red wool under a sign at 0 64 0.
                case "block" -> server.overworld().setBlock(pos(words, 1), new BlockState(block(words[4])));
                // Without a value, the empty string is passed; for a list default this gives an
                // empty list.
                case "config" -> setConfig(words[1], words.length > 2 ? words[2] : "");
                case "bluemap" -> {
                    // Any second word other than "off" registers a fresh API over the same web
                    // root.
                    if (words[1].equals("off")) {
                        BlueMapAPI.unregisterInstance();
                    } else {
                        startBlueMap();
                    }
                }
                case "map" -> printMap();
                // Everything after the first '/' is the command.
                case "console" -> command(server.createCommandSourceStack(), line.substring(line.indexOf('/') + 1));
                default -> playerLine(server.getPlayerList().getPlayerByName(words[0]), words, line);
            }
        } catch (RuntimeException exception) {
            System.out.println(FORMS);
        }
    }

    private void playerLine(ServerPlayer player, String[] words, String line) {
        // The second word picks the player form.
        if (words[1].startsWith("/")) {
            command(player.createCommandSourceStack(), line.substring(line.indexOf('/') + 1));
        } else if (words[1].equals("complete")) {
            String partial = line.substring(line.indexOf('/') + 1);
            System.out.println("suggestions: " + server.getDispatcher().getCompletionSuggestions(partial, player.createCommandSourceStack()).join().texts());
        } else if (words[1].equals("sign")) {
            // Splitting into at most seven parts keeps the rest of the line, spaces included, in
            // the seventh. Its lines are separated by '|', and the -1 limit keeps empty lines.
            // Example: "Steve sign 0 64 0 front [poi]|Home" gives the lines "[poi]" and "Home";
            // with no text the sign gets no lines.
            String[] parts = line.split(" +", 7);
            player.writeSign(pos(words, 2), new BlockState(oakSign), words[5].equals("front"), parts.length > 6 ? parts[6].split("\\|", -1) : new String[0]);
        } else if (words[1].equals("break")) {
            player.destroyBlock(pos(words, 2));
        } else {
            throw new IllegalArgumentException(line);
        }
    }

    private void command(CommandSourceStack source, String command) {
        try {
            // Syntax errors are printed here. Replies from commands go to players or the console
            // and appear through printMessages.
            server.getDispatcher().execute(command, source);
        } catch (CommandSyntaxException exception) {
            System.out.println("dispatcher: " + exception.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private void setConfig(String path, String text) {
        // The unchecked cast lets set() take an Object; typed() builds the value with the type of
        // the default.
        ModConfigSpec.ConfigValue<Object> value = (ModConfigSpec.ConfigValue<Object>) hmbm.getConfig(ModConfig.Type.COMMON).getValue(path);
        value.set(typed(value.getDefault(), text));
    }

    /** The text as the type of the default; a list's elements as the type of the default's first element. */
    private static Object typed(Object defaultValue, String text) {
        // Example: text "1,2" with default [5] gives the Integers [1, 2]. An empty default list
        // makes the elements typed from "", so they stay strings.
        if (defaultValue instanceof Boolean) {
            return Boolean.parseBoolean(text);
        } else if (defaultValue instanceof Integer) {
            return Integer.parseInt(text);
        } else if (defaultValue instanceof Double) {
            return Double.parseDouble(text);
        } else if (defaultValue instanceof List<?> list) {
            return text.isEmpty() ? List.of() : Arrays.stream(text.split(",")).map(item -> typed(list.isEmpty() ? "" : list.get(0), item)).toList();
        }
        // Defaults of any other type, such as String, get the text unchanged.
        return text;
    }

    /**
     * Lists are cleared after printing, so each input line shows only the messages it caused.
     */
    private void printMessages() {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            print(player.getGameProfile().getName(), player.messages);
        }
        print("console", server.consoleMessages);
    }

    private static void print(String to, List<Component> messages) {
        messages.forEach(message -> System.out.println("  to " + to + ": " + message.getString()));
        messages.clear();
    }

    private void printMap() {
        // With no API registered, it just reports that BlueMap is off.
        BlueMapAPI api = BlueMapAPI.getInstance().orElse(null);
        if (api == null) {
            System.out.println("BlueMap is off");
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!api.getWebApp().getPlayerVisibility(player.getUUID())) {
                System.out.println("hidden on BlueMap: " + player.getGameProfile().getName());
            }
        }
        for (BlueMapMap map : api.getMaps()) {
            System.out.println("map " + map.getId());
            map.getMarkerSets().forEach((setId, set) -> {
                System.out.println("  marker set " + setId + " '" + set.getLabel() + "' toggleable " + set.isToggleable() + ", hidden by default " + set.isDefaultHidden());
                // Icon addresses can be whole data URIs, so only their first 48 characters are
                // printed. A marker without an address uses BlueMap's default icon.
                set.getMarkers().forEach((id, marker) -> System.out.println("    " + id + ": label '" + marker.label() + "', detail '" + marker.detail()
                        + "', at " + marker.x() + " " + marker.y() + " " + marker.z() + ", classes " + marker.styleClasses()
                        + (marker.iconAddress() == null ? ", BlueMap's default icon" : ", anchor " + marker.anchorX() + " " + marker.anchorY()
                        + ", icon " + marker.iconAddress().substring(0, Math.min(48, marker.iconAddress().length())) + "...")));
            });
        }
    }

    /**
     * Takes three integers from words[from] on; a missing word throws
     * ArrayIndexOutOfBoundsException, which run catches.
     */
    private static BlockPos pos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private static Block block(String id) {
        // An id without a namespace, such as "red_wool", is read in the minecraft namespace.
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.tryParse(id));
        if (block == null) {
            throw new IllegalArgumentException("unknown block " + id);
        }
        return block;
    }
}
