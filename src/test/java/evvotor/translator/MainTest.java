package evvotor.translator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Duration;

import org.bukkit.Server;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import standin.WebServer;

class MainTest {
    /**
     * Bob is never opped, so the stub's permission check fails for him.
     */
    static final String NO_PERMS = "[Bob] §cYou do not have permission to do that!\n";
    @TempDir
    Path dir;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final String link = "http://localhost:" + WebServer.start(0, "1.0").getAddress().getPort();
    Path config;
    Server server;

    MainTest() throws IOException {
    }

    /**
     * Writes the config before loading so the plugin reads it on enable; a second call builds a
     * new server over the same folder.
     */
    void start(String link, String yaml) throws Exception {
        config = dir.resolve("plugins/Translator/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "settings:\n  google_apps_script_link: " + link + "/exec\n  update_check_link: " + link + "/update\n" + yaml);
        server = new Server(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        server.load(new File("target/classes"));
    }

    String run(String... lines) throws Exception {
        out.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    String ticks(int count) throws InterruptedException {
        out.reset();
        for (int i = 0; i < count; i++) {
            server.tick();
        }
        // Async tasks run on their own threads, so this pause lets them print before the output is
        // read.
        Thread.sleep(500);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void helpAndAdminHelp() throws Exception {
        start(link, "");
        String help = run("tra", "tra help");
        assertTrue(help.startsWith("§f§6/tra <language> <text> §f- translate your text into en "), help);
        assertEquals(4, help.lines().count());
        assertTrue(run("join Alice", "op Alice", "Alice: /tra ahelp").startsWith("[Alice] §f§6/tra reload "));
        assertEquals(NO_PERMS, run("join Bob", "Bob: /tra ahelp"));
    }

    @Test
    void reloadPutsBackDeletedKeys() throws Exception {
        start(link, "");
        Files.writeString(config, "settings:\n  server_lang: de\n");
        assertEquals(NO_PERMS + "§aConfig reloaded!\n", run("join Bob", "Bob: /tra reload", "tra reload"));
        String saved = Files.readString(config);
        assertTrue(saved.contains("server_lang: de\n") && saved.contains("max_message_length: 256\n"), saved);
    }

    @Test
    void wrongArgumentsAndInvalidConfig() throws Exception {
        start(link, "  max_message_length: ten\nmessages:\n  help: plain\n");
        String wrong = "§cThe command is not correct!\n§eHey! Use /tra ahelp to view admin tools!\n";
        assertEquals(wrong + wrong, run("tra xyz", "tra en hi"));
        String invalid = "§cConfig.yml is invalid, loading default config...\n";
        // Each of Alice's commands prints the warning to her, prefixed, and again bare on the
        // console.
        assertEquals(("[Alice] " + invalid + invalid).repeat(2), run("join Alice", "Alice: /tra help", "Alice: /tra ru привет"));
    }

    @Test
    void translatesIntoChatWithinLengthLimits() throws Exception {
        start(link, "  max_message_length: 32\n");
        String line = "<Alice> §7[ru] §fhello, happy chair day!\n";
        assertEquals(line + "[Alice] " + line + "[Bob] " + line, run("join Alice", "join Bob", "Alice: /tra ru привет, с днем стула!"));
        // The same message passes at 32 and fails at 31, pinning the limit's boundary.
        Files.writeString(config, Files.readString(config).replace("length: 32", "length: 31"));
        assertEquals("§aConfig reloaded!\n[Alice] §cThe message is too long or too short!\n§cOnly a player can do that!\n",
                run("tra reload", "Alice: /tra ru привет, с днем стула!", "tra de hallo"));
    }

    @Test
    void checksLinks() throws Exception {
        start(link, "");
        assertEquals("§cUrl is not correct\n§cIt not works!(\n", run("tra check not-a-url", "tra check " + link + "/exec"));
        assertEquals(NO_PERMS, run("join Bob", "Bob: /tra check " + link + "/exec"));
    }

    @Test
    void warnsAdminsWhenLinkDoesNotWork() throws Exception {
        start("http://localhost:1", "");
        String warning = "§4Translator plugin is configured incorrectly!\n";
        // The check runs on tick 50, then every 1200 ticks: nothing through 49, a warning on 50,
        // nothing through 1249, another on 1250.
        assertFalse(ticks(49).contains(warning));
        assertEquals(warning, ticks(1));
        assertFalse(ticks(1199).contains(warning));
        assertEquals(warning, ticks(1));
        assertEquals("[Alice] " + warning, run("op Alice", "join Alice", "join Bob"));
    }

    @Test
    void checksForUpdates() throws Exception {
        start(link, "");
        assertEquals("§a[Tra] No updates found...\n", ticks(100));
        start("http://localhost:" + WebServer.start(0, "2.0").getAddress().getPort(), "");
        String found = ticks(100) + run("op Alice", "join Alice");
        assertTrue(found.startsWith("§6[Tra] Update found! ") && found.contains("\n2.0\n1.0\n[Alice] §6[Tra] Update found! "), found);
        // Nothing reads from or answers on this socket, so an update check against it never gets a
        // reply; the timeout shows ticking does not wait for one.
        ServerSocket silent = new ServerSocket(0);
        // This repeats update_check_link under settings; SnakeYAML keeps the later value by
        // default, so the check targets the silent socket.
        start(link, "  update_check_link: http://localhost:" + silent.getLocalPort() + "\n");
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> ticks(100));
    }
}
