package fr.torvazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/** The jobs of the plugin, typed at the stand-in proxy in stubs/ that loads the packaged jar as the README's start does. */
class AmisIT {

    @TempDir
    File dir;

    /** Starts the stand-in proxy in dir with the jar of target/, types the lines, and returns all that it printed. */
    String proxy(String... lines) throws IOException, InterruptedException {
        String classpath = new File("target/test-classes").getAbsolutePath() + File.pathSeparator
                + Files.readString(Path.of("target/classpath")).trim();
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classpath, "BungeeStandIn", new File("target").getAbsolutePath())
                .directory(dir).redirectErrorStream(true).start();
        process.getOutputStream().write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }

    File friendsFile() {
        return new File(dir, "plugins/Amis/friends.yml");
    }

    Configuration friends() throws IOException {
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(friendsFile());
    }

    /** The offline-mode UUID that the stand-in proxy gives a player. */
    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    static void assertHas(String out, String... expected) {
        for (String line : expected) {
            assertTrue(out.contains(line), () -> "missing \"" + line + "\" in:\n" + out);
        }
    }

    @Test
    void loadsAndAnswersEachCommandWithoutArguments() throws Exception {
        String out = proxy("login Alice lobby", "Alice /friend", "Alice /f", "Alice /msg", "Alice /r", "friend");
        assertHas(out, "Loaded plugin Amis version 1.0", "Enabled plugin Amis version 1.0",
                "[Alice] /friend list - voir ses amis",
                "[Alice] [Amis] Erreur : /msg <Pseudo> <Message>",
                "[Alice] [Amis] Erreur : /r <Message>",
                "[console] Aucun amis.");
        assertTrue(out.split("/friend list - voir ses amis").length == 3, out);
    }

    @Test
    void addAndAcceptOnNewProxyStoresBothFriends() throws Exception {
        String out = proxy("login Alice lobby", "login Bob lobby", "Alice /friend add Bob", "Bob /friend accept");
        assertHas(out, "[Alice] [Amis] Demande d'amis envoyer a Bob.",
                "[Bob] [Amis] Demande d'amis recus de Alice.",
                "[Bob] [Amis] [ACCEPTER] - [REFUSER] - [IGNORER]",
                "[Bob] [Amis] Vous etes maintenant amis avec Alice.",
                "[Alice] [Amis] Bob Vous etes maintenant amis avec !");
        assertFalse(out.contains("Exception"), out);
        Configuration cfg = friends();
        assertEquals(List.of(uuid("Bob")), cfg.getStringList(uuid("Alice") + ".Friends"));
        assertEquals(List.of(uuid("Alice")), cfg.getStringList(uuid("Bob") + ".Friends"));
        assertEquals("Alice", cfg.getString(uuid("Alice") + ".DisplayName"));
        assertEquals("Bob", cfg.getString(uuid("Bob") + ".DisplayName"));

        String before = Files.readString(friendsFile().toPath());
        proxy();
        assertEquals(before, Files.readString(friendsFile().toPath()));
    }

    @Test
    void listShowsOnlineFriendsWithTheirServerAndOfflineOnesByName() throws Exception {
        String out = proxy("login Alice lobby", "login Bob lobby", "login Carol survival",
                "Alice /friend add Bob", "Bob /friend accept", "Alice /friend add Carol", "Carol /friend accept",
                "logout Bob", "Alice /friend list");
        assertHas(out, "[Alice] [Amis] Liste de vos amis (Nombre d'amis : 2):",
                "[Alice] [Amis] Carol [Connecter sur survival] - [RETIRER]",
                "[Alice] [Amis] Bob [Deco]");

        Configuration cfg = friends();
        cfg.set(uuid("Alice") + ".Friends", List.of(uuid("Bob"), uuid("Zoe")));
        ConfigurationProvider.getProvider(YamlConfiguration.class).save(cfg, friendsFile());
        assertHas(proxy("login Alice lobby", "Alice /friend list"), "[Alice] [Amis] Bob [Deco]", "[Alice] [Amis] Can't get UserName.");
    }
}
