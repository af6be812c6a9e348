package com.caltato.permissionoverlay.busevent;

import com.gun0912.tedpermission.busevent.TedBusProvider;
import com.squareup.otto.Bus;

/** The bus the overlay permission's result travels on: the one TedBusProvider keeps (main-thread delivery). */
public final class BusProvider {
	private BusProvider() {
	}

	public static Bus getInstance() {
		return TedBusProvider.getInstance();
	}
}
