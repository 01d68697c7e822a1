/*
 * Receives the events of one ClientSession and passes each one to every listener that is a
 * MessageHandler, in vector order. This handler is passed as the first argument, so a listener can
 * reach the session through getSession. Listeners of any other type are skipped silently. Each
 * event method runs the same loop and calls the matching MessageHandler method.
 */
package unnamed;

import java.util.Iterator;
import java.util.Vector;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.handler.multiton.SingleSessionIoHandler;

/**
 * Handler of a single session that forwards the session events to its listeners.
 * </p>
 * 
 */
public class SessionHandler implements SingleSessionIoHandler {
	
	private ClientSession session;

	/**
	 * The constructor replaces this initial vector with the caller's vector, stored as is, so
	 * listeners the caller adds later are seen on the next event.
	 */
	private Vector listeners = new Vector();

	public SessionHandler(ClientSession session, Vector listeners) {
		this.session = session;
		this.listeners = listeners;
	}

	public final ClientSession getSession() {
		return session;
	}

	public void exceptionCaught(Throwable cause) {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			MessageHandler handler;
			Object obj;
			if (((obj = it.next()) instanceof MessageHandler)) {
				handler = (MessageHandler) obj;
				handler.exceptionCaught(this, cause);
			}
		}
	}

	/**
	 * An exception thrown by one handler ends the loop, so later listeners miss that message.
	 * Changing the vector while this loop runs makes its iterator throw
	 * ConcurrentModificationException.
	 */
	public void messageReceived(Object message) {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			MessageHandler handler;
			Object obj;
			if (((obj = it.next()) instanceof MessageHandler)) {
				handler = (MessageHandler) obj;
				handler.handle(this, message);
			}
		}
	}

	public void messageSent(Object message) {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			MessageHandler handler;
			Object obj;
			if (((obj = it.next()) instanceof MessageHandler)) {
				handler = (MessageHandler) obj;
				handler.messageSent(this, message);
			}
		}
	}

	public void sessionClosed() {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			MessageHandler handler;
			Object obj;
			if (((obj = it.next()) instanceof MessageHandler)) {
				handler = (MessageHandler) obj;
				handler.sessionClosed(this);
			}
		}
	}

	public void sessionCreated() {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			MessageHandler handler;
			Object obj;
			if (((obj = it.next()) instanceof MessageHandler)) {
				handler = (MessageHandler) obj;
				handler.sessionCreated(this);
			}
		}

	}

	public void sessionIdle(IdleStatus status) {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			MessageHandler handler;
			Object obj;
			if (((obj = it.next()) instanceof MessageHandler)) {
				handler = (MessageHandler) obj;
				handler.sessionIdle(this);
			}
		}
	}

	public void sessionOpened() {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			MessageHandler handler;
			Object obj;
			if (((obj = it.next()) instanceof MessageHandler)) {
				handler = (MessageHandler) obj;
				handler.sessionOpened(this);
			}
		}
	}
}
