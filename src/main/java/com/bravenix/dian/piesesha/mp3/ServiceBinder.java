package com.bravenix.dian.piesesha.mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; clients take the service from it directly.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> service;

	ServiceBinder(T service) {
		this.service = new WeakReference<T>(service);
	}
}
