package fr.torvazo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
}
