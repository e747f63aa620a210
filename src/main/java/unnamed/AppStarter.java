package unnamed;

import net.normeto.BtHandwritePad.MainWindow;

/**
 * Runs on the event queue once the licence is accepted and the single-instance lock is held:
 * opens the main window, then starts the Bluetooth listener and the update check.
 */
public final class AppStarter implements Runnable {

	@Override
	public final void run() {
		final MainWindow window = new MainWindow();
		SingleInstance.setListener(new MainWindowHolder(window));
		window.setVisible(true);
		window.bluetooth.startListening();

		final UpdateChecker updateChecker = new UpdateChecker(window);
		MainWindow.setUpdateChecker(window, updateChecker);
		updateChecker.start();
	}
}
