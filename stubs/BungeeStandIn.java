/*
 * Stand-in for the BungeeCord proxy, the host program of the plugin: it is served by no registry here and is
 * not rebuilt. It loads the plugin jars of a folder (first argument, default "target") with the API's own
 * PluginManager, as BungeeCord does, then reads lines from standard input like a proxy console:
 *   login <player> <server>          the player connects to that server (offline-mode UUID)
 *   logout <player>                  the player disconnects
 *   <player> /<command> [args]       the player types a chat command
 *   <command> [args]                 a command typed at the proxy console
 * Every message sent to a player is printed as "[<player>] <text>", to the console as "[console] <text>".
 * There is no network, no Minecraft server and no protocol: what the plugin does not call is unsupported.
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeStandIn extends ProxyServer {

    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final Map<String, ServerInfo> servers = new HashMap<>();
    /**
     * Command logging is fixed off and every other config call throws here, while BungeeCord reads
     * these values from its configuration.
     */
    private final ProxyConfig config = stand(ProxyConfig.class, "config", (m, a) -> m.equals("isLogCommands") ? false : unsupported(m));
    private final CommandSender console = stand(CommandSender.class, "CONSOLE",
            (m, a) -> m.equals("sendMessage") ? say("console", a[0]) : unsupported(m));

    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        BungeeStandIn proxy = new BungeeStandIn();
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(new File(args.length > 0 ? args[0] : "target"));
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            proxy.handle(line.trim());
        }
    }

    private void handle(String line) {
        String[] words = line.split(" ", 3);
        ProxiedPlayer p = words.length > 1 ? getPlayer(words[1]) : null;
        ProxiedPlayer typing = getPlayer(words[0]);
        if (words[0].equals("login") && words.length == 3 && p == null) {
            p = connect(words[1], getServerInfo(words[2]));
            players.put(words[1].toLowerCase(Locale.ROOT), p);
            pluginManager.callEvent(new PostLoginEvent(p, p.getServer().getInfo(), (event, error) -> { }));
        } else if (words[0].equals("logout") && words.length == 2 && p != null) {
            pluginManager.callEvent(new PlayerDisconnectEvent(p));
            players.remove(p.getName().toLowerCase(Locale.ROOT));
        } else if (words.length > 1 && words[1].startsWith("/") && typing != null) {
            dispatch(typing, line.substring(words[0].length() + 2));
        } else if (!line.isEmpty()) {
            dispatch(console, line);
        }
    }

    private void dispatch(CommandSender sender, String command) {
        if (!pluginManager.dispatchCommand(sender, command)) {
            sender.sendMessage("Command not found: " + command);
        }
    }

    /** A player on his server, as the proxy sees him. */
    private ProxiedPlayer connect(String name, ServerInfo server) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerInfo[] on = {server};
        Server connection = stand(Server.class, name, (m, a) -> m.equals("getInfo") ? on[0] : unsupported(m));
        return stand(ProxiedPlayer.class, name, (m, a) -> switch (m) {
            case "getName" -> name;
            case "getUniqueId" -> uuid;
            case "getServer" -> connection;
            case "sendMessage" -> say(name, a[a.length - 1]);
            // Switching server here only records the target and prints a line; any arguments after
            // the target are ignored and no callback runs, whereas BungeeCord connects the player
            // over the network.
            case "connect" -> {
                on[0] = (ServerInfo) a[0];
                System.out.println("* " + name + " connects to " + on[0].getName());
                yield null;
            }
            default -> unsupported(m);
        });
    }

    private static Object say(String to, Object message) {
        String text = message instanceof BaseComponent[] components ? TextComponent.toLegacyText(components)
                : message instanceof BaseComponent component ? component.toLegacyText() : (String) message;
        System.out.println("[" + to + "] " + ChatColor.stripColor(text));
        return null;
    }

    /** An interface of the API whose called members are answered by the given function, by method name. */
    private static <T> T stand(Class<T> type, String name, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, a) ->
                switch (method.getName()) {
                    case "toString" -> name;
                    case "hashCode" -> System.identityHashCode(self);
                    case "equals" -> self == a[0];
                    default -> answer.apply(method.getName(), a);
                }));
    }

    private static Object unsupported(String method) {
        throw new UnsupportedOperationException(method + " is not in the stand-in proxy");
    }

    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public File getPluginsFolder() { return new File("plugins"); }
    @Override public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
    @Override public ProxiedPlayer getPlayer(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }
    @Override public CommandSender getConsole() { return console; }
    /**
     * Always empty here, so no command is ever blocked, while BungeeCord takes disabled commands
     * from its configuration.
     */
    @Override public Collection<String> getDisabledCommands() { return List.of(); }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        // Any name gives a server here, made on first use and kept, answering only getName;
        // BungeeCord returns null for a name that is not configured.
        return servers.computeIfAbsent(name, n -> stand(ServerInfo.class, n, (m, a) -> m.equals("getName") ? n : unsupported(m)));
    }

    @Override public ProxyConfig getConfig() { return config; }

    /**
     * These members throw here, while BungeeCord's work, so a plugin calling one fails only in
     * this proxy.
     */
    @Override public String getName() { throw new UnsupportedOperationException(); }
    @Override public String getVersion() { throw new UnsupportedOperationException(); }
    @Override public String getTranslation(String name, Object... args) { throw new UnsupportedOperationException(); }
    @Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop() { throw new UnsupportedOperationException(); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public TaskScheduler getScheduler() { throw new UnsupportedOperationException(); }
    @Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
