/*
 * Sets up the plugin on a BungeeCord proxy: on enable it makes sure a friends.yml file exists and
 * registers the friend, messaging and reply commands along with itself as an event listener. On
 * each login or disconnect it reads the friends file from disk and notifies each online player
 * whose Friends list holds that player's UUID. The static fields here are shared state used by the
 * command classes.
 */
package fr.torvazo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class Main extends Plugin implements Listener {

    public static HashMap<String, String> names = new HashMap<>();
    public static HashMap<String, String> invites = new HashMap<>();
    /**
     * Maps a player's name to the name of the last player who messaged them; Msg_cmd and R_cmd
     * write it, and R_cmd reads it to find the reply target.
     */
    public static HashMap<String, String> lastmsg = new HashMap<>();
    public static String friend = "§a[§eAmis§a] ";

    @Override
    public void onEnable() {
        try {
            // The folder is made first because createNewFile cannot create a file in a missing
            // folder; an existing file is left untouched, so saved friends survive a restart.
            getDataFolder().mkdirs();
            new File(getDataFolder(), "friends.yml").createNewFile();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        registerCommands();
        getProxy().getPluginManager().registerListener(this, this);
    }

    @EventHandler
    public void onJoin(PostLoginEvent e) {
        ProxiedPlayer p = e.getPlayer();

        // Each online player is checked against their own list under the key "<their
        // UUID>.Friends"; the file is reloaded on every pass, so changes on disk are seen at once.
        for (ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
            try {
                Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class)
                        .load(new File("plugins/Amis", "friends.yml"));
                if (cfg.getList(all.getUniqueId() + ".Friends").contains(p.getUniqueId().toString()))
                    all.sendMessage(friend + "§e" + p.getName() + " §7s'est connecté !");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @EventHandler
    public void onLeave(PlayerDisconnectEvent e) {
        ProxiedPlayer p = e.getPlayer();

        for (ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
            try {
                Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class)
                        .load(new File("plugins/Amis", "friends.yml"));
                if (cfg.getList(all.getUniqueId() + ".Friends").contains(p.getUniqueId().toString()))
                    all.sendMessage(friend + "§e" + p.getName() + " §7s'est deconnecté !");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void registerCommands() {
        // One Friend_cmd type is registered under both "friend" and "f", giving one command two
        // names.
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new Friend_cmd("friend"));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new Friend_cmd("f"));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new Msg_cmd("msg"));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new R_cmd("r"));
    }

}
