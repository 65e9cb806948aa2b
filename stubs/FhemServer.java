// Stand-in for an FHEM home-automation server, which commands other machines and can't be had
// here: a plain telnet line server on 127.0.0.1 to try and test this app against.
// Start: java stubs/FhemServer.java <port> [password]   (port 0 takes a free one)
// With a password it asks "Password: " and drops a connection whose first line is wrong. It
// prints each command line it receives, and keeps and prints the state that
// "set <device> <value...>" gives a device.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FhemServer {
	static final Map<String, String> states = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		String password = args.length > 1 ? args[1] : null;
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("FHEM stand-in listening on 127.0.0.1:" + server.getLocalPort());
		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client, password)).start();
		}
	}

	static void serve(Socket client, String password) {
		try (client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			if (password != null) {
				OutputStream out = client.getOutputStream();
				out.write("Password: ".getBytes(StandardCharsets.UTF_8));
				out.flush();
				if (!password.equals(in.readLine())) {
					System.out.println("refused: wrong password");
					return;
				}
			}
			for (String line; (line = in.readLine()) != null; ) {
				line = line.trim();
				if (line.isEmpty()) continue;
				System.out.println("command: " + line);
				String[] words = line.split("\\s+", 3);
				if (words[0].equals("set") && words.length == 3) {
					states.put(words[1], words[2]);
					System.out.println("state: " + words[1] + " = " + states.get(words[1]));
				}
			}
		} catch (IOException e) {
			System.out.println("connection lost: " + e.getMessage());
		}
	}
}
