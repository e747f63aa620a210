/*
 * Needs an X display with XTest. Types a test string through LinuxPlatform into a focused Swing
 * text field, then checks the field's text and that Enter fired exactly once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.AppIT.waitFor;

import java.awt.EventQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Types through XTest into a focused text field of this test's own display and reads it back.
 */
public class LinuxPlatformIT {

	@Test
	public void typesEachCharacterIntoTheFocusedWindow() throws Exception {
		final JFrame frame = new JFrame("typing target");
		final JTextField field = new JTextField(20);
		final AtomicInteger enters = new AtomicInteger();
		field.addActionListener(e -> enters.incrementAndGet());
		EventQueue.invokeAndWait(() -> {
			frame.add(field);
			frame.pack();
			frame.setVisible(true);
			field.requestFocus();
		});
		final LinuxPlatform platform = new LinuxPlatform();
		try {
			// XTest events go to whichever window has the focus, so typing waits until the field
			// owns it.
			waitFor(field::isFocusOwner);
			assertTrue(platform.getResult(), platform.isReady());
			// The backspace erases the x before it, and the newline fires the field's action
			// listener once.
			for (char ch : "aZé汉字x\b\n".toCharArray()) {
				assertTrue(platform.acceptChar(ch));
			}
			waitFor(() -> enters.get() == 1);
			assertEquals("aZé汉字", field.getText());
		} finally {
			// reset gives back any spare keycodes that were mapped and closes the display, even
			// when an assertion failed.
			platform.reset();
			EventQueue.invokeAndWait(frame::dispose);
		}
	}
}
