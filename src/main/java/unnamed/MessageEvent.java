/*
 * Mutable carrier of an integer type code and optional data; the no-arg form keeps type 0, which
 * MainWindowObserver logs as undefined.
 */
package unnamed;

public final class MessageEvent {
	public int type = 0;
	public Object data = null;
	
	public MessageEvent() {
	}
	
	public MessageEvent(int type) {
		this.type = type;
	}
	
	public MessageEvent(int type, Object data) {
		this.type = type;
		this.data = data;
	}
}
