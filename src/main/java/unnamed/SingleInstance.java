package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Keeps one running instance per user. It uses a local server socket or, when the socket cannot be
 * bound or reached, a lock file in the temp directory.
 */
public final class SingleInstance 
{
	static MainWindowHolder listener = null;
	static volatile Thread acceptThread = null;
	static volatile ServerSocket serverSocket = null;
	private static String statusMessage = "";
	/** The line a later instance sends to the first one. */
	static final String signal = "8c8f382e-1fff-3690-2888-f31f9f97291f";
	
	/**
	 * Returns true if this process may run; on false, getStatusMessage says why. Steps: an
	 * existing lock file refuses at once. A successful bind starts the accept thread without
	 * creating a file. A failed bind signals the port holder and refuses. Only if that connect
	 * also fails is the lock file created.
	 */
	public static boolean acquireLock()
	{
		//The lock is a file named BtHandwritePad.<user name>.lock in the temp directory
		final String tempDirectory = System.getProperty("java.io.tmpdir");
		final String file_separator = System.getProperty("file.separator"); 
		final String userName = System.getProperty("user.name");
		// The user name in the file name makes the lock per user.
		final String FILENAME = tempDirectory + file_separator 
				+ "BtHandwritePad." + userName +".lock";
		File file;
		// deleteOnExit acts only on normal JVM exit. A file left by a killed process makes every
		// later start return false until the file is removed.
		if((file=new File(FILENAME)).exists()){
			statusMessage = "Another instance is already run!\nTemp filename = " +
		 	FILENAME + "\nPress Ok to exit.";
			System.err.println(statusMessage);
			return false;
		} else {
			try {
				//Create a socket to receive messages from other 
				//instances of this program.
				InetAddress ipAddr = InetAddress.getLocalHost();
				// Bound to the local host address with a backlog of 3; the connect below must use
				// the same port.
				serverSocket = new ServerSocket(18228, 3, ipAddr);
				//Start the listening thread.
				acceptThread = new Thread(new AcceptLoop());
				acceptThread.start();
				//We succeeded, so return true.
				return true;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				statusMessage = "UnknownHostException!\nPlease contact support.example\nPress Ok to exit.";
				return false;
		    } catch (IOException e) {
		    	//The bind failed, so another instance may already be running.
		    	//Notify this other, and then quit.
		    	try {
		    		final InetAddress ipAddr = InetAddress.getLocalHost();
		    		//Create the client socket.
		    		final Socket clientSocket = new Socket();
		    		//Try to connect for 500 ms.
		    		clientSocket.connect(new InetSocketAddress(ipAddr, 18228), 500);
		    		//Write the message to the listening socket.
		    		final OutputStream os = clientSocket.getOutputStream();
		    		// Sent as one newline-terminated line.
		    		os.write((signal + "\n").getBytes());
		    		os.flush();
		    		//Clean up, and return false.
		    		os.close();
		    		clientSocket.close();
		    		System.out.println("Notified first instance.");
					statusMessage = "Another instance is already run!\nPress Ok to exit.";
		    		return false;
		    	} catch(IllegalArgumentException iae) {
		    		iae.printStackTrace();
					statusMessage = "IllegalArgumentException!\nPlease contact support.example\nPress Ok to exit.";
		    		return false;
				} catch (UnknownHostException ex) {
					ex.printStackTrace();
					statusMessage = "UnknownHostException!\nPlease contact support.example\nPress Ok to exit.";
					return false;
				} catch( IOException ex){
					// The connect failed, so no other instance was notified.
					// Create a file (to lock the system) and go on.
		    		try {
		    			//Create the lock file.
		    			file.createNewFile();
		    			//This file will be automatically deleted when the program exits.
		    			file.deleteOnExit();
		    			
		    			// No listener exists on this path, so later instances cannot signal this
		    			// one.
		    			return true;
		    		} catch (IOException ex1) {
						ex1.printStackTrace();
						statusMessage = "IOException!\nPlease contact support.example\nPress Ok to exit.";
		    		} catch (SecurityException ex2){
		    			ex2.printStackTrace();
						statusMessage = "SecurityException!\nPlease contact support.example\nPress Ok to exit.";
		    		}
		    		return false;
				}
		    } catch (SecurityException e) {
		    	e.printStackTrace();
				statusMessage = "SecurityException!\nPlease contact support.example\nPress Ok to exit.";
		    	return false;
		    }
		}
	}

	/**
	 * Closing the socket first unblocks a pending accept. The thread field is cleared before the
	 * interrupt so it no longer refers to the stopping thread. Calling this again does nothing.
	 */
	public static void stopListening() {
		if( serverSocket != null ){
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
			serverSocket = null;
		}
		if( acceptThread != null){
			Thread moribund = acceptThread;
			acceptThread = null;
			moribund.interrupt();
		}
	}
	
	public static void setListener(MainWindowHolder window) {
		listener = window;
	}

	public static String getStatusMessage() {
		return statusMessage;
	}

	// Called when another instance has signalled: brings the window to the front.
	static void bringToFront() {
		if (listener != null) {
			MainWindowHolder holder = listener;
			System.out.println("Signal from other instance");
			holder.window.toFront();
			holder.window.repaint();
		}
	}
}
