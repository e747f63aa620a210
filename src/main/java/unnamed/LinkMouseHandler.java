/*
 * Mouse listener for LinkLabel. Entering and leaving toggle the label's hovered flag and repaint,
 * so paint draws or drops the underline; they also switch between hand and default cursor when
 * changeCursor is set. A click opens the URI in the system browser through Desktop.
 */
package unnamed;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;

import javax.swing.JOptionPane;

final class LinkMouseHandler extends MouseAdapter{

	private LinkLabel label;
	private final URI uri;
	private final String text;
	
	LinkMouseHandler(final LinkLabel label, final URI uri, final String text){
		this.label = label;
		this.uri = uri;
		this.text = text;
	}
	
	@Override
	public final void mouseExited(final MouseEvent e) 
    {
		label.setText(text);
		label.hovered = false;
		label.repaint();
		
		if (label.changeCursor)
			label.setCursor(new Cursor( Cursor.DEFAULT_CURSOR));
    }

	@Override
	public final void mouseEntered(final MouseEvent e) 
	{
		label.setText(text);
		label.hovered = true;
		label.repaint();
		if (label.changeCursor)
		   label.setCursor(new Cursor(Cursor.HAND_CURSOR));
	}
	
    @Override
	public final void mouseClicked(final MouseEvent e) 
    {
    	// Stays null on success; any failure reason set below is shown as a warning dialog.
    	String msg = null;

		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
		    Desktop desktop = Desktop.getDesktop();
			try {
				desktop.browse(uri);
			} catch (IOException ex) {
				msg = "Failed to launch the link, your computer is "
						+ "likely misconfigured.";
			}
		} else {
			msg = "Java is not able to launch links on your computer.";
		}

		if (msg != null) {
			JOptionPane.showMessageDialog(null, msg, "Cannot Launch Link",
					JOptionPane.WARNING_MESSAGE);
		}
			
        // The visited colour is applied whether or not the browser launch worked.
        label.setForeground(label.visitedColor);
    }
}
