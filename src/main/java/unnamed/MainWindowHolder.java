/*
 * Wraps a MainWindow; SingleInstance.bringToFront reads its window field to raise the window.
 */
package unnamed;

import net.normeto.BtHandwritePad.MainWindow;

public final class MainWindowHolder {
	
	final MainWindow window;
	MainWindowHolder(final MainWindow window){
		this.window = window;
	}
}
