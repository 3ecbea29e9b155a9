package net.mivorio.dev628627.app944299;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service hands its clients: a weak reference to the service itself. */
public class ServiceBinder<S extends Service> extends Binder {
	final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		// A client holding the binder does not keep the service alive; serviceRef.get() then
		// returns null.
		serviceRef = new WeakReference<>(service);
	}
}
