/*
 * Builds a key-down and a key-up keyboard INPUT for one character and sends both in one SendInput
 * call. It always reports ready, and reset does nothing.
 */
package unnamed;

import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

/**
 * Types the received characters into the focused window through SendInput with Unicode keyboard
 * input; line breaks and backspace are sent as their virtual keys.
 */
public final class WindowsPlatform extends Recognizer {

	private static final int VK_BACK = 0x08;
	private static final int VK_RETURN = 0x0D;

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public String getResult() {
		return description;
	}

	@Override
	public boolean acceptChar(final char ch) {
		// toArray lays the two structures out side by side in native memory, as SendInput expects.
		// Index 0 is the press, and index 1 adds KEYEVENTF_KEYUP.
		final WinUser.INPUT[] inputs = (WinUser.INPUT[]) new WinUser.INPUT().toArray(2);
		for (int i = 0; i < inputs.length; i++) {
			final WinUser.KEYBDINPUT key = inputs[i].input.ki;
			inputs[i].type = new WinDef.DWORD(WinUser.INPUT.INPUT_KEYBOARD);
			inputs[i].input.setType("ki");
			int flags = (i == 1) ? WinUser.KEYBDINPUT.KEYEVENTF_KEYUP : 0;
			switch (ch) {
				case '\n':
				case '\r':
					key.wVk = new WinDef.WORD(VK_RETURN);
					break;
				case '\b':
					key.wVk = new WinDef.WORD(VK_BACK);
					break;
				default:
					key.wScan = new WinDef.WORD(ch);
					flags |= WinUser.KEYBDINPUT.KEYEVENTF_UNICODE;
					break;
			}
			key.dwFlags = new WinDef.DWORD(flags);
		}
		// SendInput returns how many events it inserted, so the result is true only when both went
		// in.
		return User32.INSTANCE.SendInput(new WinDef.DWORD(inputs.length), inputs, inputs[0].size()).intValue() == inputs.length;
	}

	@Override
	public void reset() {
	}
}
