// Stands in for a Bukkit server's console: loads the plug-in that plugin.yml names and plays typed lines.
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import me.confuser.banmanager.BmAPI;
import me.leoko.advancedban.manager.PunishmentManager;
import me.leoko.advancedban.manager.UUIDManager;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.meta.BookMeta;

public class Console {
	public final Server server;

	public Console(File pluginsFolder, PrintStream out, String... enabledPlugins) throws Exception {
		server = new Server(pluginsFolder, out, enabledPlugins);
		server.getPluginManager().load();
	}

	public static void main(String[] args) throws Exception {
		Console console = new Console(new File("plugins"), System.out, args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.equals("stop");) {
			try {
				console.type(line);
			} catch (Exception e) {
				System.out.println(line + ": " + e);
			}
		}
		console.stop();
	}

	public void type(String line) throws Exception {
		// Every line, chat included, runs on the scheduler's main thread, whereas Bukkit fires
		// AsyncPlayerChatEvent off the main thread for player chat.
		server.getScheduler().mainThread.submit(() -> play(line)).get();
	}

	public void stop() {
		server.getScheduler().shutdown();
	}

	Void play(String line) throws Exception {
		String[] words = line.split(" ", 3);
		String name = words.length > 1 ? words[1] : "";
		Player player = server.players.get(name);
		String text = words.length > 2 ? words[2] : "";
		if (player == null && List.of("chat", "cmd", "sign", "book").contains(words[0])) {
			server.out.println(name + " is not online");
			return null;
		}
		switch (words[0]) {
		case "join" -> {
			List<String> rest = Arrays.asList(text.split(" "));
			boolean op = rest.get(0).equals("op");
			server.players.put(name, new Player(name, op, rest.subList(op ? 1 : 0, rest.size()).toArray(String[]::new)));
		}
		case "mute" -> {
			BmAPI.muted.add(name);
			PunishmentManager.get().mutes.add(UUIDManager.get().getUUID(name));
		}
		case "chat" -> {
			// Printed as <name> text; Bukkit would apply the event's format, which this event
			// lacks.
			if (!cancelled(new AsyncPlayerChatEvent(player, text))) server.out.println("<" + name + "> " + text);
		}
		case "cmd" -> {
			if (!cancelled(new PlayerCommandPreprocessEvent(player, text))) server.dispatchCommand(player, text.substring(1));
		}
		case "sign" -> cancelled(new SignChangeEvent(player, Arrays.copyOf((text + "||||").split("\\|", -1), 4)));
		case "book" -> {
			List<String> parts = Arrays.asList(text.split("\\|"));
			cancelled(new PlayerEditBookEvent(player, new BookMeta(parts.get(0).isEmpty() ? null : parts.get(0), parts.subList(1, parts.size()))));
		}
		default -> server.out.println("lines: join NAME [op] [PERMISSION...], chat NAME TEXT, cmd NAME /COMMAND, sign NAME L1|L2|L3|L4, book NAME TITLE|PAGE..., mute NAME, stop");
		}
		return null;
	}

	boolean cancelled(Event event) throws ReflectiveOperationException {
		server.getPluginManager().callEvent(event);
		if (event.isCancelled()) server.out.println(event.getClass().getSimpleName() + " of " + event.getPlayer().getName() + " cancelled");
		return event.isCancelled();
	}
}
