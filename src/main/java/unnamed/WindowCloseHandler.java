package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import net.normeto.BtHandwritePad.MainWindow;

/**
 * Stops everything the main window started once it is closed, so that the process ends.
 */
public final class WindowCloseHandler extends WindowAdapter {

	private final MainWindow window;

	public WindowCloseHandler(MainWindow window) {
		this.window = window;
	}

	@Override
	public final void windowClosed(WindowEvent e) {
		MainWindow.getPollTimer(window).stop();
		final UpdateChecker updateChecker = MainWindow.getUpdateChecker(window);
		if (updateChecker != null) {
			updateChecker.cancel();
		}
		window.bluetooth.stopListening();
		SingleInstance.stopListening();
		MainWindow.getPlatform(window).reset();
	}
}
