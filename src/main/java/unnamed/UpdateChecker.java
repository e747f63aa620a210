/*
 * Runs once as a background thread and compares the package's specification version with the first
 * line returned by an HTTP GET to a version service. When the fetched version is higher, it asks
 * the user in a Yes/No dialog. Yes sends code 20 through the owner's BluetoothService and opens
 * the download page in the default browser. runningThread is set while run executes, so cancel can
 * interrupt the checker from another thread.
 */
package unnamed;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.module.ModuleDescriptor;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JOptionPane;

import net.normeto.BtHandwritePad.MainWindow;

public final class UpdateChecker extends Thread {
	public UpdateChecker(MainWindow owner) {
		runningThread = null;
		this.owner = owner;
	}

	/**
	 * Copies the field first, so it is cleared before the interrupt; a checker that is not running
	 * is left alone.
	 */
	public final void cancel() {
		if (runningThread != null) {
			Thread th = runningThread;
			runningThread = null;
			th.interrupt();
		}
    }

	@Override
	public final void run() {
        runningThread = this;
        Package curPackage = Package.getPackage("net.normeto.BtHandwritePad");
        String curVer = curPackage.getSpecificationVersion();
		final String latestVer = fetchLatestVersion();
		System.out.println("Latest Version:  " + ((latestVer == null) ? "null" : latestVer));
		System.out.println("Current Version: " + ((curVer == null) ? "null" : curVer));
		if ((curVer != null) && (latestVer != null)) {
            // ModuleDescriptor.Version compares numeric parts as numbers, so '1.10' counts as
            // newer than '1.9'.
            if (ModuleDescriptor.Version.parse(latestVer).compareTo(ModuleDescriptor.Version.parse(curVer)) > 0) {
				final String strMessage = "A new version \"" + latestVer + "\" is available\n" +
					"Click \"Yes\" to close program, and open http://web1.example to download.\n" +
					"Click \"No\" to ignore.";
				final Object[] options = { "Yes", "No" };
				int answer =
					JOptionPane.showOptionDialog(owner,
							strMessage,                                       // this dialog message
							"Check for update",                               // title in titlebar
							JOptionPane.YES_NO_OPTION,                        // YES and NO buttons
							JOptionPane.PLAIN_MESSAGE,                        // plain message
							null,                                             // no custom Icon
							options,                                          // the titles of buttons
							options[0]);                                      // default button  title

				// 0 is the index of 'Yes' in options; closing the dialog returns -1, which is
				// treated like No.
				if (answer == 0) { //clicked "Yes" button
					owner.bluetooth.sendCode(20);
					final String uriString = "http://web1.example#Download";
					URI uri = null;
					try {
						uri = new URI(uriString);
					} catch (URISyntaxException e) {
						System.err.println("openUri: " + e.toString());
					}
					if (uri != null) {
						// Shows a warning instead when the platform lacks desktop browse support.
						if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
							Desktop desktop = Desktop.getDesktop();
							try {
								desktop.browse(uri);
							} catch (IOException e) {
								JOptionPane.showMessageDialog(null,
										"Failed to launch the link, your computer is likely misconfigured.",
										"Cannot Launch Link", JOptionPane.WARNING_MESSAGE);
							}
						} else {
							JOptionPane.showMessageDialog(null, "Java is not able to launch links on your computer.",
									"Cannot Launch Link", JOptionPane.WARNING_MESSAGE);
						}
					}
				}
			}
		}

		runningThread = null;
	}

    /**
     * Returns the first response line, or null after a malformed URL, an I/O error or a null
     * pointer; an HTTP error status raises an IOException from getInputStream, so it also yields
     * null.
     */
    private static String fetchLatestVersion() {
        String version = null;
        try {
            URL url = new URL("http://version.example/bthandwritepadserver?action=getlatestversion&type=java");
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
			final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			try {
				version = reader.readLine();
			} finally {
				reader.close();
				connection.disconnect();
			}
        } catch (MalformedURLException e) {
            System.err.println("getLatestVersion: " + e.toString());
        } catch (IOException e) {
            System.err.println("getLatestVersion: " + e.toString());
        } catch (NullPointerException e) {
            System.err.println("getLatestVersion: " + e.toString());
        }
        return version;
    }

	/**
	 * Volatile because cancel may read and clear it from a thread other than the checker's own.
	 */
	private volatile UpdateChecker runningThread;
	private MainWindow owner;
}
