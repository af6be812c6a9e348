package com.torrotix;

import com.sun.net.httpserver.HttpServer;
import com.torrotix.server.AppServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * Starts the app's server stand-in (stubs/com/torrotix/server) on localhost:18080 once per JVM, for the
 * tests. When another test run on this machine holds the port, binding is retried for up to 90 s.
 * The running server is kept in the system properties, so every test class loader sees the same one.
 */
public class StandInServer {
	private static final String KEY = "com.torrotix.StandInServer", DOWN = KEY + ".down";

	public static void start() {
		synchronized (System.getProperties()) {
			if (System.getProperties().get(KEY) != null) return;
			close(System.getProperties().remove(DOWN));
			System.getProperties().put(KEY, bind(false));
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
			final ServerSocket down = (ServerSocket) bind(true);
			Thread t = new Thread(() -> {
				try {
					while (true) down.accept().close();
				} catch (IOException e) {
					// closed by start()
				}
			});
			t.setDaemon(true);
			t.start();
			System.getProperties().put(DOWN, down);
		}
	}

	private static Object bind(boolean down) {
		long end = System.currentTimeMillis() + 90000;
		while (true) {
			try {
				if (!down) return AppServer.start(AppServer.PORT);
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
