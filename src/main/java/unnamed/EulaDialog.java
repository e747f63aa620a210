/*
 * Shows the license text from a class-path resource in a scrollable, read-only dialog and returns
 * whether the user agreed. A stored preference flag skips the dialog once acceptance has been
 * recorded. Declining, or any caught failure, returns false and stores nothing.
 */
package unnamed;

import java.awt.HeadlessException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class EulaDialog extends JOptionPane{

	private static int columns=50;
	private static int rows=20;

	/**
	 * Preference key under which acceptance is stored; the fixed numeric suffix ties the flag to
	 * this one key string.
	 */
	private static final String acceptedKey = "bthandwritepad_eula_accepted_" + String.valueOf(20120512L);
	
    public static boolean showLicense() 
    {
    	// EulaDialog.class.getClass() is java.lang.Class, so the preferences node used is the one
    	// for the java.lang package.
    	Class<?> cls = EulaDialog.class.getClass();
    	Preferences prefs = Preferences.userNodeForPackage( cls );
    	final boolean accepted = prefs.getBoolean( acceptedKey, false);
    	if(accepted){
    		return true;
    	}

    	try {
    		String filename = "eula(java)(normeto.net).txt";
    		final ClassLoader loader = EulaDialog.class.getClassLoader();
    		InputStream stream;
    		URL url;
    		if ((url = loader.getResource(filename)) != null)
	            stream = url.openStream();
	        else {
	        	System.err.println("Couldn't find file: " + filename);
	        	stream = null;
	        }
			// The "\A" delimiter makes the whole stream a single token, so next() returns the
			// entire license text.
			Scanner sc = new Scanner(stream).useDelimiter("\\A");
			String lic = sc.next();
		    JTextArea area = new JTextArea();
		    area.setText(lic);
		    area.setColumns(columns);
		    area.setRows(rows);
		    area.setLineWrap(true);
		    area.setWrapStyleWord(true);
		    area.setEditable(false);
		    // Caret at 0 keeps the scroll pane at the top of the text.
		    area.setCaretPosition(0);
	
		    Object[] options = {"I Agree", "Disagree"};
		    int result = showOptionDialog(null, new JScrollPane(area),
		    		"End User License Agreement",
				    JOptionPane.YES_NO_OPTION,
				    JOptionPane.PLAIN_MESSAGE,
				    null,     //do not use a custom Icon
				    options,  //the titles of buttons
				    options[1]); //default button title

			// Index 0 is "I Agree"; "Disagree" gives 1 and closing the dialog gives -1, so only an
			// explicit agreement is stored.
			if (result == 0){
				prefs.putBoolean( acceptedKey, true );
				return true;
			} else {
				return false;
			}
			
		} catch (FileNotFoundException e) {
			System.err.println("FileNotFoundException: " + e.toString());
			return false;
		} catch (HeadlessException e){
			System.err.println("HeadlessException: " + e.toString());
			return false;
		} catch (IOException e){
			System.err.println("IOException: " + e.toString());
			return false;
		}
    }
}
