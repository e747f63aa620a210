/*
 * Observer that turns MessageEvent notifications into MainWindow updates. A switch on the type
 * code either calls a MainWindow helper, writes a status marker into the input label, or disposes
 * the window.
 */
package unnamed;

import java.util.Observable;
import java.util.Observer;

import net.normeto.BtHandwritePad.MainWindow;

public final class MainWindowObserver implements Observer{

	private MainWindow window;
	public MainWindowObserver(MainWindow window)
	{
		this.window = window;
	}
	
	@Override
	public final void update(Observable o, Object arg) {
		if( arg instanceof MessageEvent){
			final MessageEvent event = (MessageEvent)arg;
			switch(event.type){
			case 10:
				// For codes 10 and 3 the data must be a String, or the cast throws.
				MainWindow.onClientConnected(window, (String)event.data);
				break;
			case 30:
				MainWindow.getInputLabel(window).setText("<ver error>");
				break;
			case 3:
				MainWindow.sendText(window, (String) event.data);
				break;
			case 6:
				MainWindow.getInputLabel(window).setText("<password err>");
				break;
			case 7:
				MainWindow.getInputLabel(window).setText("<eval expired>");
				break;
			// Code 8 is what ListenerThread sends when the client limit is reached.
			case 8:
				MainWindow.getInputLabel(window).setText("<client over>");
				break;
			case 11:
				MainWindow.onClientRemoved(window, event.data);
				break;
			case 20: // the user chose to update: close the program
				window.dispose();
				break;
			case 0:
				System.err.println("Handler: UndefineEvent");
				break;
			}
		}
	}
	
}
