/*
 * Runs BusinessLogic's real HTTP calls against a local server that WebServiceStandIn starts on a
 * free port. The JVM's http.proxyHost and http.proxyPort settings route requests there, so no URL
 * in BusinessLogic needs to change. Each test gets a fresh temporary folder holding the
 * notification rows the server answers from and the store it writes users and exceptions to.
 */
package com.evnelia.image.camera.BusinessLogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evnelia.image.camera.BusinessObjects.ExceptionBO;
import com.evnelia.image.camera.BusinessObjects.NotificationParametersBO;
import com.evnelia.image.camera.BusinessObjects.NotificationsBO;
import com.evnelia.image.camera.Manager.Constants;

import webservice.WebServiceStandIn;

/** BusinessLogic's web service calls against the web service stand-in, reached through the proxy setting. */
public class BusinessLogicTest {

	private Path dir;

	@Before
	public void startStandIn() throws Exception {
		dir = Files.createTempDirectory("standin");
		Path notifications = dir.resolve("notifications.txt");
		// The rows are tab-separated. The first test expects the id-5 row for a last id of 3 and
		// nothing for 5, so the id-3 row counts as not newer and the id-9 row as another app's.
		Files.write(notifications, ("1007\t3\tOld one\t\t\n"
				+ "1007\t5\tNew ghosts!\thttp://apps.example/g\thttp://apps.example/g.png\n"
				+ "2001\t9\tOther app\thttp://apps.example/o\thttp://apps.example/o.png\n").getBytes(StandardCharsets.UTF_8));
		int port = freePort();
		WebServiceStandIn.start(port, notifications, dir.resolve("store"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@After
	public void stopStandIn() {
		WebServiceStandIn.stop();
		// Cleared so that later tests in the same JVM do not send plain HTTP through a port
		// nothing listens on.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void getNotificationsReturnsOnlyNewerOneForTheApp() throws Exception {
		NotificationsBO got = new BusinessLogic().getNotifications(params(3));
		assertEquals(5, got.getnotificationId());
		assertEquals("New ghosts!", got.getnotification());
		assertEquals("http://apps.example/g", got.getlink());
		assertEquals("http://apps.example/g.png", got.geticonlink());
		// Once the client already has id 5 there is nothing newer for this app, and the call
		// returns null rather than an empty object.
		assertNull(new BusinessLogic().getNotifications(params(5)));
	}

	@Test
	public void userInfoIsStored() throws Exception {
		assertTrue(new BusinessLogic().userInfo("uuid-1", "IS", "15", "35", "Pixel", "2024-01-02", "Android"));
		List<Map<String, String>> users = WebServiceStandIn.users();
		assertEquals(1, users.size());
		assertEquals("uuid-1", users.get(0).get("UUID"));
		assertEquals("Pixel", users.get(0).get("device"));
		assertEquals("2024-01-02", users.get(0).get("UserInstallationDate"));
		// Checks that the user also reaches the file store, written as key=value text.
		assertTrue(new String(Files.readAllBytes(dir.resolve("store/users.txt")), StandardCharsets.UTF_8).contains("UUID=uuid-1"));
	}

	@Test
	public void syncExceptionStoresTheExceptions() throws Exception {
		ExceptionBO a = exception(11, "MainMenu", "boom");
		ExceptionBO b = exception(12, "Settings", "bang <&>");
		assertTrue(new BusinessLogic().syncException(new ExceptionBO[] { a, b }));
		List<Map<String, String>> stored = WebServiceStandIn.exceptions();
		assertEquals(2, stored.size());
		assertEquals("11", stored.get(0).get("exceptionId"));
		assertEquals("MainMenu", stored.get(0).get("javaClass"));
		// The markup characters must arrive unchanged, and the two rows keep the order they were
		// sent in.
		assertEquals("bang <&>", stored.get(1).get("message"));
		assertEquals("1.0.0 - 4", stored.get(1).get("appVersion"));
		assertEquals("uuid-1", stored.get(1).get("UUID"));
	}

	@Test
	public void standInDownThrowsAndDropsCaller() throws Exception {
		// With the server stopped but the proxy properties still set, the connection is refused.
		WebServiceStandIn.stop();
		BusinessLogic logic = new BusinessLogic();
		try {
			logic.userInfo("uuid-1", "IS", "15", "35", "Pixel", "2024-01-02", "Android");
			fail("expected an exception");
		} catch (java.io.IOException expected) {
			// connection refused reaches the caller
		}
		// The failed call must leave the caller field null.
		assertNull(logic.caller);
	}

	private static NotificationParametersBO params(long lastId) {
		NotificationParametersBO p = new NotificationParametersBO();
		p.setappId(Constants.APPID);
		p.setNotificationID(lastId);
		p.setMobile("Android");
		p.setUUID("uuid-1");
		return p;
	}

	private static ExceptionBO exception(long id, String javaClass, String message) {
		ExceptionBO e = new ExceptionBO();
		e.setExceptionId(id);
		e.setJavaClass(javaClass);
		e.setMessage(message);
		e.setDebugInfo("at line 1\n\tat line 2");
		e.setAppVersion(Constants.VersionName);
		e.setCreationDate("2024-01-02 10:00");
		e.setUUID("uuid-1");
		e.setCountry("IS");
		return e;
	}

	private static int freePort() throws Exception {
		// Port 0 lets the OS pick a free port. The socket is then closed so the server can bind
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
