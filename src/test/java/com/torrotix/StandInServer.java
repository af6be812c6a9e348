package com.torrotix;

import com.sun.net.httpserver.HttpServer;
import com.torrotix.server.AppServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * Starts the app's server stand-in (stubs/com/torrotix/server) on localhost:18080 for the tests, once per JVM
 * while they use it: after 30 s without a request or a start() it lets the port go, for the other test runs on
 * this machine, and the next start() binds it again. When another run holds the port, binding is retried for up
 * to 90 s. The running server is kept in the system properties, so every test class loader sees the same one.
 */
public class StandInServer {
	private static final String KEY = "com.torrotix.StandInServer", DOWN = KEY + ".down", USED = KEY + ".used";
	private static final long IDLE = 30000;

	public static void start() {
		synchronized (System.getProperties()) {
			System.setProperty(USED, String.valueOf(System.currentTimeMillis()));
			if (System.getProperties().get(KEY) != null) return;
			close(System.getProperties().remove(DOWN));
			try {
				final AppServer app = new AppServer();
				final HttpServer server = (HttpServer) bind(app);
				System.getProperties().put(KEY, server);
				daemon(() -> {
					while (true) {
						Thread.sleep(1000);
						synchronized (System.getProperties()) {
							if (System.getProperties().get(KEY) != server) return;
							long used = Math.max(app.lastUse(), Long.parseLong(System.getProperty(USED)));
							if (System.currentTimeMillis() - used > IDLE) {
								System.getProperties().remove(KEY);
								server.stop(0);
								return;
							}
						}
					}
				});
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Stops it, to see the app's answer to a server that is down: the port stays held by a socket that
	 * drops each connection, so no other run takes it meanwhile. The next start() brings it back with fresh data.
	 */
	public static void stop() {
		synchronized (System.getProperties()) {
			Object server = System.getProperties().remove(KEY);
			if (server == null) return;
			((HttpServer) server).stop(0);
			final ServerSocket down = (ServerSocket) bind(null);
			daemon(() -> {
				while (true) down.accept().close();
			});
			System.getProperties().put(DOWN, down);
		}
	}

	interface Loop {
		void run() throws Exception;
	}

	private static void daemon(Loop loop) {
		Thread t = new Thread(() -> {
			try {
				loop.run();
			} catch (Exception e) {
				// the socket was closed, or the server let go
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** The app's server, or without one a socket that drops each connection, on the port. */
	private static Object bind(AppServer app) {
		long end = System.currentTimeMillis() + 90000;
		while (true) {
			try {
				if (app != null) return app.serve(AppServer.PORT);
				ServerSocket socket = new ServerSocket();
				socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), AppServer.PORT));
				return socket;
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) throw new IllegalStateException("port " + AppServer.PORT + " stays busy", e);
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
					throw new IllegalStateException(ie);
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static void close(Object socket) {
		try {
			if (socket != null) ((ServerSocket) socket).close();
		} catch (IOException e) {
			// already closed
		}
	}
}
