// Stands in for another Minecraft server: answers each legacy server-list ping, 3 players online of 50.
package stub;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PingServer {
	public static void main(String[] args) throws IOException {
		try (ServerSocket server = new ServerSocket(25565, 50, InetAddress.getByName(args[0]))) {
			while (true) {
				try (Socket client = server.accept()) {
					if (client.getInputStream().read() != 0xFE) continue;
					// Answers in the oldest motd§online§max form; newer servers prefix the fields
					// with §1.
					String text = "A Minecraft Server§3§50";
					DataOutputStream out = new DataOutputStream(client.getOutputStream());
					out.write(0xFF);
					out.writeShort(text.length());
					out.writeChars(text);
				}
			}
		}
	}
}
