package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The SPP service that phones connect to. Every change the window shows is sent to the observers
 * as a MessageEvent.
 */
public final class BluetoothService extends Observable {

	/** Serial Port Profile */
	public static final UUID uuid = new UUID(0x1101);

	public volatile StreamConnectionNotifier notifier = null;
	public volatile ListenerThread listenerThread = null;
	public final List<ClientThread> clients = new ArrayList<ClientThread>();
	/** Characters received from version 1 phones, counted against the trial. */
	public int textCount = 0;

	public boolean isAvailable() {
		return LocalDevice.isPowerOn();
	}

	public void startListening() {
		listenerThread = new ListenerThread(this);
		listenerThread.start();
	}

	/**
	 * Clearing listenerThread ends the listener's loop and closing the notifier makes a pending
	 * accept return; the clients are stopped as well.
	 */
	public void stopListening() {
		listenerThread = null;
		final StreamConnectionNotifier kNotifier = notifier;
		if (kNotifier != null) {
			try {
				kNotifier.close();
			} catch (IOException e) {
				System.err.println("BluetoothService:notifier.close(): " + e.toString());
			}
		}
		final ClientThread[] kClients;
		synchronized (clients) {
			kClients = clients.toArray(new ClientThread[0]);
		}
		for (ClientThread client : kClients) {
			client.stop();
		}
	}

	public void sendCode(int code) {
		notifyEvent(new MessageEvent(code));
	}

	public void addText(String text) {
		notifyEvent(new MessageEvent(3, text));
	}

	public void announceDevice(String devName) {
		notifyEvent(new MessageEvent(10, devName));
	}

	public void removeClient(ClientThread client) {
		synchronized (clients) {
			clients.remove(client);
		}
		notifyEvent(new MessageEvent(11, client));
	}

	/**
	 * Returns the name of a client that is still connected, or null when there is none.
	 */
	public String getClientName() {
		synchronized (clients) {
			for (ClientThread client : clients) {
				try {
					return RemoteDevice.getRemoteDevice(client.connection).getFriendlyName(false);
				} catch (IOException e) {
					System.err.println("BluetoothService.getClientName: " + e.toString());
				}
			}
		}
		return null;
	}

	private void notifyEvent(MessageEvent event) {
		setChanged();
		notifyObservers(event);
	}
}
