/*
 * Boots the plug-in in a scripted console and checks what the server prints. Each test writes
 * config.yml into a fresh plugins folder, types join, chat, cmd, sign, book and mute lines, and
 * looks for expected parts in one shared buffer. Punishments that print later are waited for with
 * await, and the scheduler is shut down after every test so its tasks stop.
 */
package me.draraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stub.Console;

// Runs in the stand-in network (stubs/bin/java), where play.advert.test answers pings.
class draraTorTest {
	@TempDir
	File plugins;
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	Console console;

	/**
	 * The DraraTor folder must exist first, since Files.writeString creates no parent folders;
	 * config is appended after a fixed domains line. Resetting the buffer lets a second start in
	 * one test read only its own output.
	 */
	void start(String config, String... enabledPlugins) throws Exception {
		new File(plugins, "DraraTor").mkdirs();
		Files.writeString(new File(plugins, "DraraTor/config.yml").toPath(), "domains: [com, test]\n" + config);
		out.reset();
		console = new Console(plugins, new PrintStream(out, true), enabledPlugins);
	}

	/**
	 * Each line finishes on the console's main thread before the next is typed; the text returned
	 * holds all output since the last reset.
	 */
	String type(String... lines) throws Exception {
		for (String line : lines) console.type(line);
		return out.toString();
	}

	/**
	 * Polls every 50 ms, at most 100 times, and never fails by itself, so the next assertion
	 * reports the output; the join line just reads the buffer through type.
	 */
	String await(String expected) throws Exception {
		for (int i = 0; i < 100 && !out.toString().contains(expected); i++) Thread.sleep(50);
		return type("join Latecomer");
	}

	static void expect(String printed, String... parts) {
		for (String part : parts) assertTrue(printed.contains(part), "no '" + part + "' in:\n" + printed);
	}

	@AfterEach
	void stop() {
		console.stop();
	}

	@Test
	void enablesWithTheDefaultConfigAndRunsItsTasks() throws Exception {
		// No config.yml is written first, so its existence afterwards shows that loading created
		// one.
		console = new Console(plugins, new PrintStream(out, true));
		assertTrue(new File(plugins, "DraraTor/config.yml").exists());
		type("join Steve", "chat Steve 203 0 113 5");
		expect(await("kick Steve"), "CONSOLE ran /kick Steve Advertising");
	}

	@Test
	void draratorReloadsForOpsAndNamesItselfToOthers() throws Exception {
		start("");
		// The file is written after loading, so chat: false takes effect only through the op's
		// reload, and Steve's advert then prints as plain chat.
		Files.writeString(new File(plugins, "DraraTor/config.yml").toPath(), "domains: [test]\nchat: false\n");
		expect(type("join Mod op", "join Steve", "cmd Mod /drarator", "cmd Steve /drarator", "chat Steve join play.advert.test"),
				"[to Mod] DraraTor has been reloaded",
				"[to Steve] DraraTor - plugin created by PluginAuthor (v1.0)\n[to Steve] https://resources.example/drarator/",
				"<Steve> join play.advert.test");
	}

	@Test
	void chatAdvertsAreCancelledAndPunished() throws Exception {
		start("");
		type("join Ann", "join Bob", "chat Ann join play.advert.test", "chat Bob 203.0.113.5 25565");
		// Ann's kick is expected to be printed by the time Bob's is.
		expect(await("kick Bob"), "AsyncPlayerChatEvent of Ann cancelled", "AsyncPlayerChatEvent of Bob cancelled", "kick Ann");
	}

	@Test
	void adsSpreadOverMessagesAreCaught() throws Exception {
		start("");
		type("join Cid", "join Dan");
		// Each player is expected to get a message cancelled once their pieces together spell the
		// address.
		for (char c : "play.advert.test".toCharArray()) type("chat Cid " + c);
		expect(type("chat Dan join", "chat Dan play", "chat Dan advert", "chat Dan test"),
				"AsyncPlayerChatEvent of Cid cancelled", "AsyncPlayerChatEvent of Dan cancelled");
	}

	@Test
	void onlyListedCommandsAreChecked() throws Exception {
		start("");
		expect(type("join Eve", "cmd Eve /msg Bob play.advert.test", "cmd Eve /me play.advert.test"),
				"PlayerCommandPreprocessEvent of Eve cancelled", "Eve ran /me play.advert.test");
	}

	@Test
	void signAdvertsAreCaughtOnOneSignAndAcrossSigns() throws Exception {
		start("");
		// Hal's first sign alone passes; his second sign completes the address across signs.
		assertFalse(type("join Gus", "join Hal", "sign Hal play|advert").contains("cancelled"));
		expect(type("sign Hal test", "sign Gus join|play.advert.test"), "SignChangeEvent of Hal cancelled", "SignChangeEvent of Gus cancelled");
	}

	@Test
	void bookAdvertsAreCaughtInTheNameAndInPages() throws Exception {
		start("");
		// An empty book name becomes null; the last part needs Ivy's second cancellation right
		// after Jon's.
		expect(type("join Ivy", "join Jon", "book Ivy play.advert.test|hello", "book Jon Title|hello|join play.advert.test", "book Ivy |join play.advert.test"),
				"PlayerEditBookEvent of Ivy cancelled", "PlayerEditBookEvent of Jon cancelled", "cancelled\nPlayerEditBookEvent of Ivy");
	}

	@Test
	void punishmentRunsCommandsLogsAndTellsStaff() throws Exception {
		start("");
		type("join Kim", "join Mod op", "join Viewer drarator.notify", "join Plain", "chat Kim join play.advert.test");
		String printed = await("kick Kim");
		expect(printed, "CONSOLE ran /kick Kim Advertising", "[to Mod] Kim: join play.advert.test", "[to Viewer] Kim: join play.advert.test");
		// Only players with op or drarator.notify get the alert.
		assertFalse(printed.contains("[to Plain]"));
		// The log must hold exactly one line: a bracketed stamp of digits, dashes, spaces and
		// colons, then the name and message.
		assertTrue(Files.readString(new File(plugins, "DraraTor/log.txt").toPath()).matches("\\[[-0-9 :]+\\] Kim: join play.advert.test\n"));
	}

	@Test
	void safeModeChecksLaterWithoutCancelling() throws Exception {
		start("safe mode: true\n");
		type("join Lee", "chat Lee join play.advert.test");
		expect(await("kick Lee"), "<Lee> join play.advert.test", "kick Lee");
	}

	@Test
	void smartCheckFindsJoinedAddresses() throws Exception {
		start("");
		type("join Max", "join Tom", "chat Tom test", "chat Max joinplayadverttest");
		expect(await("kick Max"), "<Max> joinplayadverttest", "kick Max");
	}

	@Test
	void srvRecordsAreFollowed() throws Exception {
		start("");
		expect(type("join Ned", "chat Ned mc srv test"), "AsyncPlayerChatEvent of Ned cancelled");
	}

	@Test
	void ownServerIsNoAdvert() throws Exception {
		start("");
		// Three players online out of 50 match PingServer's answer, so the advert should count as
		// this server's own address.
		console.server.maxPlayers = 50;
		expect(type("join One", "join Two", "join Own", "chat Own join play.advert.test"), "<Own> join play.advert.test");
	}

	@Test
	void loopbackIsNeverPinged() throws Exception {
		try (ServerSocket loopback = new ServerSocket(25565, 50, InetAddress.getLoopbackAddress())) {
			// A connection would make accept return and complete the future with true.
			CompletableFuture<Boolean> pinged = CompletableFuture.supplyAsync(() -> {
				try {
					loopback.accept().close();
					return true;
				} catch (IOException e) {
					return false;
				}
			});
			start("");
			expect(type("join Pat", "chat Pat 127.0.0.1 25565"), "<Pat> 127.0.0.1 25565");
			assertFalse(pinged.isDone());
		}
	}

	@Test
	@Timeout(10)
	void silentServersTimeOutAndAreLetGo() throws Exception {
		// The socket accepts but never answers, so the ping must give up by itself.
		try (ServerSocket silent = new ServerSocket(25566, 50, InetAddress.getByName("203.0.113.5"))) {
			start("");
			expect(type("join Rio", "chat Rio 203 0 113 5 25566"), "<Rio> 203 0 113 5 25566");
			Socket probe = silent.accept();
			probe.setSoTimeout(2000);
			// The plug-in must close its end within 2 s after sending exactly one byte.
			assertEquals(1, probe.getInputStream().readAllBytes().length);
		}
	}

	@Test
	void textIsCleaned() throws Exception {
		start("");
		// The last part needs Ona's second cancellation right after Pia's.
		expect(type("join Ona", "join Pia", "chat Ona ⓟⓛⓐⓨ.ⓐⓓⓥⓔⓡⓣ.ⓣⓔⓢⓣ", "chat Pia play dot advert dot test", "chat Ona Play.Advert.TEST"),
				"AsyncPlayerChatEvent of Ona cancelled", "AsyncPlayerChatEvent of Pia cancelled", "cancelled\nAsyncPlayerChatEvent of Ona");
	}

	@Test
	void withoutCancelEventsAdvertsArePunishedOnly() throws Exception {
		start("cancel events: false\n");
		type("join Quin", "chat Quin join play.advert.test");
		expect(await("kick Quin"), "<Quin> join play.advert.test", "kick Quin");
	}

	@Test
	void mutedPlayersAreNotChecked() throws Exception {
		// The @AfterEach stop reaches only the console in the field, so each pass stops its own.
		for (String mutePlugin : new String[] { "BanManager", "AdvancedBan" }) {
			start("", mutePlugin);
			expect(type("join Rex", "mute Rex", "chat Rex join play.advert.test"), "<Rex> join play.advert.test");
			console.stop();
		}
	}

	@Test
	void bypassLetsStaffThrough() throws Exception {
		start("");
		expect(type("join Helper drarator.bypass", "join Boss op", "chat Helper join play.advert.test", "chat Boss join play.advert.test"),
				"<Helper> join play.advert.test", "<Boss> join play.advert.test");
	}
}
