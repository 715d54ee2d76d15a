/*
 * Detects players advertising other Minecraft servers in chat, listed commands, signs and books,
 * and punishes them. Event handlers pass text to checkforad, which probes host names and dotted
 * numbers found in the text; texts that are not caught go to the checkinsmart queue, where an
 * async task tries domain pieces with the spaces removed. Hits are stored in topunish as
 * "player!-!text" and drained once a second on the main thread, which runs the configured
 * commands, logs, clears the player's sign and chat buffers and alerts staff. In safe mode the
 * handlers only queue text in check, and a separate async task runs the probes.
 */
package me.draraTor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.SocketFactory;

import me.confuser.banmanager.BmAPI;
import me.leoko.advancedban.manager.PunishmentManager;
import me.leoko.advancedban.manager.UUIDManager;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Type;

public class draraTor extends JavaPlugin implements Listener{
	
	/**
	 * Per-player text buffers keyed by name plus a suffix: "1" joins one-character chat messages,
	 * "2" joins one-word messages, "3" joins whole signs, and "l1" to "l4" join each sign line
	 * across signs.
	 */
	static Map<String,String> map = new ConcurrentHashMap<>();
	
	List<String> muteplugin = new ArrayList<>();
	
	/**
	 * Pending punishments as "player!-!text"; copy-on-write so the async tasks can add while the
	 * main-thread task iterates and removes.
	 */
	List<String> topunish = new CopyOnWriteArrayList<>();
	
	
	/**
	 * These settings are read once when the plugin object is built, and again only by the reload
	 * command.
	 */
	List<String> domains = getConfig().getStringList("domains");
	List<String> replace = getConfig().getStringList("replace");
	List<String> punish = getConfig().getStringList("punish");
	
	List<String> commands = getConfig().getStringList("commands");
	
	boolean cancel = getConfig().getBoolean("cancel events");
	boolean safemode = getConfig().getBoolean("safe mode");

	
	boolean chat = getConfig().getBoolean("chat");
	boolean command = getConfig().getBoolean("command");
	boolean sign = getConfig().getBoolean("sign");
	boolean book = getConfig().getBoolean("book");
	
	
	/**
	 * check holds safe-mode texts waiting for the async probe; checkinsmart holds texts waiting
	 * for the joined-domain search; both use the "player!-!text" format.
	 */
	List<String> check = new CopyOnWriteArrayList<>();
	List<String> checkinsmart = new CopyOnWriteArrayList<>();
	
	BukkitScheduler scheduler = getServer().getScheduler();

	public void onEnable(){
		Bukkit.getServer().getPluginManager().registerEvents(this, this);
		saveDefaultConfig();
		// Mute support is recorded by name so isMuted only calls a ban plugin's API when that
		// plugin is enabled.
		if(Bukkit.getPluginManager().isPluginEnabled("AdvancedBan")) muteplugin.add("advancedban");
		if(Bukkit.getPluginManager().isPluginEnabled("BanManager")) muteplugin.add("banmanager");

		// Runs on the main thread every 20 ticks (one second), so the punishment commands are
		// dispatched from the server thread.
		scheduler.scheduleSyncRepeatingTask(this, new Runnable(){
            public void run() {
            	if(!topunish.isEmpty()) {
            		try {
	            		// The copy-on-write iterator walks a snapshot, so removing each entry
	            		// inside the loop does not disturb it; the text is split at the first
	            		// "!-!" only as far as index 1.
	            		for(String eilute : topunish) {
	            			topunish.remove(eilute);
	            			String name = eilute.split("!-!")[0];
	            			punish(name);
	            			
	            			log(name, eilute.split("!-!")[1]);
	            			
	            			// Clearing the buffers stops text already punished from being joined
	            			// with later messages and caught again.
	            			if(map.containsKey(name+"1")) map.remove(name+"1");
	                   		 if(map.containsKey(name+"2")) map.remove(name+"2");
	                   		if(map.containsKey(name+"3")) map.remove(name+"3");
	                   		if(map.containsKey(name+"l1")) map.remove(name+"l1");
	                   		 if(map.containsKey(name+"l2")) map.remove(name+"l2");
	                   		 if(map.containsKey(name+"l3")) map.remove(name+"l3");
	                   		 if(map.containsKey(name+"l4")) map.remove(name+"l4");
	                   		 
	                   		notifystaff(name, eilute.split("!-!")[1]);
	            		}
            		}catch (Exception e) {e.printStackTrace();}
        		}
            	
            }
        },20, 20);
		// Safe-mode worker: takes a snapshot of check, removes exactly those entries so items
		// added meanwhile stay queued, then probes each text off the main thread.
		scheduler.scheduleAsyncRepeatingTask(this, new Runnable(){
            public void run() {
            	if(safemode) {
	            	if(!check.isEmpty()) {
	                	
		        		List<String> array = new ArrayList<>(check);
		        		check.removeAll(array);

		        		
		        		for(String eilute : array) {
		        			String player = eilute.split("!-!")[0];
							String message = eilute.split("!-!")[1];

		        			
		        			// Passing a null player makes checkforad really probe instead of
		        			// requeueing into check; jauYra keeps one queued punishment per
		        			// player.
		        			if(checkforad(null,message) && !jauYra(player)) topunish.add(player+"!-!"+message);
		            		if(!jauYra(player)) checkinsmart.add(player+"!-!"+message);
		        		}
	                }	
            	}
            	
            }
        },20, 20);
		// Joined-domain search: spaces are removed so text like "my server . com" still yields a
		// host name.
		scheduler.scheduleAsyncRepeatingTask(this, new Runnable(){
            public void run() {
            	if(!checkinsmart.isEmpty()) {
            		
            		List<String> array = new ArrayList<>(checkinsmart);
            		checkinsmart.removeAll(array);
            		
            		for(String eilute : array) {
            			
            			String player = eilute.split("!-!")[0];
            			String message = eilute.split("!-!")[1];
            			
            			message = clean(message);
            			String joinedMessage = message.replaceAll(" ", "");
            			for(String galas : domains) {
            				if(joinedMessage.contains(galas)) {
            					// Keeps what comes before the first match of the domain (used as a
            					// regex), e.g. "joinmyservercomnow" with domain "com" gives
            					// "joinmyserver".
            					String new_message = joinedMessage.replaceAll(galas, " ").split(" ", -1)[0];
            					
            					String ip = "";
            					// Grows a suffix from the right ("r", "er", ...) and probes
            					// suffix.domain on port 25565; the inner loop adds every left part
            					// as a subdomain, so a name of n characters costs about n*n/2
            					// probes.
            					for(int i=(new_message.length()-1);i>=0;i--){
            						ip = new_message.charAt(i) + ip;
            						if(checkifserveronline(ip + "." +  galas, 25565, 100) && !jauYra(player)) {
                			        	topunish.add(player+"!-!"+message);
                			        }
            						
            						String sub_ip = "";
            						for(int a=i-1;a>=0;a--) {
            							sub_ip = new_message.charAt(a) + sub_ip;
            							if(checkifserveronline(sub_ip + "." + ip + "." +  galas, 25565, 100) && !jauYra(player)) {
                			        		topunish.add(player+"!-!"+message);
                			        	}
            						}
            					}
            		        	
            		        }
            			
            				
						}        	
            		}
            		
            	}
            	
            }
        },20, 20);

		
		getLogger().info("draraTor is Enabled! By PluginAuthor");
		
	}
	
	/**
	 * True if the player already has a queued punishment; a linear scan over the snapshot.
	 */
	private boolean jauYra(String player) {
		Iterator<String> it = topunish.iterator();
	    while(it.hasNext()) {
	      if(it.next().split("!-!")[0].equals(player)) {
	    	  return true;
	      }
	    }
		return false;
	}

	
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		// Ops reload the config and refresh every cached setting; anyone else only gets the
		// version message; true is returned either way for this command.
		if(cmd.getName().equalsIgnoreCase("drarator")){
			if(sender.isOp()) {
			         reloadConfig();
					domains = getConfig().getStringList("domains");
					replace = getConfig().getStringList("replace");
					punish = getConfig().getStringList("punish");
					commands = getConfig().getStringList("commands");
					cancel = getConfig().getBoolean("cancel events");
					safemode = getConfig().getBoolean("safe mode");
					chat = getConfig().getBoolean("chat");
					command = getConfig().getBoolean("command");
					sign = getConfig().getBoolean("sign");
					book = getConfig().getBoolean("book");
					sender.sendMessage(ChatColor.GREEN + "DraraTor has been reloaded");
			         }
			         else {
			        	 sender.sendMessage(ChatColor.RED + "DraraTor - plugin created by PluginAuthor (v"+ this.getDescription().getVersion()+")");
			        	 sender.sendMessage(ChatColor.RED + "https://resources.example/drarator/");
			         }
			         return true;
		}
		return false;
		
	}
	
	@EventHandler
	public void onBookWrite(PlayerEditBookEvent e) {
		
		// Checks the display name first and then each page, queuing and stopping at the first hit,
		// so a book is punished at most once per edit.
		if(e.isCancelled()) return;
		if(!book) return;
		if(bypass(e.getPlayer())) return;
		String message = e.getNewBookMeta().getDisplayName();
		if(message != null && checkforad(e.getPlayer(),message)) {
			topunish.add(e.getPlayer().getName()+"!-!"+message);
			if(cancel) e.setCancelled(true);
			return;
		 }
		 for(String tekstas : e.getNewBookMeta().getPages()) {
			 if(checkforad(e.getPlayer(),tekstas)) {
				 topunish.add(e.getPlayer().getName()+"!-!"+tekstas);
				 if(cancel) e.setCancelled(true);
				 return;
			 }
			 
		 }
	}
	
	@EventHandler
	public void onSignPlace(SignChangeEvent e) {
		if(e.isCancelled()) return;
		if(!sign) return;
		if(bypass(e.getPlayer())) return;
		
		 String name = e.getPlayer().getName();
		 String[] lines = e.getLines();
		 String l1 = lines[0];
		 String l2 = lines[1];
		 String l3 = lines[2];
		 String l4 = lines[3];
			 
		 // The four lines are joined with spaces so an address split over lines is still found.
		 String message = l1+" "+l2+" "+l3+" "+l4;
		 
		 if(checkforad(e.getPlayer(),message)) {
			 topunish.add(e.getPlayer().getName()+"!-!"+message);
			 if(cancel) e.setCancelled(true);
			 return;
		 }
		 
		 String all = "";
		 
		 // Adds this sign to all earlier unpunished signs from the player, catching an address
		 // spread across several signs.
		 if(map.containsKey(name+"3")) all = map.get(name+"3");
		 
		 all = all + " " + message;
		 
		 if(checkforad(e.getPlayer(),all)) {
			 topunish.add(e.getPlayer().getName()+"!-!"+all);
			 if(cancel) e.setCancelled(true);
			 return;
		 }
		 
		 
		 map.put(name+"3", all);
		 
		 
		 // Also builds each line position separately across signs, so that all first lines, then
		 // all second lines and so on are checked in that order.
		 String line1 = "";
		 String line2 = "";
		 String line3 = "";
		 String line4 = "";
		 
		 if(map.containsKey(name+"l1")) line1 = map.get(name+"l1");
		 if(map.containsKey(name+"l2")) line2 = map.get(name+"l2");
		 if(map.containsKey(name+"l3")) line3 = map.get(name+"l3");
		 if(map.containsKey(name+"l4")) line4 = map.get(name+"l4");
		 
		 line1 = line1 + " " + l1;
		 line2 = line2 + " " + l2;
		 line3 = line3 + " " + l3;
		 line4 = line4 + " " + l4;
		 
		 if(checkforad(e.getPlayer(),line1 + " " + line2 + " " + line3 + " " + line4)) {
			 topunish.add(e.getPlayer().getName()+"!-!"+line1+ " " +line2+ " " +line3+ " " +line4);
			 if(cancel) e.setCancelled(true);
			 return;
		 }
		 
		 
		 map.put(name+"l1", line1);
		 map.put(name+"l2", line2);
		 map.put(name+"l3", line3);
		 map.put(name+"l4", line4);
		 
		 
		 
	}
	
	@EventHandler
	public void onCommandEvent(PlayerCommandPreprocessEvent e){
		if(e.isCancelled()) return;
		// Muted players are skipped because their commands and chat do not reach others.
		if(isMuted(e.getPlayer())) return;
		if(!command) return;
		if(bypass(e.getPlayer())) return;
		
		String zinute = ChatColor.stripColor(e.getMessage()).toLowerCase();
		// Only commands named in the config are checked, compared without slashes, e.g. "/msg Bob
		// hi" is checked when "msg" is listed.
		if(!commands.contains(zinute.split(" ")[0].replaceAll("/", ""))) return;
		if(checkforad(e.getPlayer(),zinute)){
			topunish.add(e.getPlayer().getName()+"!-!"+zinute);
			if(cancel) e.setCancelled(true);
			return;
		}
	}
	
	@EventHandler
	public void onPlayerChat(AsyncPlayerChatEvent e){
		if(e.isCancelled()) return;
		if(isMuted(e.getPlayer())) return;
		if(!chat) return;
		if(bypass(e.getPlayer())) return;
		
		 String all;
		 String name = e.getPlayer().getName();
		 String message = e.getMessage();
		 if(checkforad(e.getPlayer(),message)){
			 topunish.add(e.getPlayer().getName()+"!-!"+message);
			 if(cancel) e.setCancelled(true);
			 return;
		 }
		 
		 // One-character messages are joined with no separator, so "p","l","a","y" sent one by one
		 // build "play".
		 if(message.length()==1){
			 all="";
			 if(map.containsKey(name+"1")) all = map.get(name+"1");
			 all = all+message;
			 if(checkforad(e.getPlayer(),all)){
				 topunish.add(e.getPlayer().getName()+"!-!"+all);
				 if(cancel) e.setCancelled(true);
				 return;
			 }
			 map.put(name+"1", all);
		 }
		 // One-word messages are joined with spaces; the check only runs once an earlier word is
		 // stored, since a lone word was already checked above.
		 if(message.split(" ").length==1){
			 all="";
			 if(map.containsKey(name+"2")) all = map.get(name+"2");
			 all = all + " " + message;
			 if(map.containsKey(name+"2") && checkforad(e.getPlayer(),all)){
				 topunish.add(e.getPlayer().getName()+"!-!"+all);
				 if(cancel) e.setCancelled(true);
				 return;
			 }
			 map.put(name+"2", all);
		 }
		
	}
	
	/**
	 * Looks up the Minecraft SRV record for the name, strips the trailing dot from the target and
	 * probes only the first record's host and port; any lookup error counts as no server.
	 */
	boolean CheckForDNS(String adress) {
		
		 String query = "_minecraft._tcp."+adress;
	     try {
	            Record[] records = new Lookup(query, Type.SRV).run();
	            if(records != null && records.length != 0) {
	            	
	                SRVRecord srv = (SRVRecord) records[0];
	                String hostname = srv.getTarget().toString();
	                hostname = hostname.replaceFirst("\\.$", "");
	                int port = srv.getPort();
	                return checkifserveronline(hostname, port, 100);
	                
	            }
	        } catch (Exception e) {
	            return false;
	        }
		return false;
	}

	/**
	 * Returns true when the text names a reachable server; in safe mode with a real player it only
	 * queues the text and returns false, so the caller neither punishes nor cancels.
	 */
	private boolean checkforad(Player p, String message) {
	         	        	
 	        if(safemode && p!=null) {
 	        	check.add(p.getName()+"!-!"+message);
 	        	return false;
 	        }
 	        
 	        message = clean(message);
 	        String[] words = message.split(" ");
 	        
 	        for(int i = 0; i < words.length; i++) {
 	        	
 	        	
 	        	if(i>=1) {
 	        		// Domains are matched as whole words after clean turns dots into spaces, e.g.
 	        		// "mc example com 25566" with "com" listed probes "example.com" and then
 	        		// "mc.example.com" on port 25566; each name is also tried through SRV.
 	        		if(domains.contains(words[i])) {
 	        			
 	        			String ip = words[i];
 	        			int port = 25565;	
 	        			try {
 							port = Integer.valueOf(words[i+1]);
 						}catch (Exception e) {
 							port = 25565;
 						}
 	        			
 	        			for(int a = i-1; a>=0; a--) {

 				        		ip = words[a] + "." +  ip;
 				        		
 				        		if(checkifserveronline(ip, port, 100)) return true;
 									
 				        		if(CheckForDNS(ip)) return true;
 				        		 	
 				        }
 	        		}
 	        		
 	                
 					
 	        	}
 	            
 	             
 	        }
 	        
 	       for(int i = 0; i < words.length; i++) {
 	        	if(i>=3) {
 	        		try {
 	        			int sk1 = Integer.valueOf(words[i]);
 	        			int sk2 = Integer.valueOf(words[i-1]);
 	        			int sk3 = Integer.valueOf(words[i-2]);
 	        			int sk4 = Integer.valueOf(words[i-3]);

 	 	                int port = 25565;	
 	 	        		try {
 	 						port = Integer.valueOf(words[i+1]);
 	 					}catch (Exception e) {
 	 						port = 25565;
 	 					}
 	        			if(checkifserveronline(sk4+"."+sk3+"."+sk2+"."+sk1, port, 100)) return true;
 	        		}catch (Exception e) {}
 	        	}
 	        }
 	        
 	       // Texts that were not caught are handed to the joined-domain search, unless safe mode
 	       // already routes them there.
 	       if(p!=null && !safemode) checkinsmart.add(p.getName()+"!-!"+message); 
 	       

 	       
 	        return false;
    }
	
	
	
	private boolean bypass(Player player) {
		return player.hasPermission("drarator.bypass");
	}
	boolean isMuted(Player player){
		
		if(muteplugin.contains("banmanager") && BmAPI.isMuted(player)) return true;
		if(muteplugin.contains("advancedban") && PunishmentManager.get().getMute(UUIDManager.get().getUUID(player.getName())) != null) return true;

		return false;
	}
	
	private void punish(String player) {
		for(String command : punish) {
			command = command.replace("$player", player);
			getServer().dispatchCommand(
				    Bukkit.getServer().getConsoleSender(),
				    command
				);
		}
	}

	/**
	 * Lowercases, maps circled letters and digits to plain ones, applies each "from:to" entry of
	 * replace as a regex, turns every other symbol into a space and collapses runs of spaces to
	 * one.
	 */
	private String clean(String message) {
		message = message.toLowerCase();
		String symbols1 = "Ⓐ Ⓑ Ⓒ Ⓓ Ⓔ Ⓕ Ⓖ Ⓗ Ⓘ Ⓙ Ⓚ Ⓛ Ⓜ Ⓝ Ⓞ Ⓟ Ⓠ Ⓡ Ⓢ Ⓣ Ⓤ Ⓥ Ⓦ Ⓧ Ⓨ Ⓩ ➀ ➁ ➂ ➃ ➄ ➅ ➆ ➇ ➈ ➉".toLowerCase();
		String[] symbols12 = symbols1.split(" ");
		String symbols2 = "a b c d e f g h i j k l m n o p q r s t u v w x y z 1 2 3 4 5 6 7 8 9 10";
		String[] symbols22 = symbols2.split(" ");
		
		for(int x = 0; x<symbols12.length;x++)     message =  message.replaceAll(symbols12[x], symbols22[x]);
		for(String line : replace)                 message =  message.replaceAll(line.split(":")[0], line.split(":")[1]);
		                     message =  message.replaceAll("[^\\w\\s]"," ");
		while(message.contains("  "))     message =  message.replaceAll("  ", " ");
		return message;
	}
	
	/**
	 * Sends the legacy 0xFE ping and reads until the stream ends, keeping printable bytes; the
	 * reply is split on "§" and a server whose online and maximum player counts equal this
	 * server's is not counted. A refused connection, a timeout, a short reply or a non-public
	 * address gives false.
	 */
	boolean checkifserveronline(String adress, int port, int timeout) {
		try{
	         final InetSocketAddress target = new InetSocketAddress(adress, port);
	         if(!isPublicAddress(target)) return false;
	         final Socket socket = SocketFactory.getDefault().createSocket();
	         try {
	        	 socket.connect(target, timeout);
	        	 socket.setSoTimeout(timeout);
	      
	         final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		     final DataInputStream in = new DataInputStream(socket.getInputStream());

	         out.write(0xFE);
	         int b;
	         final StringBuffer str = new StringBuffer();
	         while ((b = in.read()) != -1) {
	             if (b != 0 && b > 16 && b != 255 && b != 23 && b != 24) {
	                 str.append((char)b);
	             }
	         }
	         final String[] data = str.toString().split("§");
	       
	         if(data[1].equals(Bukkit.getOnlinePlayers().size() + "") && data[2].equals(Bukkit.getMaxPlayers() + "")){
	          	return false;
	         }else{
	        	 socket.close();
	        	 return true;
	         }
	         }catch (final ConnectException e) {
		        }finally {socket.close();}
	         return false;
	         
	     }catch(final Exception ex){
	    	 return false;
	     }
	}

	/**
	 * An unresolved name has no address and is rejected; loopback, private, link-local, wildcard,
	 * multicast and IPv6 unique-local (fc00::/7) addresses are also refused.
	 */
	private boolean isPublicAddress(InetSocketAddress target) {
		InetAddress a = target.getAddress();
		if(a == null) return false;
		if(a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isAnyLocalAddress() || a.isMulticastAddress()) return false;
		if(a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc) return false;
		return true;
	}

	public static void log(String player, String text) {		
		try {
			// Appends to log.txt in the data folder, looked up through the plugin manager by the
			// name "DraraTor", opening and closing the file on each call.
			FileWriter fw = new FileWriter(Bukkit.getServer().getPluginManager().getPlugin("DraraTor").getDataFolder().getAbsolutePath() + "/log.txt", true);
		    LocalDateTime now = LocalDateTime.now();
		    int year = now.getYear();
		    int month = now.getMonthValue();
		    int day = now.getDayOfMonth();
		    int hour = now.getHour();
		    int minute = now.getMinute();
		    int sec = now.getSecond();
		    // Timestamp fields are not zero-padded, so minute 5 is written as "5".
		    String pradzia = "["+ year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + sec + "]";
		    fw.write(pradzia + " " + player +": "+ text + "\n");
		    fw.close();
		   
		   
		}catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}

	/**
	 * Sends the offender's name and the caught text to every online player with drarator.notify.
	 */
	public void notifystaff(String name, String text) {
		for(Player p : Bukkit.getOnlinePlayers()) {
			if(p.hasPermission("drarator.notify")) p.sendMessage(ChatColor.RED + name +": "+text);
		}
		
	}

	
	
}
