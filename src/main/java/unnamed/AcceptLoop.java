package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Reads the line each later instance sends to SingleInstance's server socket; the signal line
 * brings this instance to the front. Ends when stopListening closes the socket.
 */
final class AcceptLoop implements Runnable {

	@Override
	public final void run() {
		final ServerSocket socket = SingleInstance.serverSocket;
		while (socket != null && !socket.isClosed()) {
			try (Socket client = socket.accept();
					BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()))) {
				if (SingleInstance.signal.equals(reader.readLine())) {
					SingleInstance.bringToFront();
				}
			} catch (IOException e) {
				System.err.println("AcceptLoop: " + e.toString());
			}
		}
	}
}
