/*
 * Handles /r, which replies to whoever last messaged the player, as recorded in Main.lastmsg by
 * Msg_cmd or by an earlier reply. The target must still be online and in the sender's friends
 * list, the same checks as /msg, and every argument is part of the message.
 */
package fr.torvazo;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class R_cmd extends Command {
    public R_cmd(String name) {
        super(name);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {

        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer p = (ProxiedPlayer) sender;

            // No return follows this usage error; the length check below keeps an empty call from
            // going further.
            if (args.length == 0)
                p.sendMessage(Main.friend + "§cErreur §8: §e/r <Message>");

            if (args.length >= 1) {
                // A missing entry and a target who has since left both give null, which ends in
                // "Joueur non connecté.".
                ProxiedPlayer p2 = Main.lastmsg.containsKey(p.getName()) ? ProxyServer.getInstance().getPlayer(Main.lastmsg.get(p.getName())) : null;
                if (p2 != null)
                    if (p != p2)
                        try {
                            Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File("plugins/Amis", "friends.yml"));
                            if (cfg.getList(p.getUniqueId() + ".Friends").contains(p2.getUniqueId().toString())) {
                                String msg = "";
                                // Starts at index 0 because /r takes no name: "/r ok merci" sends
                                // "ok merci ".
                                for (int i = 0; i < args.length; i++) {
                                    msg = msg + args[i] + " ";
                                }
                                p.sendMessage("§8[§eMoi §8>> §e" + p2.getName() + "§8] §3§o" + msg);
                                p2.sendMessage("§8[§e" + p.getName() + " §8>> §eMoi§8] §3§o" + msg);

                                // Points p2's own reply back at p, so two players can keep
                                // answering each other with /r alone.
                                Main.lastmsg.put(p2.getName(), p.getName());
                            } else {
                                p.sendMessage(Main.friend + "§c" + p2.getName() + " n'est pas votre amis.");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    else
                        p.sendMessage(Main.friend + "§cTu ne peux pas t'envoyer un message.");
                else
                    p.sendMessage(Main.friend + "§cJoueur non connecté.");
            }

        } else {
            sender.sendMessage("§cJoueur non trouvé.");
        }

    }
}
