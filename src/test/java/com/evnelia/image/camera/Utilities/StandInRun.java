/*
 * Starts WebServiceStandIn on a free local port as the HTTP proxy, so the app's web calls reach
 * it, and runs whichever service MainMenu starts on launch. Tests call start before launchAndRun
 * and call stop in @After.
 */
package com.evnelia.image.camera.Utilities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.evnelia.image.camera.MainMenu;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.Robolectric;

import webservice.WebServiceStandIn;

/** Test helper: the web service stand-in behind the proxy setting, and MainMenu's services run as Android would. */
class StandInRun {

	static Path start(String notifications) throws Exception {
		Path dir = Files.createTempDirectory("standin");
		Files.write(dir.resolve("notifications.txt"), notifications.getBytes(StandardCharsets.UTF_8));
		int port;
		// A socket bound to port 0 gets a free port from the system; it is closed at once so the
		// server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		WebServiceStandIn.start(port, dir.resolve("notifications.txt"), dir.resolve("store"));
		// These system properties send Java's HTTP connections through the server on that port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		host.Device.install(RuntimeEnvironment.getApplication());
		return dir;
	}

	static void stop() {
		WebServiceStandIn.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Launches MainMenu and runs the service of this class it started; null when it started none. */
	static <T extends Service> T launchAndRun(Class<T> cls) {
		Robolectric.buildActivity(MainMenu.class).setup();
		Application app = RuntimeEnvironment.getApplication();
		T service = null;
		// All started services are drained from the queue. Each one that matches cls is built and
		// started, and the last of them is returned.
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
			if (i.getComponent().getClassName().equals(cls.getName())) {
				service = Robolectric.buildService(cls, i).create().startCommand(0, 1).get();
			}
		}
		// Idling afterwards runs what the service posted to the main thread before its result is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}
}
