/*
 * Runs the whole program in-process: the program listens on one emulated Bluetooth device, and a
 * local HTTP server answers its update check. The tests share that one running program and run in
 * name order, each leaving the window, listener and lock for the next, so z_ closes it last.
 * Phones connect from emulated stacks of their own and speak the frame protocol through the
 * program's Packet class. Helpers walk Swing component trees and poll for dialogs and labels with
 * a 10-second waitFor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.sun.net.httpserver.HttpServer;

import net.normeto.BtHandwritePad.MainWindow;

/**
 * Starts the program as main does once the licence is accepted, on the emulated radio, and follows
 * each job through it; the last test closes it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppIT {

	/**
	 * Each test gets 30 seconds, longer than a single waitFor's 10, so a stuck wait fails by its
	 * own assertion first.
	 */
	@Rule
	public final Timeout timeout = Timeout.seconds(30);

	private static HttpServer versionServer;
	/**
	 * The HTTP handler thread reads this while a_ changes it on the test thread, hence volatile.
	 */
	private static volatile String latestVersion = "9.9";
	private static MainWindow window;
	private static String serviceUrl;

	@BeforeClass
	public static void startProgram() throws Exception {
		// This thread's emulated device is the program's one; each phone gets a device of its own.
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		// Threads the program starts later without a stack of their own use this default stack,
		// which makes them share this thread's device.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());

		// The update check reaches this version server through the proxy setting.
		versionServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		versionServer.createContext("/bthandwritepadserver", exchange -> {
			final byte[] body = latestVersion.getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		versionServer.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(versionServer.getAddress().getPort()));

		// As in main, the lock is taken before AppStarter runs. d_ relies on this first lock being
		// held.
		assertTrue(SingleInstance.acquireLock());
		// invokeAndWait returns only after AppStarter has stored the window holder that the next
		// line reads.
		EventQueue.invokeAndWait(new AppStarter());
		window = SingleInstance.listener.window;
		// The listener thread creates the notifier asynchronously, and the service URL can only be
		// read from its record.
		waitFor(() -> window.bluetooth.notifier != null);
		serviceUrl = LocalDevice.getLocalDevice().getRecord(window.bluetooth.notifier)
				.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
	}

	@AfterClass
	public static void stopProgram() throws Exception {
		// Disposing here also shuts the program down when z_ fails before its own dispose.
		EventQueue.invokeAndWait(window::dispose);
		versionServer.stop(0);
		EmulatorTestsHelper.stopInProcessServer();
	}

	/**
	 * This test must come first, because the checker that AppStarter started is already asking for
	 * "9.9" and shows its dialog. Answering No leaves the window displayable.
	 */
	@Test
	public void a_updateCheckOffersTheNewerVersion() throws Exception {
		final Dialog dialog = findDialog("Check for update");
		final JOptionPane pane = (JOptionPane) components(dialog, JOptionPane.class).get(0);
		assertTrue(pane.getMessage().toString().startsWith("A new version \"9.9\" is available"));
		click(dialog, "No");
		final UpdateChecker updateChecker = MainWindow.getUpdateChecker(window);
		updateChecker.join(10000);
		assertFalse(updateChecker.isAlive());
		assertTrue(window.isDisplayable());

		// versions compare part by part: a jar of version 1.9 is offered 1.10
		latestVersion = "1.10";
		// Compared as strings, "1.10" sorts below "1.9". Compared as numbers part by part, 10 is
		// greater than 9, so the offer appears.
		final Thread olderJar = updateCheckerOfVersion("1.9");
		olderJar.start();
		final Dialog offer = findDialog("Check for update");
		assertTrue(((JOptionPane) components(offer, JOptionPane.class).get(0)).getMessage().toString()
				.startsWith("A new version \"1.10\" is available"));
		click(offer, "No");
		// The join lets this checker end before later tests look for dialogs.
		olderJar.join(10000);
	}

	@Test
	public void b_startShowsTheWindowTheBluetoothStateAndTheManifest() {
		assertTrue(window.isShowing());
		assertTrue(labelTexts().contains("Bluetooth available"));
		assertTrue(labelTexts().contains("<html>BtHandwritePadServer<br>Version: 1.0</html>"));
		assertTrue(window.bluetooth.listenerThread.isAlive());
	}

	@Test
	public void c_linkUnderlinesOnHoverAndWarnsWhenNoBrowserOpens() throws Exception {
		final LinkLabel link = (LinkLabel) components(window, LinkLabel.class).get(0);
		link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
		assertTrue(link.hovered);
		assertEquals(Cursor.HAND_CURSOR, link.getCursor().getType());
		// The click goes through invokeLater, because the warning dialog is modal and a direct
		// dispatch on this thread would block until it closed.
		EventQueue.invokeLater(() -> link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
		click(findDialog("Cannot Launch Link"), "OK");
		link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_EXITED, 0, 0, 1, 1, 0, false));
		assertFalse(link.hovered);
		assertEquals(Cursor.DEFAULT_CURSOR, link.getCursor().getType());
	}

	@Test
	public void d_secondInstanceIsRefusedAndBringsTheFirstToTheFront() throws Exception {
		final CountDownLatch broughtToFront = new CountDownLatch(1);
		final MainWindow[] first = new MainWindow[1];
		// toFront is overridden to count down, so the test observes the signal without moving any
		// real window.
		EventQueue.invokeAndWait(() -> first[0] = new MainWindow() {
			@Override
			public void toFront() {
				broughtToFront.countDown();
			}
		});
		// Swapping in this holder makes the running instance's bring-to-front reach the counting
		// window.
		SingleInstance.setListener(new MainWindowHolder(first[0]));
		try {
			// The lock has been held since startProgram, so this second attempt fails and signals
			// the first instance.
			assertFalse(SingleInstance.acquireLock());
			assertTrue(SingleInstance.getStatusMessage().startsWith("Another instance is already run!"));
			assertTrue(broughtToFront.await(10, TimeUnit.SECONDS));
		} finally {
			// The real window is put back so that later tests and the close see it again.
			SingleInstance.setListener(new MainWindowHolder(window));
		}
	}

	@Test
	public void e_textIsAcknowledgedAndShown() throws Exception {
		final Phone phone = new Phone();
		waitFor(() -> labelTexts().contains("Client connected: EmuDevice0B1000000001"));
		// Header byte 7 answers a text frame, and 0 means accepted. Only the last character, '汉',
		// stays on the input label.
		phone.send(2, 0, "a汉");
		assertEquals(0, phone.reply()[7]);
		waitFor(() -> MainWindow.getInputLabel(window).getText().equals("汉"));
		phone.send(2, 0, "\n");
		waitFor(() -> MainWindow.getInputLabel(window).getText().equals("<enter>"));
		phone.close();
		waitFor(() -> labelTexts().contains("Waiting for client"));
	}

	@Test
	public void f_trialLimitChecksumVersionAndPassword() throws Exception {
		final Phone phone = new Phone();
		// version 1 phones may send 30 characters in all: the second text is cut to its first five
		phone.send(1, 0, "0123456789012345678901234");
		phone.send(1, 0, "abcdefghij");
		waitFor(() -> window.bluetooth.textCount == 30);
		waitFor(() -> MainWindow.getInputLabel(window).getText().equals("e"));
		phone.send(1, 0, "x");
		// Once the count reaches 30, any further version 1 text is answered with 3.
		assertEquals(3, phone.reply()[7]);
		waitFor(() -> MainWindow.getInputLabel(window).getText().equals("<eval expired>"));

		// a frame with a bad checksum gets no reply: the next reply answers the frame after it
		final byte[] bad = frame(5, 2, 0, "y");
		bad[bad.length - 1] ^= 1;
		phone.out.write(bad);
		phone.send(2, 0, "z");
		// Header byte 0 is the frame id. A reply with id 0 rather than 5 shows that the spoilt
		// frame was dropped.
		assertEquals(0, phone.reply()[0]);

		phone.send(3, 0, "v");
		assertEquals(4, phone.reply()[7]);
		waitFor(() -> MainWindow.getInputLabel(window).getText().equals("<ver error>"));

		// A nonzero password byte is answered with 2.
		phone.send(2, 7, "p");
		assertEquals(2, phone.reply()[7]);
		waitFor(() -> MainWindow.getInputLabel(window).getText().equals("<password err>"));
		phone.close();
	}

	@Test
	public void g_sixthClientIsRefusedAndTheStatusFollowsDisconnects() throws Exception {
		final List<Phone> phones = new ArrayList<Phone>();
		for (int i = 0; i < 5; i++) {
			phones.add(new Phone());
		}
		waitFor(() -> window.bluetooth.clients.size() == 5);
		final Phone sixth = new Phone();
		// Five clients are served. The sixth gets status byte 8 in header byte 6 instead of being
		// added.
		assertEquals(8, sixth.reply()[6]);
		waitFor(() -> MainWindow.getInputLabel(window).getText().equals("<client over>"));
		sixth.close();

		phones.remove(0).close();
		waitFor(() -> window.bluetooth.clients.size() == 4);
		assertTrue(labelTexts().toString().contains("Client connected: EmuDevice"));
		for (Phone phone : phones) {
			phone.close();
		}
		waitFor(() -> labelTexts().contains("Waiting for client"));
	}

	@Test
	public void z_closeStopsTheTimerTheListenerTheClientsAndTheLock() throws Exception {
		final Phone phone = new Phone();
		waitFor(() -> window.bluetooth.clients.size() == 1);
		EventQueue.invokeAndWait(window::dispose);
		// Disposing runs the close handler. The still-connected phone receives status 7 in header
		// byte 6 as its client is stopped.
		assertEquals(7, phone.reply()[6]);
		waitFor(() -> !MainWindow.getPlatform(window).isReady());
		assertFalse(MainWindow.getPollTimer(window).isRunning());
		assertEquals(null, window.bluetooth.listenerThread);
		waitFor(() -> window.bluetooth.clients.isEmpty());
		// SingleInstance.stopListening has cleared the server socket, which frees the lock.
		assertEquals(null, SingleInstance.serverSocket);
		phone.close();
	}

	/** A phone on an emulated device of its own, connected to the program's service. */
	private static final class Phone {
		final StreamConnection connection;
		final DataInputStream in;
		final OutputStream out;

		Phone() throws Exception {
			// The one-element array lets the lambda on the emulator thread hand back the
			// connection.
			final StreamConnection[] opened = new StreamConnection[1];
			// A new emulator stack makes each phone a separate device. join waits until the
			// connection attempts finish.
			EmulatorTestsHelper.runNewEmulatorStack(() -> {
				// Up to 100 tries at 50 ms apart give the listener about five seconds to return to
				// accept.
				for (int attempt = 0; opened[0] == null && attempt < 100; attempt++) {
					try {
						opened[0] = (StreamConnection) Connector.open(serviceUrl);
					} catch (IOException rejected) {
						// the emulator rejects a connection while the listener is not in accept
						LockSupport.parkNanos(50000000L);
					}
				}
			}).join();
			connection = opened[0];
			in = connection.openDataInputStream();
			out = connection.openOutputStream();
		}

		void send(int version, int password, String text) throws IOException {
			out.write(frame(0, version, password, text));
			out.flush();
		}

		/** Reads the next frame the program sends and gives its 10-byte header. */
		byte[] reply() throws IOException {
			final byte[] header = new byte[10];
			in.readFully(header);
			// Bytes 8 and 9 give the payload length, low byte first, and two more bytes follow the
			// payload. For example, 3 and 1 skip 3 + 256 + 2 = 261 bytes.
			in.skipBytes((header[8] & 0xFF) + ((header[9] & 0xFF) << 8) + 2);
			return header;
		}

		void close() throws IOException {
			in.close();
			out.close();
			connection.close();
		}
	}

	/** A text frame (status 4) with the given id, built by the program's own Packet. */
	private static byte[] frame(int id, int version, int password, String text) {
		final Packet packet = new Packet((byte) id, (byte) 4, (byte) 0);
		packet.version = (byte) version;
		// The password goes in the first device-id byte only, so it ranges over a single byte.
		packet.deviceId = new byte[] { (byte) password, 0, 0, 0 };
		packet.payload = text;
		return packet.toBytes();
	}

	/** The update check as it runs from a jar of the given version. */
	private static Thread updateCheckerOfVersion(String version) throws Exception {
		final ClassLoader jarOfVersion = new ClassLoader(AppIT.class.getClassLoader()) {
			{
				// The package is defined with the given version as its specification version,
				// before UpdateChecker is loaded into it.
				definePackage("net.normeto.BtHandwritePad", null, version, null, null, null, null, null);
			}

			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Only UpdateChecker is defined again from the parent's bytes, so it belongs to
				// this loader's versioned package. Every other class, MainWindow included, comes
				// from the parent, so the constructor lookup below matches the program's own
				// MainWindow.
				if (!name.equals(UpdateChecker.class.getName())) {
					return super.loadClass(name, resolve);
				}
				try (InputStream in = getParent().getResourceAsStream("unnamed/UpdateChecker.class")) {
					final byte[] code = in.readAllBytes();
					return defineClass(name, code, 0, code.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		};
		return (Thread) jarOfVersion.loadClass(UpdateChecker.class.getName()).getConstructor(MainWindow.class)
				.newInstance(window);
	}

	private static List<String> labelTexts() {
		final List<String> texts = new ArrayList<String>();
		for (Component label : components(window, JLabel.class)) {
			texts.add(((JLabel) label).getText());
		}
		return texts;
	}

	private static List<Component> components(Container container, Class<?> type) {
		final List<Component> found = new ArrayList<Component>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(component);
			}
			if (component instanceof Container) {
				// Recursion finds nested components too, in depth-first order.
				found.addAll(components((Container) component, type));
			}
		}
		return found;
	}

	private static Dialog findDialog(String title) throws InterruptedException {
		final Dialog[] found = new Dialog[1];
		waitFor(() -> {
			for (Window shown : Window.getWindows()) {
				// When several showing dialogs share the title, the last one listed wins.
				if (shown instanceof Dialog && shown.isShowing() && title.equals(((Dialog) shown).getTitle())) {
					found[0] = (Dialog) shown;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static void click(Dialog dialog, String button) throws Exception {
		for (Component component : components(dialog, AbstractButton.class)) {
			if (button.equals(((AbstractButton) component).getText())) {
				// doClick runs on the event thread, and invokeAndWait returns after the click's
				// handlers have run.
				EventQueue.invokeAndWait(((AbstractButton) component)::doClick);
				return;
			}
		}
		throw new AssertionError("no button " + button);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 10000;
		// The condition is polled every 50 ms for up to 10 seconds, then the test fails with
		// "timed out".
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
