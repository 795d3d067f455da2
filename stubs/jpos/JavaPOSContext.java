/*
 * Stand-in for the JavaPOS runtime's application-context holder, which no registry serves.
 * The app hands it its Context once (setContext); the printer transports read it back.
 */
package jpos;

import android.content.Context;

public final class JavaPOSContext {
	private static final JavaPOSContext instance = new JavaPOSContext();
	private Context context;

	private JavaPOSContext() {
	}

	public static JavaPOSContext getInstance() {
		return instance;
	}

	public synchronized void setContext(Context context) {
		this.context = context;
	}

	public synchronized Context getContext() {
		return context;
	}
}
