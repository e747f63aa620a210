/*
 * Runs a Bluetooth handwriting-pad server as a small Swing dialog. main shows a license dialog,
 * points java.io.tmpdir at a per-user subfolder, takes a single-instance lock and queues an
 * AppStarter on the AWT event thread. The constructor picks a Recognizer for the host OS and exits
 * if none fits or it is not ready; otherwise it creates the BluetoothService, registers an
 * observer and builds the UI. A Swing timer polls Bluetooth availability every five seconds.
 * Static helpers, which take the window as an argument, let other classes feed received text to
 * the recognizer and move the status bar between its numeric states.
 */
package net.normeto.BtHandwritePad;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.Timer;
import javax.swing.border.Border;

import unnamed.AppStarter;
import unnamed.BluetoothService;
import unnamed.ClientThread;
import unnamed.EulaDialog;
import unnamed.LinkLabel;
import unnamed.LinuxPlatform;
import unnamed.MainWindowObserver;
import unnamed.Recognizer;
import unnamed.SingleInstance;
import unnamed.UpdateChecker;
import unnamed.WindowCloseHandler;
import unnamed.WindowsPlatform;

//------------------------------------------------------------------------
// The main window
//------------------------------------------------------------------------
public class MainWindow extends JDialog implements ActionListener {
    /**
     * UpdateChecker reads this field directly to send a code through it; it stays null until the
     * constructor has passed both platform checks.
     */
    public BluetoothService bluetooth;
    /**
     * Built in the field initializer, so it already exists when the constructor body registers it
     * with the BluetoothService.
     */
    private final MainWindowObserver observer = new MainWindowObserver(this);
    /**
     * Receives every character passed to sendText; it stays null on OSes without a matching
     * Recognizer, and the constructor then exits.
     */
    private Recognizer platform;
    /**
     * Only ever set to true, by setConnected; nothing in this class clears it.
     */
    private boolean connected = false;
    private UpdateChecker updateChecker;
    private JLabel statusLabel;
    private JLabel inputLabel;
    /**
     * Status-bar lights loaded once per window; a missing resource leaves its field null, and the
     * label then shows no icon.
     */
    private final ImageIcon greenIcon = loadIcon("green_light2424.png");
    private final ImageIcon yellowIcon = loadIcon("yellow_light2424.png");
    private final ImageIcon redIcon = loadIcon("red_light2424.png");
    private Timer pollTimer;
    /**
     * Last availability seen by the poll timer, so the status is rewritten only when the value
     * changes.
     */
    private boolean bluetoothAvailable;

    public static void main(String args[]) {
        if (!EulaDialog.showLicense()) {
            System.exit(0);
            return;
        }

        // With a tmpdir of /tmp and separator /, this yields /tmp/jna- followed by the user name,
        // so each user gets a separate folder.
        String kTempDir = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + "jna-" + System.getProperty("user.name");
        System.out.println("Set temp dir = " + kTempDir);
        System.setProperty("java.io.tmpdir", kTempDir);

        // Runs after the license check, so a declined license exits without touching the lock; a
        // second instance shows the lock's status message and quits.
        if (!SingleInstance.acquireLock()) {
            JOptionPane.showMessageDialog(null, SingleInstance.getStatusMessage());
            System.exit(0);
            return;
        }

        AppStarter appStarter = new AppStarter();
        // The rest of startup is handed to AppStarter and runs later on the AWT event thread.
        EventQueue.invokeLater(appStarter);
    }

    public MainWindow() {
        //------------------------------------------------
        // get operation system
        //------------------------------------------------
        int kOsType;
        // Matching uses lower-cased substrings: for example, 'Windows 10' contains 'win', and its
        // os.version '10.0' matches none of the listed versions, so it gets the generic Windows
        // code 2.
        String osName = System.getProperty("os.name");
        if (osName != null) {
            osName = osName.toLowerCase();
            if (osName.indexOf("win") >= 0) {
                String osVersion = System.getProperty("os.version");
                if (osVersion != null) {
                    if ("4.0".equals(osVersion)) {
                        kOsType = 10; // Windows 95
                    } else if ("4.10".equals(osVersion)) {
                        kOsType = 11; // Windows 98
                    } else if ("4.90".equals(osVersion)) {
                        kOsType = 12; // Windows ME
                    } else if ("4.0".equals(osVersion)) {
                        kOsType = 13; // Windows NT
                    } else if ("5.0".equals(osVersion)) {
                        kOsType = 14; // Windows 2000
                    } else if ("5.1".equals(osVersion)) {
                        kOsType = 15; // Windows XP
                    } else if ("5.2".equals(osVersion)) {
                        kOsType = 16; // Windows XP 64-bit
                    } else if ("6.0".equals(osVersion)) {
                        kOsType = 17; // Windows Vista
                    } else if ("6.1".equals(osVersion)) {
                        kOsType = 18; // Windows 7
                    } else if ("6.2".equals(osVersion)) {
                        kOsType = 19; // Windows 8
                    } else {
                        kOsType = 2; // other Windows
                    }
                } else {
                    kOsType = 2; // other Windows
                }
            } else if (osName.indexOf("linux") >= 0) {
                kOsType = 1; // Linux
            } else if (osName.indexOf("mac") >= 0) {
                kOsType = 0; // Mac
            } else {
                kOsType = -1; // unknown
            }
        } else {
            kOsType = -1; // unknown
        }

        //------------------------------------------------
        // Create recognizer
        //------------------------------------------------
		platform = null;
        // Only the Windows codes 14 to 19 and 2, and the Linux code 1, create a Recognizer. Every
        // other case just logs and leaves platform null, which ends the program below; a Mac, for
        // example, gets code 0 and exits.
        switch (kOsType) {
            case 10: // Windows 95
				System.out.println("Platform.getOSType = WINDOWS_95");
				break;

            case 11: // Windows 98
				System.out.println("Platform.getOSType = WINDOWS_98");
				break;

            case 12: // Windows ME
				System.out.println("Platform.getOSType = WINDOWS_ME");
				break;

            case 13: // Windows NT
				System.out.println("Platform.getOSType = WINDOWS_NT");
				break;

            case 15: // Windows XP
            case 16: // Windows XP 64-bit
            case 14: // Windows 2000
            case 17: // Windows Vista
            case 18: // Windows 7
            case 19: // Windows 8
            case 2:  // other Windows
                platform = new WindowsPlatform();
                break;

            case 1: // Linux
                platform = new LinuxPlatform();
                break;

            case 0: // Mac
                System.out.println("Platform.getOSType = MAC");
				break;

            case 3: // Solaris
                System.out.println("Platform.getOSType = SOLARIS");
				break;

            case -1: // unknown
            default:
                System.out.println("Platform.getOSType = unknown:" + String.valueOf(kOsType));
				break;
        }

        //------------------------------------------------
        // start server
        //------------------------------------------------
        if (platform == null) {
            JOptionPane.showMessageDialog(null, "Unsupported OS!", "BtHandwritePadServer", JOptionPane.INFORMATION_MESSAGE);
            System.exit(0);
            return;
        }
        // The check runs before any Bluetooth object exists, so a recognizer that is not ready
        // shows its getResult text and exits without opening Bluetooth.
        if (!platform.isReady()) {
            JOptionPane.showMessageDialog(null, platform.getResult(), "BtHandwritePadServer", JOptionPane.INFORMATION_MESSAGE);
            System.exit(0);
			return;
        }
        // The observer is registered before doConstruct, which reads bluetooth.isAvailable for the
        // initial status.
        bluetooth = new BluetoothService();
        bluetooth.addObserver(observer);
        doConstruct();
	}

    /**
     * Load an ImageIcon from the class path.
     * @param path the path of the image file
     * @return an ImageIcon specified by the file, or null if the file cannot be found.
     */
    private static ImageIcon loadIcon(String path) {
        ImageIcon icon = null;
        // Resolves the path through the class loader, so it is relative to the class-path root and
        // not to this class's package.
        URL imgURL = MainWindow.class.getClassLoader().getResource(path);
        if (imgURL != null) {
            icon = new ImageIcon(imgURL);
        } else {
            System.err.println("Couldn't find file: " + path);
        }
        return icon;
    }

	/**
	 * Builds the user interface and starts polling the Bluetooth state.
	 */
	private void doConstruct() {
		//================================================
		// Initialize components
		//================================================
		setName("mainWindow");
		// The dialog never becomes the focused window.
		setFocusableWindowState(false);
		setSize(new Dimension(280, 220));
		setTitle("BtHandwritePadServer");
        // Each listed icon must be on the class path, because getImage is called directly on
        // loadIcon's result.
        List<Image> icons = new ArrayList<Image>();
        icons.add(loadIcon("icon1616.png").getImage());
        icons.add(loadIcon("icon2424.png").getImage());
        icons.add(loadIcon("icon3232.png").getImage());
        icons.add(loadIcon("icon4848.png").getImage());
        icons.add(loadIcon("icon6464.png").getImage());
        icons.add(loadIcon("icon9696.png").getImage());
        icons.add(loadIcon("icon128128.png").getImage());
        icons.add(loadIcon("icon256256.png").getImage());
		setIconImages(icons);
		setResizable(false);
		// Stored for getSelf, which returns null until this line has run.
		self = this;

		//================================================
		// Create interface
		//================================================

		addWindowListener( new WindowCloseHandler(this) );
		// Closing disposes the dialog instead of hiding it; WindowCloseHandler receives the window
		// events.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		//------------------------------------------------
		// Create main panel
		//------------------------------------------------
		getContentPane().setLayout(new BorderLayout(0, 0));
		final Container mainPanel = getContentPane();

		//------------------------------------------------
		// Create status bar
		//------------------------------------------------
		final JPanel statusBar = new JPanel();
		statusBar.setLayout(new FlowLayout(FlowLayout.LEFT));
		// Starts yellow with 'Initializing' until updateStatus sets the real state at the end of
		// this method.
		statusLabel = new JLabel("Initializing", yellowIcon, JLabel.LEFT);
		statusBar.add(statusLabel);
		mainPanel.add(statusBar, BorderLayout.NORTH);

		//------------------------------------------------
		// Create tabbed pane
		//------------------------------------------------
		final JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		getContentPane().add(tabbedPane, BorderLayout.CENTER);

		//================================================
		// Create Current Values page
		//================================================
		final JPanel currentPanel = new JPanel();
		tabbedPane.addTab("Devices", null, currentPanel, null);

		//================================================
		// Create About page
		//================================================
		final JPanel aboutPanel = new JPanel();
		aboutPanel.setAlignmentY(0.0F);
		tabbedPane.addTab("About", null, aboutPanel, null);

		//================================================
		// Create Current Values panel
		//================================================
        currentPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        // Shows the last character passed through sendText; '<char>' is the idle placeholder that
        // updateStatus restores.
        inputLabel = new JLabel("<char>");
        inputLabel.setFont(new Font(Font.SERIF, Font.PLAIN, 28));
        currentPanel.add(inputLabel);

		//================================================
		// Create About page
		//================================================
		final Package pkg = Package.getPackage("net.normeto.BtHandwritePad");
		// Title and version come from the package's manifest specification attributes; when they
		// are absent, the label shows 'null'.
		final String strTitle = pkg.getSpecificationTitle();
		final String strVersion = pkg.getSpecificationVersion();
		final JLabel aboutLabel = new JLabel("<html>" + strTitle + "<br>Version: " + strVersion + "</html>");

        JLabel picLabel = new JLabel(loadIcon("icon4848.png"));
	    Border innerBorder = BorderFactory.createEmptyBorder(10,10,10,10);
	    Border outerBorder = BorderFactory.createEmptyBorder(0,0,0,0);
	    picLabel.setBorder(BorderFactory.createCompoundBorder(outerBorder, innerBorder));

        final LinkLabel androidProLabel = new LinkLabel("Download BtHandwritePad Pro APP", "http://play.google.com/store/apps/details?id=YOUR_APP_ID");
        final LinkLabel webLabel = new LinkLabel("Visit BtHandwritePad Web 1", "http://web1.example");
        final LinkLabel webLabel2 = new LinkLabel("Visit BtHandwritePad Web 2", "http://web2.example/pad/");
        final JPanel linkPanel = new JPanel();
        // The three links are stacked in one leading-aligned column: a single parallel group
        // horizontally and three sequential rows vertically.
        GroupLayout layout = new GroupLayout(linkPanel);
        linkPanel.setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createSequentialGroup()
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(androidProLabel)
            .addComponent(webLabel)
            .addComponent(webLabel2)
        ));
        layout.setVerticalGroup(layout.createSequentialGroup()
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(androidProLabel)
          )
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(webLabel)
          )
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(webLabel2)
          )
        );

        aboutPanel.setLayout(new BorderLayout(0,0));
        aboutPanel.add(picLabel, BorderLayout.WEST);
        aboutPanel.add(aboutLabel, BorderLayout.CENTER);
        aboutPanel.add(linkPanel, BorderLayout.SOUTH);

        // Seeds the cached availability, so a later timer tick acts only on a change.
        bluetoothAvailable = bluetooth.isAvailable();
        // 2 = Bluetooth available, 1 = Bluetooth not available
        updateStatus((bluetoothAvailable ? 2 : 1), null);

        // The Swing timer calls actionPerformed on the event thread every 5000 ms, with the first
        // tick after 5 s; other classes can reach it through getPollTimer.
        pollTimer = new Timer(5000, this);
		pollTimer.start();
	}

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Only ticks from pollTimer are handled; events from any other source are ignored.
        if (evt.getSource().equals(pollTimer)) {
            boolean newBluetoothAvailable  = bluetooth.isAvailable();
            // Example: Bluetooth is available at start and then goes away; the next tick reads
            // false, which differs from the cache, so the status turns red with code 1.
            if (bluetoothAvailable != newBluetoothAvailable) {
                bluetoothAvailable = newBluetoothAvailable;
                updateStatus((bluetoothAvailable ? 2 : 1), null);
            }
        }
    }

	/**
	 * Every call resets the input label to '<char>', so a status change clears the last shown
	 * character. Codes: 1 is red, 2 and 4 are yellow, and 5 is green with the client name
	 * appended; any other code, 3 included, shows red 'Undefine state'.
	 */
	private void updateStatus(int status, String clientName) {
        inputLabel.setText("<char>");
		switch(status) {
			case 1: // Bluetooth not available
				statusLabel.setIcon(redIcon);
				statusLabel.setText("Bluetooth NOT available");
				break;

			case 2: // Bluetooth available
				statusLabel.setIcon(yellowIcon);
				statusLabel.setText("Bluetooth available");
				break;

			case 4: // waiting for client
				statusLabel.setIcon(yellowIcon);
				statusLabel.setText("Waiting for client");
				break;

			case 5: // client connected
				statusLabel.setIcon(greenIcon);
				statusLabel.setText("Client connected: " + clientName);
				break;

			default:
				statusLabel.setIcon(redIcon);
				statusLabel.setText("Undefine state");
				break;
		}
    }

	/**
	 * Each character goes to the recognizer first and is then shown, so the label holds only the
	 * last one: 'ab\n' ends as '<enter>', and 'x\b' ends as '<bs>'. Null text does nothing, and an
	 * empty string leaves the label unchanged.
	 */
	public static void sendText(MainWindow window, String text) {
		if (text == null)
			return;
		final char[] list = text.toCharArray();
		for (char ch : list) {
            window.platform.acceptChar(ch);
            switch (ch) {
                case '\n':
                case '\r':
                    window.inputLabel.setText("<enter>");
                    break;
                case '\b':
                    window.inputLabel.setText("<bs>");
                    break;
                default:
                    window.inputLabel.setText(Character.toString(ch));
                    break;
            }
		}
	}

	/**
	 * Code 5 turns the light green and shows the client name.
	 */
	public static void onClientConnected(MainWindow frame, String clientName) {
		frame.updateStatus(5, clientName);
	}

    /**
     * Reacts only to ClientThread instances. It then asks the service for a client name: null
     * means waiting (code 4); otherwise the status stays connected under that name.
     */
    public static void onClientRemoved(MainWindow frame, Object client) {
        if (client instanceof ClientThread) {
            String clientName = frame.bluetooth.getClientName();
            if (clientName == null) {
                frame.updateStatus(4, null);
            } else {
                frame.updateStatus(5, clientName);
            }
        }
    }

    public static JLabel getInputLabel(MainWindow frame) {
        return frame.inputLabel;
    }

    /**
     * Returns null if doConstruct has not yet run.
     */
    public static MainWindow getSelf(MainWindow frame) {
        return frame.self;
    }

    /**
     * Only stores the checker for later retrieval; this class neither starts nor cancels it.
     */
    public static void setUpdateChecker(MainWindow frame, UpdateChecker updateChecker) {
        frame.updateChecker = updateChecker;
    }

    public static UpdateChecker getUpdateChecker(MainWindow frame) {
        return frame.updateChecker;
    }

    public static boolean isConnected(MainWindow frame) {
        return frame.connected;
    }

    public static void setConnected(MainWindow frame) {
        frame.connected = true;
    }

    /**
     * Null until doConstruct has created the timer.
     */
    public static Timer getPollTimer(MainWindow frame) {
        return frame.pollTimer;
    }

    public static Recognizer getPlatform(MainWindow frame) {
        return frame.platform;
    }

    private MainWindow self;
}
