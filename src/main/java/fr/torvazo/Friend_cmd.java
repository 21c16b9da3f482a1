/*
 * Handles a proxy-wide friends command for players. The first argument picks one of the add,
 * accept, deny, ignore, remove, join or list actions, and no argument prints the help text.
 * Pending requests live in Main.invites, keyed by the recipient's name with the requester's name
 * as the value, so add must run before accept, deny or ignore can find anything. Friendships are
 * stored in plugins/Amis/friends.yml, keyed by player UUID, with a Friends list of UUID strings
 * and a DisplayName; each action that needs them reloads the file, and accept and remove write it
 * back.
 */
package fr.torvazo;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Command subclass whose execute method does all the work; it keeps no fields, so all shared state
 * sits in the Main maps and in the YAML file.
 */
public class Friend_cmd extends Command {
	/**
	 * The given name is handed to the Command base class as the command's label.
	 */
	public Friend_cmd(String name) {
		super(name);
	}

	/**
	 * Only proxied players reach the friend actions; any other sender gets one fixed reply. Each
	 * subcommand is a separate if block comparing args[0] to a different word, ignoring case, so
	 * at most one runs, and an unknown word gets no reply at all.
	 */
	public void execute(CommandSender sender, String[] args) {
		if (sender instanceof ProxiedPlayer) {
			ProxiedPlayer p = (ProxiedPlayer) sender;
			if (args.length == 0) {
				p.sendMessage("\u00a78\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
				p.sendMessage(Main.friend + "§6§lAmis§8§l:");
				p.sendMessage(" ");
				p.sendMessage("§e/friend §b- §7Afficher l'aide");
				p.sendMessage("§e/friend add §b- §7Ajouter un amis");
				p.sendMessage("§e/friend remove §b- §7Enlever un amis");
				p.sendMessage("§e/friend join §b- §7Allez sur le serveur d'un amis");
				p.sendMessage("§e/friend accept §b- §7Accepter une demande");
				p.sendMessage("§e/friend deny §b- §7Refuser une demande");
				p.sendMessage("§e/friend ignore §b- §7Ignorer une demande");
				p.sendMessage("§e/friend list §b- §7voir ses amis");
				p.sendMessage("\u00a78\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
			}else {
				/// ADD ///
				if (args[0].equalsIgnoreCase("add")) {
					// A bare add gets the usage line, exactly one name sends the request, and
					// three arguments get the usage line again.
					if (args.length == 1) {
						p.sendMessage(Main.friend + "§cErreur §8: §e/friend add <Pseudo>");
					}
					if (args.length == 2) {
						try {
							ProxiedPlayer p2 = ProxyServer.getInstance().getPlayer(args[1]);
							// Comparing by reference works because the proxy lookup returns the
							// connected player's own object; a null result for an offline name
							// also passes this test and is caught by the next check.
							if (p2 != p) {
								if (p2 != null) {
									Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File("plugins/Amis", "friends.yml"));
									// Only the sender's own Friends list is searched for the
									// target's UUID string.
									if (!cfg.getList(p.getUniqueId() + ".Friends").contains(p2.getUniqueId().toString())) {
										// Stored under the recipient's name, so accept, deny and
										// ignore later find it using only the clicking player's
										// own name.
										Main.invites.put(p2.getName(), p.getName());
										p.sendMessage(Main.friend + "§7Demande d'amis envoyer a §e" + args[1] + "§7.");
										p2.sendMessage("\u00a78\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
										p2.sendMessage(Main.friend + "§7Demande d'amis recus de §e" + p.getName() + "§7.");
										// Each button runs /friend accept, deny or ignore as the
										// recipient, which comes back into this method with a
										// single argument; the hover text names the requester.
										TextComponent prefix = new TextComponent(Main.friend);
										TextComponent annehmen = new TextComponent("§2§l"+"["+"§a§lACCEPTER"+"§2§l"+"]");
										annehmen.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,"/friend accept"));
										annehmen.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,new ComponentBuilder("§7Clique pour accepter§8: §e"+p.getName()).create()));
										TextComponent ablehnen = new TextComponent("§4§l"+"["+"§c§lREFUSER"+"§4§l"+"]");
										ablehnen.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,"/friend deny"));
										ablehnen.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,new ComponentBuilder("§7Clique pour refuser§8: §e"+p.getName()).create()));
										TextComponent ignore = new TextComponent("§6§l"+"["+"§e§lIGNORER"+"§6§l"+"]");
										ignore.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,"/friend ignore"));
										ignore.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,new ComponentBuilder("§7Clique pour ignorer§8: §e"+p.getName()).create()));
										prefix.addExtra(annehmen);
										prefix.addExtra(" §7- ");
										prefix.addExtra(ablehnen);
										prefix.addExtra(" §7- ");
										prefix.addExtra(ignore);
										p2.sendMessage(prefix);
										p2.sendMessage("\u00a78\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
									}else {
										p.sendMessage(Main.friend + "§c" + args[1] + " est déjà ton amis.");
									}
								}else {
									p.sendMessage(Main.friend + "§cJoueur non connecté.");
								}
							}else {
								p.sendMessage(Main.friend + "§cTu ne peux pas t'ajouter toi même !");
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (args.length == 3) {
						p.sendMessage(Main.friend + "§eErreur §8: §e/friend add <Pseudo>");
					}
				}
				/// ACCEPT ///
				if (args[0].equalsIgnoreCase("accept")) {
					if (args.length == 1) {
						if (Main.invites.containsKey(p.getName())) {
							// The stored value is the requester's name, looked up again here
							// because they may have disconnected since sending the request.
							ProxiedPlayer p2 = ProxyServer.getInstance().getPlayer(Main.invites.get(p.getName()));
							if (p2 != null) {
								p.sendMessage(Main.friend + "§7Vous etes maintenant amis avec §e" + p2.getName() + "§7.");
								p2.sendMessage(Main.friend + "§e" + p.getName() + " §7Vous etes maintenant amis avec !");
								// The request is dropped only on this online path; if the
								// requester has gone offline, the entry stays and the player gets
								// the not-connected message instead.
								Main.invites.remove(p.getName());
								try {
									Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File("plugins/Amis", "friends.yml"));
									// Both players' lists are edited in the same loaded config and
									// written by one save, so the friendship is recorded on both
									// sides together. DisplayName is refreshed so that list can
									// still name either player later while they are offline.
									List friends_p1 = cfg.getStringList(p.getUniqueId() + ".Friends");
									friends_p1.add(p2.getUniqueId().toString());
									cfg.set(p.getUniqueId().toString() + ".DisplayName", p.getName());
									cfg.set(p.getUniqueId().toString() + ".Friends", friends_p1);
									
									List friends_p2 = cfg.getStringList(p2.getUniqueId() + ".Friends");
									friends_p2.add(p.getUniqueId().toString());
									cfg.set(p2.getUniqueId().toString() + ".DisplayName", p2.getName());
									cfg.set(p2.getUniqueId().toString() + ".Friends", friends_p2);
									
									ConfigurationProvider.getProvider(YamlConfiguration.class).save(cfg, new File("plugins/Amis", "friends.yml"));
								} catch (IOException e) {
									e.printStackTrace();
								}
							}else {
								p.sendMessage(Main.friend + "§cJoueur non connecté.");
							}
						}else {
							p.sendMessage(Main.friend + "§cVous n'avez pas de demande.");
						}
					}
					// Accept, like ignore and deny, takes no further argument; any extra word gets
					// the usage line.
					if (args.length >= 2) {
						p.sendMessage(Main.friend + "§cErreur §8: §e/friend accept");
					}
				}
				/// IGNORE ///
				if (args[0].equalsIgnoreCase("ignore")) {
					if (args.length == 1) {
						if (Main.invites.containsKey(p.getName())) {
							// Ignore clears the request without telling the requester, unlike
							// deny.
							p.sendMessage(Main.friend + "§7You ignored the request by §e" + Main.invites.get(p.getName()) + "§7.");
							Main.invites.remove(p.getName());
						}else {
							p.sendMessage(Main.friend + "§cVous n'avez pas de demande.");
						}
					}
					if (args.length >= 2) {
						p.sendMessage(Main.friend + "§cErreur §8: §e/friend ignore");
					}
				}
				/// DENY ///
				if (args[0].equalsIgnoreCase("deny")) {
					if (args.length == 1) {
						if (Main.invites.containsKey(p.getName())) {
							ProxiedPlayer p2 = ProxyServer.getInstance().getPlayer(Main.invites.get(p.getName()));
							// Removed before the lookup, so a request from someone who has since
							// gone offline is still cleared; only the reply differs.
							Main.invites.remove(p.getName());
							if (p2 != null) {
								p.sendMessage(Main.friend + "§7Vous avez refuser la demande de §e" + p2.getName() + "§7.");
								p2.sendMessage(Main.friend + "§e" + p.getName() + " §7a refuser votre demande.");
							}else {
								p.sendMessage(Main.friend + "§7Refus accepter.");
							}
						}else {
							p.sendMessage(Main.friend + "§cVous n'avez pas de demande.");
						}
					}
					if (args.length >= 2) {
						p.sendMessage(Main.friend + "§cErreur §8: §e/friend deny");
					}
				}
				/// REMOVE ///
				if (args[0].equalsIgnoreCase("remove")) {
					if (args.length == 1) {
						p.sendMessage(Main.friend + "§cErreur §8: §e/friend remove <Pseudo>");
					}
					if (args.length == 2) {
						// The target must be online, because their UUID is taken from the live
						// player object rather than from the file.
						ProxiedPlayer p2 = ProxyServer.getInstance().getPlayer(args[1]);
						if (p2 != null) {
							try {
								Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File("plugins/Amis", "friends.yml"));
								// The confirmation is sent before the file is loaded or changed.
								p.sendMessage(Main.friend + "§cVous n'etes plus amis avec §e" + p2.getName() + "§c.");
								List friends_p1 = cfg.getStringList(p.getUniqueId() + ".Friends");
								// With a raw List and a String argument this is remove(Object),
								// which drops the first matching UUID; for example, ["a", "b"]
								// minus "b" leaves ["a"]. If the UUID is absent, the list is
								// unchanged and saved as is.
								friends_p1.remove(p2.getUniqueId().toString());
								cfg.set(p.getUniqueId().toString() + ".DisplayName", p.getName());
								cfg.set(p.getUniqueId().toString() + ".Friends", friends_p1);
								
								List friends_p2 = cfg.getStringList(p2.getUniqueId() + ".Friends");
								friends_p2.remove(p.getUniqueId().toString());
								cfg.set(p2.getUniqueId().toString() + ".DisplayName", p2.getName());
								cfg.set(p2.getUniqueId().toString() + ".Friends", friends_p2);
								
								ConfigurationProvider.getProvider(YamlConfiguration.class).save(cfg, new File("plugins/Amis", "friends.yml"));
							} catch (IOException e) {
								e.printStackTrace();
							}
						}else {
							p.sendMessage(Main.friend + "§cJoueur non connecté.");
						}
					}
					if (args.length == 3) {
						p.sendMessage(Main.friend + "§cErreur §8: §e/friend remove <Pseudo>");
					}
				}
				/// JOIN ///
				if (args[0].equalsIgnoreCase("join")) {
					if (args.length == 1) {
						p.sendMessage(Main.friend + "§cErreur §8: §e/friend join <Pseudo>");
					}
					if (args.length >= 2) {
						// Any count of two or more arguments runs the join, using only args[1] as
						// the target name.
						ProxiedPlayer p2 = ProxyServer.getInstance().getPlayer(args[1]);
						if (p2 != null) {
							try {
								Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File("plugins/Amis", "friends.yml"));
								// Friendship is checked only in the sender's list, so the target's
								// own list does not matter here.
								if (cfg.getList(p.getUniqueId() + ".Friends").contains(p2.getUniqueId().toString())) {
									ServerInfo server = p2.getServer().getInfo();
									// ServerInfo objects are compared by reference; the same
									// object means the player is already there, so no connect is
									// attempted.
									if (p.getServer().getInfo() == server) {
										p.sendMessage(Main.friend + "§cVous etes déjà sur ce serveur §e" + args[1] + "§c.");
									}else {
										p.sendMessage(Main.friend + "§7Vous etes tp sur le serveur §e" + args[1] + "§7.");
										p.connect(server);
									}
								}else {
									p.sendMessage(Main.friend + "§c" + args[1] + " n'est pas votre amis.");
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}else {
							p.sendMessage(Main.friend + "§cCe joueur n'est pas connecté.");
						}
					}
					if (args.length == 3) {
						p.sendMessage(Main.friend + "§cErreur §8: §e/friend join <Pseudo>");
					}
				}
				
				/// LIST ///
				if (args[0].equalsIgnoreCase("list")) {
					if (args.length == 1) {
						try {
							Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File("plugins/Amis", "friends.yml"));
							p.sendMessage("\u00a78\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
							// The header count and the loop bound below both come from the size of
							// the sender's Friends list.
							p.sendMessage(Main.friend + "§6§lListe de vos amis §7(§eNombre d'amis §8: §e" + cfg.getList(p.getUniqueId() + ".Friends").size() + "§7)§8§l:");
							int länge = cfg.getList(p.getUniqueId() + ".Friends").size();
							if (länge != 0) {
								// The loop counts from 1 to länge and reads index i - 1, so with
								// three friends it reads indices 0, 1 and 2.
								for (int i = 1; i <= länge; i++) {
									String uuid = (String) cfg.getList(p.getUniqueId() + ".Friends").get(i - 1);
									// Each stored entry is parsed as a UUID to find whether that
									// friend is connected right now.
									ProxiedPlayer p2 = ProxyServer.getInstance().getPlayer(UUID.fromString(uuid));
									if (p2 != null) {
										TextComponent prefix = new TextComponent(Main.friend);
										// For an online friend, the join button shows their
										// current server name and runs /friend join with the
										// friend's name, and the remove button runs /friend
										// remove, so both clicks come back into this method.
										TextComponent join = new TextComponent("§2§l"+"["+"§a§lConnecter sur "+p2.getServer().getInfo().getName()+"§2§l"+"]");
										join.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,"/friend join "+p2.getName()));
										join.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,new ComponentBuilder("§7Clique pour rejoindre §e"+p2.getName()+" §7sur sont serveur de jeux.").create()));
										TextComponent remove = new TextComponent("§4§l"+"["+"§c§lRETIRER"+"§4§l"+"]");
										remove.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,"/friend remove "+p2.getName()));
										remove.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,new ComponentBuilder("§7Clique pour retirer de tes amis §e"+p2.getName()+"§7.").create()));
										prefix.addExtra("§7"+p2.getName());
										prefix.addExtra(" ");
										prefix.addExtra(join);
										prefix.addExtra(" §7- ");
										prefix.addExtra(remove);
										p.sendMessage(prefix);
									} else {
										// For an offline friend, the name comes from the
										// DisplayName in the file and is cached in Main.names on
										// success. If the file gives nothing, the cached name is
										// used, and only when both miss does the fallback message
										// show.
										String name = getNamebyUUID(uuid);
										if (name != null) {
											p.sendMessage(Main.friend + "§7" + name + " §6§l[§e§lDeco§6§l]");
											Main.names.put(uuid, name);
										} else {
											if (Main.names.containsKey(uuid)) {
												p.sendMessage(Main.friend + "§7" + Main.names.get(uuid) + " §6§l[§e§lDeco§6§l]");
											}else {
												p.sendMessage(Main.friend + "§cCan't get UserName.");
											}
										}
									}
								}
							}else {
								// An empty Friends list gets a hint pointing to /friend add
								// instead of entries.
								p.sendMessage(Main.friend + "§7§oVous n'avez pas d'amis");
								p.sendMessage(Main.friend + "§e/friend add <Pseudo> §7pour en ajouter.");
							}
							p.sendMessage("\u00a78\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (args.length >= 2) {
						p.sendMessage(Main.friend + "§cErreur §8: §e/friend list");
					}
				}
			}
		}else {
			// Any sender that is not a proxied player gets only this message, whatever arguments
			// it passed.
			sender.sendMessage("§cAucun amis.");
		}
	}

	/**
	 * Reloads friends.yml and returns the DisplayName stored under the given UUID string, or null
	 * when that key is missing. It loads the file on every call, so list reads it once more for
	 * each offline friend. On an IOException the trace is printed and null is returned, which
	 * makes list fall back to the Main.names cache.
	 */
	public String getNamebyUUID(String uuid) {
		try {
			Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File("plugins/Amis", "friends.yml"));
			return cfg.getString(uuid + ".DisplayName", null);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
