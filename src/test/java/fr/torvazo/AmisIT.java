/*
 * Integration tests of the Amis plugin that each run BungeeStandIn as a separate java process in a
 * fresh temporary directory, feed it a script of login, logout and command lines on standard
 * input, and check the printed transcript. Persistence is checked by reading
 * plugins/Amis/friends.yml under that directory with BungeeCord's YAML provider, keyed by each
 * player's name-derived UUID. Some tests call proxy again on the same directory to check what the
 * plugin keeps across a restart. The build must have written target/test-classes and
 * target/classpath first, or readString throws.
 */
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
import java.util.regex.Pattern;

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
        // target/test-classes comes first, then the entries listed in target/classpath, read as
        // one line after trimming the trailing newline.
        String classpath = new File("target/test-classes").getAbsolutePath() + File.pathSeparator
                + Files.readString(Path.of("target/classpath")).trim();
        // Using the java binary of the running JDK and the temp dir as working directory makes
        // BungeeStandIn's relative plugins folder land inside dir; target is passed as an absolute
        // path because the working directory is no longer the project root.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classpath, "BungeeStandIn", new File("target").getAbsolutePath())
                .directory(dir).redirectErrorStream(true).start();
        // Closing stdin after the last line lets the proxy's read loop reach end of input and
        // exit; without the close, readAllBytes below would block forever waiting for the child to
        // end.
        process.getOutputStream().write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        // All output, with stderr merged in, is drained before waitFor, so the child never stalls
        // on a full pipe; the exit code is not checked.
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
        // Same derivation as BungeeStandIn's connect: uuid("Alice") is the name-based UUID of the
        // bytes of "OfflinePlayer:Alice", so the YAML keys can be predicted without asking the
        // proxy.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    static void assertHas(String out, String... expected) {
        for (String line : expected) {
            // The supplier builds the failure message only when the assertion fails, showing the
            // whole transcript.
            assertTrue(out.contains(line), () -> "missing \"" + line + "\" in:\n" + out);
        }
    }

    static int count(String out, String line) {
        // The split limit -1 keeps trailing empty pieces, so pieces minus one equals the number of
        // non-overlapping occurrences; "a x b x" split on "x" gives "a ", " b " and "", so 2.
        // Pattern.quote stops brackets in the expected lines from being read as regex classes.
        return out.split(Pattern.quote(line), -1).length - 1;
    }

    @Test
    void loadsAndAnswersEachCommandWithoutArguments() throws Exception {
        String out = proxy("login Alice lobby", "Alice /friend", "Alice /f", "Alice /msg", "Alice /r", "friend");
        assertHas(out, "Loaded plugin Amis version 1.0", "Enabled plugin Amis version 1.0",
                "[Alice] [Amis] Erreur : /msg <Pseudo> <Message>",
                "[Alice] [Amis] Erreur : /r <Message>",
                "[console] Aucun amis.");
        // Both /friend and /f print the help, so its first line appears exactly twice; the
        // console's bare "friend" gets "Aucun amis." instead.
        assertEquals(2, count(out, "[Alice] /friend list - voir ses amis"), out);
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
        // Each player's friends are a list of UUID strings under "<uuid>.Friends", and acceptance
        // must write both sides.
        assertEquals(List.of(uuid("Bob")), cfg.getStringList(uuid("Alice") + ".Friends"));
        assertEquals(List.of(uuid("Alice")), cfg.getStringList(uuid("Bob") + ".Friends"));
        assertEquals("Alice", cfg.getString(uuid("Alice") + ".DisplayName"));
        assertEquals("Bob", cfg.getString(uuid("Bob") + ".DisplayName"));

        // An empty script starts the plugin on the same folder and ends it; the file must come
        // back byte-for-byte unchanged.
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
        // Zoe's UUID was never seen by any proxy run, so the list meets a friend with no stored
        // name and must print "Can't get UserName."; Bob is not logged in on this second run and
        // still shows as offline by his stored name.
        cfg.set(uuid("Alice") + ".Friends", List.of(uuid("Bob"), uuid("Zoe")));
        ConfigurationProvider.getProvider(YamlConfiguration.class).save(cfg, friendsFile());
        assertHas(proxy("login Alice lobby", "Alice /friend list"), "[Alice] [Amis] Bob [Deco]", "[Alice] [Amis] Can't get UserName.");
    }

    @Test
    void addIsRefusedWithoutOneOtherOnlinePlayerWhoIsNotYetAFriend() throws Exception {
        String out = proxy("login Alice lobby", "login Bob lobby", "Alice /friend add Bob", "Bob /friend accept",
                "Alice /friend add", "Alice /friend add Alice", "Alice /friend add Zoe", "Alice /friend add Bob",
                "Alice /friend add Bob Zoe");
        // Both "add" with no name and "add Bob Zoe" with two names fail the argument check, so the
        // usage line appears twice.
        assertEquals(2, count(out, "[Alice] [Amis] Erreur : /friend add <Pseudo>"), out);
        assertHas(out, "[Alice] [Amis] Tu ne peux pas t'ajouter toi même !", "[Alice] [Amis] Joueur non connecté.",
                "[Alice] [Amis] Bob est déjà ton amis.");
    }

    @Test
    void denyDropsTheRequestAndTellsBoth() throws Exception {
        String out = proxy("login Alice lobby", "login Bob lobby", "Alice /friend add Bob", "Bob /friend deny", "Bob /friend accept",
                "Bob /friend deny");
        assertHas(out, "[Bob] [Amis] Vous avez refuser la demande de Alice.", "[Alice] [Amis] Bob a refuser votre demande.");
        // The accept after the deny and the second deny both find no pending request, so this line
        // appears twice.
        assertEquals(2, count(out, "[Bob] [Amis] Vous n'avez pas de demande."), out);
    }

    @Test
    void ignoreDropsTheRequestSilentlyForTheInviter() throws Exception {
        String out = proxy("login Alice lobby", "login Bob lobby", "Alice /friend add Bob", "Bob /friend ignore", "Bob /friend accept");
        assertHas(out, "[Bob] [Amis] You ignored the request by Alice.", "[Bob] [Amis] Vous n'avez pas de demande.");
        // Alice's only line must be her own request confirmation; ignoring tells her nothing.
        assertEquals(1, count(out, "[Alice]"), out);
    }

    @Test
    void removeEndsTheFriendshipOnBothSides() throws Exception {
        String out = proxy("login Alice lobby", "login Bob lobby", "Alice /friend add Bob", "Bob /friend accept",
                "Alice /friend remove Bob", "Bob /msg Alice salut");
        // Bob's /msg to Alice being refused shows the friendship is gone from Bob's side as well
        // as Alice's.
        assertHas(out, "[Alice] [Amis] Vous n'etes plus amis avec Bob.", "[Bob] [Amis] Alice n'est pas votre amis.");
        Configuration cfg = friends();
        assertEquals(List.of(), cfg.getStringList(uuid("Alice") + ".Friends"));
        assertEquals(List.of(), cfg.getStringList(uuid("Bob") + ".Friends"));
    }

    @Test
    void joinMovesThePlayerToHisFriendsServerOnly() throws Exception {
        String out = proxy("login Alice lobby", "login Bob survival", "login Carol survival", "Alice /friend add Bob",
                "Bob /friend accept", "Alice /friend join Bob", "Alice /friend join Bob", "Alice /friend join Carol",
                "Alice /friend join Zoe");
        // The second join finds Alice already on survival because the first connect changed her
        // server in BungeeStandIn; Carol is online but no friend, and Zoe is not logged in.
        assertHas(out, "[Alice] [Amis] Vous etes tp sur le serveur Bob.", "* Alice connects to survival",
                "[Alice] [Amis] Vous etes déjà sur ce serveur Bob.", "[Alice] [Amis] Carol n'est pas votre amis.",
                "[Alice] [Amis] Ce joueur n'est pas connecté.");
    }

    @Test
    void msgReachesAFriendAndReplyReachesTheSender() throws Exception {
        String out = proxy("login Alice lobby", "login Bob survival", "Alice /friend add Bob", "Bob /friend accept",
                "Alice /r salut", "Alice /msg Bob", "Alice /msg Alice salut", "Alice /msg Bob salut toi", "Bob /r coucou Alice");
        // The only line that can give "Joueur non connecté." is Alice's first /r, sent before any
        // message exists; Bob's /r then reaches Alice because she messaged him last.
        assertHas(out, "[Alice] [Amis] Joueur non connecté.", "[Alice] [Amis] Erreur : /msg Bob <Message>",
                "[Alice] [Amis] Tu ne peux pas t'envoyer un message.",
                "[Alice] [Moi >> Bob] salut toi", "[Bob] [Alice >> Moi] salut toi",
                "[Bob] [Moi >> Alice] coucou Alice", "[Alice] [Bob >> Moi] coucou Alice");
    }

    @Test
    void loginAndLogoutAreToldToOnlineFriendsOnly() throws Exception {
        String out = proxy("login Alice lobby", "login Bob lobby", "login Carol lobby", "Alice /friend add Bob",
                "Bob /friend accept", "logout Bob", "login Bob survival");
        assertHas(out, "[Alice] [Amis] Bob s'est deconnecté !", "[Alice] [Amis] Bob s'est connecté !");
        // Carol is online but not Bob's friend, so she must receive no Amis line about him.
        assertFalse(out.contains("[Carol] [Amis] Bob"), out);
    }
}
