package com.melvivan.musikpilihan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of this app's local services: it only holds a reference to the service, which bound
 * clients take from serviceRef.
 */
public class ServiceBinder<S>
	extends Binder
{
	final WeakReference<S> serviceRef;

	public ServiceBinder(S service)
	{
		serviceRef = new WeakReference<S>(service);
	}
}
