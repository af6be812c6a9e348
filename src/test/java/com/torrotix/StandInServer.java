package com.torrotix;

import com.sun.net.httpserver.HttpServer;
import com.torrotix.server.AppServer;

import java.net.BindException;

/**
 * Starts the app's server stand-in (stubs/com/torrotix/server) on localhost:18080 once per JVM, for the
 * tests. When another test run on this machine holds the port, binding is retried for up to 90 s.
 * The running server is kept in the system properties, so every test class loader sees the same one.
 */
public class StandInServer {
	private static final String KEY = "com.torrotix.StandInServer";

	public static void start() {
		synchronized (System.getProperties()) {
			if (System.getProperties().get(KEY) != null) return;
			long end = System.currentTimeMillis() + 90000;
			while (true) {
				try {
					System.getProperties().put(KEY, AppServer.start(AppServer.PORT));
					return;
				} catch (BindException e) {
					if (System.currentTimeMillis() > end) throw new IllegalStateException("port " + AppServer.PORT + " stays busy", e);
					try {
						Thread.sleep(500);
					} catch (InterruptedException ie) {
						throw new IllegalStateException(ie);
					}
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/** Stops it (to see the app's answer to a server that is down); the next start() brings it back with fresh data. */
	public static void stop() {
		synchronized (System.getProperties()) {
			Object server = System.getProperties().remove(KEY);
			if (server != null) ((HttpServer) server).stop(0);
		}
	}
}
