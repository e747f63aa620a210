/*
 * Turns each character into an X keysym, finds a keycode that produces it either unshifted or with
 * Shift, and otherwise maps a spare keycode to it, then fakes a press and release through XTest.
 * The constructor opens the display and checks for XTest. When either check fails, ready stays
 * false and description holds the reason that getResult returns. acceptChar and reset share the
 * display and the spare mapping under this object's lock, so reset cannot close the display in the
 * middle of a keystroke.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import com.sun.jna.NativeLong;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;

/**
 * Types the received characters into the focused window through X11's XTest extension. A
 * character that no key produces is typed through a spare keycode mapped to its keysym.
 */
public final class LinuxPlatform extends Recognizer {

	private static final long XK_Return = 0xFF0D;
	private static final long XK_BackSpace = 0xFF08;
	private static final long XK_Shift_L = 0xFFE1;

	private X11.Display display;
	private boolean ready = false;
	/**
	 * Keycodes without keysyms, borrowed in turn for characters that no key produces; null until
	 * needed. A window looks the keysym up only when it handles the key, so a keycode is mapped
	 * anew only after all the others.
	 */
	private List<Integer> spareKeycodes = null;
	private long[] spareKeysyms;
	private int nextSpare = 0;

	public LinuxPlatform() {
		display = X11.INSTANCE.XOpenDisplay(null);
		if (display == null) {
			description = "Cannot open the X display!";
		} else if (!X11.XTest.INSTANCE.XTestQueryExtension(display, new IntByReference(),
				new IntByReference(), new IntByReference(), new IntByReference())) {
			description = "The X server has no XTest extension!";
		} else {
			ready = true;
		}
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	@Override
	public String getResult() {
		return description;
	}

	@Override
	public synchronized boolean acceptChar(final char ch) {
		if (!ready) {
			return false;
		}
		final long keysym;
		switch (ch) {
			case '\n':
			case '\r':
				keysym = XK_Return;
				break;
			case '\b':
				keysym = XK_BackSpace;
				break;
			default:
				// Latin-1 characters are their own keysyms, and all others use the Unicode keysym
				// range, so '汉' (U+6C49) becomes 0x01006C49.
				keysym = (ch < 0x100) ? ch : (0x01000000 | ch);
				break;
		}
		int keycode = keycodeOf(keysym);
		boolean shift = false;
		// A keycode found for the keysym may give it only at level 1. For 'Z', a key whose index 0
		// is 'z' and index 1 is 'Z' is typed with Shift held. Any other position is dropped, and a
		// spare keycode is mapped instead.
		if (keycode != 0 && keysymAt(keycode, 0) != keysym) {
			shift = keysymAt(keycode, 1) == keysym;
			if (!shift) {
				keycode = 0;
			}
		}
		if (keycode == 0) {
			keycode = mapSpareKeycode(keysym);
			if (keycode == 0) {
				return false;
			}
		}
		final int shiftKeycode = keycodeOf(XK_Shift_L);
		if (shift) {
			fakeKey(shiftKeycode, true);
		}
		fakeKey(keycode, true);
		fakeKey(keycode, false);
		if (shift) {
			fakeKey(shiftKeycode, false);
		}
		X11.INSTANCE.XSync(display, false);
		return true;
	}

	/**
	 * Gives back the spare keycodes and the display.
	 */
	@Override
	public synchronized void reset() {
		if (display == null) {
			return;
		}
		// Only spares that were given a keysym are mapped back to none.
		for (int i = 0; spareKeycodes != null && i < spareKeycodes.size(); i++) {
			if (spareKeysyms[i] != 0) {
				changeMapping(spareKeycodes.get(i), 0);
			}
		}
		spareKeycodes = null;
		X11.INSTANCE.XCloseDisplay(display);
		display = null;
		ready = false;
	}

	private int keycodeOf(long keysym) {
		// The KeyCode byte is masked to 0–255, and 0 means that no keycode produces the keysym.
		return X11.INSTANCE.XKeysymToKeycode(display, new X11.KeySym(keysym)) & 0xFF;
	}

	private long keysymAt(int keycode, int index) {
		// JNA gives null for NoSymbol
		final X11.KeySym keysym = X11.INSTANCE.XKeycodeToKeysym(display, (byte) keycode, index);
		return (keysym == null) ? 0 : keysym.longValue();
	}

	private int mapSpareKeycode(long keysym) {
		// The spares are collected once: every keycode in the display's range that has no keysym
		// at either of the first two levels.
		if (spareKeycodes == null) {
			final IntByReference min = new IntByReference();
			final IntByReference max = new IntByReference();
			X11.INSTANCE.XDisplayKeycodes(display, min, max);
			spareKeycodes = new ArrayList<Integer>();
			for (int keycode = min.getValue(); keycode <= max.getValue(); keycode++) {
				if (keysymAt(keycode, 0) == 0 && keysymAt(keycode, 1) == 0) {
					spareKeycodes.add(keycode);
				}
			}
			spareKeysyms = new long[spareKeycodes.size()];
		}
		// A spare that already carries this keysym is reused without remapping. Otherwise
		// nextSpare cycles modulo the count, so with three spares the fourth new character takes
		// the first spare again.
		for (int i = 0; i < spareKeycodes.size(); i++) {
			if (spareKeysyms[i] == keysym) {
				return spareKeycodes.get(i);
			}
		}
		if (spareKeycodes.isEmpty()) {
			return 0;
		}
		final int i = nextSpare;
		nextSpare = (nextSpare + 1) % spareKeycodes.size();
		changeMapping(spareKeycodes.get(i), keysym);
		spareKeysyms[i] = keysym;
		return spareKeycodes.get(i);
	}

	private void changeMapping(int keycode, long keysym) {
		final X11.KeySym kKeysym = new X11.KeySym(keysym);
		// The same keysym fills both levels of one keycode, so the Shift state does not change
		// what it types, and keysym 0 clears the keycode. XSync makes the mapping take effect
		// before a key on it is faked.
		X11.INSTANCE.XChangeKeyboardMapping(display, keycode, 2, new X11.KeySym[] { kKeysym, kKeysym }, 1);
		X11.INSTANCE.XSync(display, false);
	}

	private void fakeKey(int keycode, boolean press) {
		X11.XTest.INSTANCE.XTestFakeKeyEvent(display, keycode, press, new NativeLong(0));
	}
}
