/*
 * Shows link text in blue with the URI as tooltip, and draws an underline while the pointer
 * hovers. A LinkMouseHandler attached in the constructor sets the hovered flag, cursor and visited
 * colour, and opens the URI on click.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JLabel;

public final class LinkLabel extends JLabel {

	boolean hovered = false;
	private boolean underlined = true;
	boolean changeCursor = true;
	private Color linkColor = Color.blue;
    Color visitedColor = new Color(102,14,122); 
    
	public LinkLabel(final String text, final String uri ) 
	{
		final URI link;
		try {
			// A malformed URI string is rethrown unchecked, so construction fails.
			link = new URI(uri);
		} catch (URISyntaxException e) {
			throw new RuntimeException( e );
		}

		/* Message Label */
		setText(text);
		setToolTipText(link.toString());
		setForeground(linkColor);
		
		/* Background mouse listener */
		
		addMouseListener(new LinkMouseHandler(this, link, text));
	}

    @Override
	public final void paint(final Graphics g) 
    {
        super.paint(g);

        if (underlined && hovered) {
            // The underline sits one font descent above the clip bottom and spans the text width
            // from x 0.
            final Rectangle r = g.getClipBounds();
            int height = getFontMetrics(getFont()).getDescent();
            g.drawLine(0, r.height - height,
            getFontMetrics(getFont()).stringWidth(getText()), r.height - height);
        }
    }
	
}
