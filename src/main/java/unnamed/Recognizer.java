/*
 * Abstract recognizer contract: characters are offered one at a time, with readiness and result
 * queries and a reset; subclasses share one static description.
 */
package unnamed;

public abstract class Recognizer {

	protected static String description = null;
	
	public abstract boolean isReady();
	public abstract boolean acceptChar(final char ch);
	public abstract void reset();
	public abstract String getResult();
}
