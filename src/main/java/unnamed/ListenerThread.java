package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Accepts SPP connections for the owner and starts one ClientThread per device, with at most five
 * at once.
 */
public final class ListenerThread extends Thread{

	private BluetoothService owner;
	
	public ListenerThread(BluetoothService owner){ 
		this.owner = owner;
	}
	
    @Override
    public final void run(){ 
    	System.out.println("ListenerThread.run: enter");
		// Server URL for the service UUID; name sets the advertised service name.
		final String url = "btspp://localhost:" + BluetoothService.uuid
			+ ";name=Bluetooth Handwrite Pad Java";
    	
		StreamConnection connection = null;
		OutputStream outStream = null;
		
		try {
			owner.notifier = (StreamConnectionNotifier) Connector.open(url);
			// The loop stops once owner.listenerThread no longer refers to this thread, but only
			// after the blocking acceptAndOpen returns. Closing the notifier makes it throw an
			// IOException, which also ends the loop.
			while (Thread.currentThread() == owner.listenerThread 
					&& (connection = owner.notifier.acceptAndOpen()) != null) {
				RemoteDevice remoteDevice = RemoteDevice.getRemoteDevice(connection);
				// at most five clients at once
				if(owner.clients.size()< 5 ){
					String devName = friendlyName(remoteDevice);
					System.out.println("Add Remote device name = " + devName
							+ ", address=" + remoteDevice.getBluetoothAddress());
					
					// The client is added to the list before it starts, so it is counted as soon
					// as it runs.
					ClientThread client = new ClientThread(connection, owner);
					synchronized (owner.clients) {
						owner.clients.add(client);
					}
					final Thread clientThread = new Thread(client);
					// A read blocked in the emulator's server process ignores the interrupt of
					// ClientThread.stop, so a client must not keep the closed program running.
					clientThread.setDaemon(true);
					clientThread.start();
					
					owner.announceDevice(devName);
				} else {
					System.out.println("Reject Remote device name = " + friendlyName(remoteDevice)
							+ ", address=" + remoteDevice.getBluetoothAddress());
					
					// tell the rejected device that the client limit is reached
					outStream = connection.openOutputStream();
					// The rejected device gets one packet with status 8 before its stream and
					// connection are closed.
					outStream.write(new Packet((byte) 0,
							(byte) 8, (byte) 0).toBytes());
					outStream.flush();
					outStream.close();
					outStream = null;
					connection.close();
					
					owner.sendCode(8);
				}
			}
		} catch (IOException e) {
			System.err.println("ListenerThread: " + e.toString());
		} catch(Throwable e){
			System.err.println("ListenerThread: " + e.toString());
		}
		
		try {
			if(outStream!=null)
				outStream.close();
		} catch (IOException e) {
			System.err.println("ListenerThread:outStream.close(): " + e.toString());
		}
		try {
			if(connection!=null)
				connection.close();
		} catch (IOException e) {
			System.err.println("ListenerThread:connection.close(): " + e.toString());
		}
		
		try {
			if(owner.notifier != null){
				owner.notifier.close();
				// Nulled after closing, so the owner no longer holds a closed notifier.
				owner.notifier= null;
			}
		} catch (IOException e) {
			System.err.println("ListenerThread:notifier.close(): " + e.toString());
		}
		
		// Reached on every exit path, including errors.
		owner.stopListening();
		System.out.println("ListenerThread.run: exit");
		
    }

	/**
	 * The device's name, or its address when it does not answer the name request.
	 */
	private static String friendlyName(RemoteDevice remoteDevice) {
		try {
			return remoteDevice.getFriendlyName(true);
		} catch (IOException e) {
			System.err.println("ListenerThread.friendlyName: " + e.toString());
			return remoteDevice.getBluetoothAddress();
		}
	}
}
