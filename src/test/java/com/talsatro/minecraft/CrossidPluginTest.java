package com.talsatro.minecraft;

import static org.junit.jupiter.api.Assertions.*;
import static standin.MinecraftServer.player;

import com.google.gson.JsonParser;
import com.talsatro.minecraft.api.CrossidApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import me.clip.placeholderapi.PlaceholderAPI;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.CrossidServer;
import standin.MinecraftServer;

class CrossidPluginTest {

    /**
     * Static and shared across tests; stop resets it after each test so an earlier test's output
     * can't satisfy a later wait.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static final UUID STEVE = player("Steve").getUniqueId();

    @TempDir
    File folder;
    /**
     * Port 0 lets the system choose a free port, read back through api.port(). Code ABC maps to
     * Discord 111 Steve#1 and Roblox 222 SteveR; DEF maps only to Discord 333 Steve#2.
     */
    private final CrossidServer api = new CrossidServer(0, "secret", "ABC=111:Steve#1:222:SteveR", "DEF=333:Steve#2");
    private CrossidPlugin plugin;

    CrossidPluginTest() throws Exception {
        System.setOut(new PrintStream(OUT, true));
    }

    /**
     * With no key, config.yml isn't written, so the plugin's saveDefaultConfig copies the blank
     * default.
     */
    private void start(String... key) throws Exception {
        if (key.length > 0) configure(key[0]);
        MinecraftServer.start(folder);
        plugin = (CrossidPlugin) MinecraftServer.plugin;
    }

    private void configure(String key) throws Exception {
        File file = new File(folder, "Crossid/config.yml");
        file.getParentFile().mkdirs();
        // Each replace needs the exact blank entry from the bundled config.yml; an entry that
        // doesn't match silently keeps its default.
        Files.writeString(file.toPath(), new String(getClass().getResourceAsStream("/config.yml").readAllBytes())
                .replace("api-url: \"\"", "api-url: http://127.0.0.1:" + api.port())
                .replace("api-key: \"\"", "api-key: " + key)
                .replace("on-link: []", "on-link: ['say {player} linked as {discord}']")
                .replace("on-unlink: []", "on-unlink: ['say {player} unlinked']"));
    }

    @AfterEach
    void stop() {
        if (plugin != null) MinecraftServer.stop();
        api.stop();
        OUT.reset();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 seconds, then asserts once more and shows the
        // captured output on failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean(), OUT::toString);
    }

    /** Runs a console line, then awaits each text. */
    private static void run(String line, String... printed) throws InterruptedException {
        MinecraftServer.run(line);
        for (String text : printed) await(() -> OUT.toString().contains(text));
    }

    @Test
    void placeholdersAndOtherPluginsSeeALinkMadeWithACode() throws Exception {
        start("secret");
        // Links through the client directly, bypassing the command, so the plugin has cached
        // nothing when the placeholders are first read.
        plugin.client().link(STEVE, "Steve", "ABC").join();
        String text = "%crossid_linked% %crossid_discord% %crossid_roblox_id%";
        // "false" followed by two empty values, joined by spaces, gives "false  ".
        assertEquals("false  ", PlaceholderAPI.setPlaceholders(player("Steve"), text));
        await(() -> PlaceholderAPI.setPlaceholders(player("Steve"), text).equals("true Steve#1 222"));
        assertSame(CrossidApi.get().cached(STEVE), CrossidApi.get().lookup(STEVE).join());
        run("api Alex", "api: CrossidLink{linked=false");
    }

    @Test
    void linkAndUnlinkRewardOnceAndTellThePlayer() throws Exception {
        start("secret");
        run("Steve /link ABC", "console ran /say Steve linked as Steve#1", "Linked to Discord as Steve#1.");
        assertTrue(plugin.service().cached(STEVE).linked());
        assertTrue(Files.readString(new File(folder, "Crossid/data.yml").toPath()).contains(STEVE.toString()));
        run("Alex /link ABC", "Crossid: Unknown or used code.");
        run("console /link ABC", "Only players can do that.");
        run("Steve /unlink", "console ran /say Steve unlinked", "Your account is no longer linked.");
        assertNull(plugin.service().cached(STEVE));
        run("Steve /link DEF", "Linked to Discord as Steve#2.");
        // Relinking with DEF must not run on-link again, so the reward fires only once per player.
        assertFalse(OUT.toString().contains("say Steve linked as Steve#2"));
    }

    @Test
    void reloadReconnectsAndARejectedKeyFailsLookupsAndCommands() throws Exception {
        start("secret");
        await(plugin::isConnected);
        configure("changed");
        run("console /crossid reload", "Configuration reloaded.");
        await(plugin::isKeyRejected);
        run("api Steve", "api: The Crossid API key was rejected.");
        run("Steve /link ABC", "Crossid: The Crossid API key was rejected.");
        run("console /crossid", "/crossid reload - reload the configuration");
    }

    @Test
    void blankSettingsFailLookups() throws Exception {
        start();
        assertTrue(new File(folder, "Crossid/config.yml").exists());
        run("api Steve", "api: Crossid isn't configured.");
    }

    @Test
    void parseFallsBackToTheRobloxDisplayName() {
        // Single quotes are accepted because Gson's JsonParser parses leniently; there is no
        // username here, only display_name.
        String json = "{'linked': true, 'roblox': {'user_id': '9', 'display_name': 'Rob'}}";
        assertEquals("Rob", CrossidService.parse(STEVE, JsonParser.parseString(json).getAsJsonObject()).robloxName());
    }
}
