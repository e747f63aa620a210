/*
 * Stand-in for the phone app (not part of the program). It joins the Bluetooth radio as its own
 * device (the BlueCove emulator here), finds the program's service by its UUID and sends one text
 * frame per argument, then prints every reply the program sends back: its status byte, and its
 * state (mode) byte, which carries the answer to a text frame (0 ok, 2 password, 3 trial over,
 * 4 version).
 *
 *   java -cp <the jar's class path> <emulator settings> stubs/Phone.java <version> <password> [--bad-crc] [text ...]
 *
 * It stays connected until its standard input ends, and ends when the program closes the link.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import unnamed.BluetoothService;
import unnamed.Packet;

public class Phone {

	public static void main(String[] args) throws Exception {
		final int version = Integer.parseInt(args[0]);
		final int password = Integer.parseInt(args[1]);
		final boolean badCrc = args.length > 2 && args[2].equals("--bad-crc");
		final List<String> texts = new ArrayList<String>();
		for (int i = badCrc ? 3 : 2; i < args.length; i++) {
			texts.add(args[i].replace("\\n", "\n").replace("\\b", "\b"));
		}

		final DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		// selectService may search only the first device its inquiry finds; the devices it found
		// are cached, and the next call searches them all.
		String url = null;
		for (int i = 0; i < 3 && url == null; i++) {
			url = agent.selectService(BluetoothService.uuid, ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		}
		if (url == null) {
			System.out.println("service not found");
			System.exit(1);
		}
		final StreamConnection connection = (StreamConnection) Connector.open(url);
		System.out.println("connected " + url);
		final DataInputStream in = connection.openDataInputStream();
		final Thread reader = new Thread(() -> {
			try {
				final byte[] header = new byte[10];
				while (true) {
					in.readFully(header);
					in.skipBytes((header[8] & 0xFF) + ((header[9] & 0xFF) << 8) + 2);
					System.out.println("reply id=" + header[0] + " status=" + header[6] + " state=" + header[7]);
				}
			} catch (IOException e) {
				System.out.println("disconnected");
				System.exit(0);
			}
		});
		reader.setDaemon(true);
		reader.start();

		final OutputStream out = connection.openOutputStream();
		for (int id = 0; id < texts.size(); id++) {
			out.write(frame(id, version, password, texts.get(id), badCrc));
			out.flush();
			Thread.sleep(500);
		}

		final InputStream stdin = System.in;
		while (stdin.read() >= 0) {
		}
		connection.close();
		Thread.sleep(500);
		System.exit(0);
	}

	/** A text frame (status 4), built by the program's own Packet; badCrc spoils its checksum. */
	static byte[] frame(int id, int version, int password, String text, boolean badCrc) {
		final Packet packet = new Packet((byte) id, (byte) 4, (byte) 0);
		packet.version = (byte) version;
		for (int i = 0; i < 4; i++) {
			packet.deviceId[i] = (byte) (password >> (8 * i));
		}
		packet.payload = text;
		final byte[] frame = packet.toBytes();
		frame[frame.length - 2] ^= badCrc ? 1 : 0;
		return frame;
	}
}
