// A stand-in for the app's web service (host-one.example and host-two.example /Service.asmx),
// reached through the JVM proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=<port>).
// It answers the three SOAP 1.1 operations the app calls, computing each answer from the request:
//   getNotifications - from the notifications file: the ones for the asked appId newer than the
//                      asked notificationId, oldest first (empty result when none is newer)
//   userInfo         - stores the user's fields, then answers true
//   syncException    - stores each ExceptionBO received, then answers syncExceptionResult true
// Notifications file: one per line, tab-separated: appId, id, text, link, icon link
// ('#' lines and blank lines are skipped). Stored records go to users.txt and exceptions.txt in
// the store directory, one record a line: name=value pairs separated by tabs (backslash, tab,
// CR and newline in values written as \\ \t \r \n), and are kept in memory for users()/exceptions().
// Run: java stubs/webservice/WebServiceStandIn.java <port> <notifications-file> <store-dir>
package webservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves SOAP requests on a local HttpServer: handle answers 404 unless the host (from an absolute
 * request URI, else the Host header) is in HOSTS and the path is /Service.asmx, and 405 unless the
 * method is POST. The operation is the Body's first element, and the SOAPAction header, with
 * quotes removed, must end with "/" plus its name. Bad or unknown requests get a 500 soap:Client
 * fault, an operation's exception a 500 soap:Server fault, and success a 200 envelope. start sets
 * the shared paths and clears stored records, refusing to run twice until stop; store writes to
 * the file and to memory under the class lock.
 */
public class WebServiceStandIn {

	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	static final String[] HOSTS = { "host-one.example", "host-two.example" };

	private static HttpServer server;
	private static Path notificationsFile;
	private static Path storeDir;
	private static final List<Map<String, String>> users = new ArrayList<Map<String, String>>();
	private static final List<Map<String, String>> exceptions = new ArrayList<Map<String, String>>();

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: java stubs/webservice/WebServiceStandIn.java <port> <notifications-file> <store-dir>");
			System.exit(2);
		}
		start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
		System.out.println("web service stand-in on 127.0.0.1:" + args[0]
				+ " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + args[0] + ")");
	}

	/** Starts listening on 127.0.0.1:port; records are appended to files in storeDir. */
	public static synchronized void start(int port, Path notifications, Path store) throws IOException {
		if (server != null) {
			throw new IllegalStateException("already running");
		}
		notificationsFile = notifications;
		storeDir = store;
		Files.createDirectories(store);
		users.clear();
		exceptions.clear();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", WebServiceStandIn::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The users stored since start, each a map of the fields received. */
	public static synchronized List<Map<String, String>> users() {
		return new ArrayList<Map<String, String>>(users);
	}

	/** The exceptions stored since start, each a map of the ExceptionBO fields received. */
	public static synchronized List<Map<String, String>> exceptions() {
		return new ArrayList<Map<String, String>>(exceptions);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			if (!knownHost(exchange) || !exchange.getRequestURI().getPath().equalsIgnoreCase("/Service.asmx")) {
				reply(exchange, 404, "text/plain", "not found");
				return;
			}
			if (!"POST".equals(exchange.getRequestMethod())) {
				reply(exchange, 405, "text/plain", "POST only");
				return;
			}
			byte[] body = readAll(exchange.getRequestBody());
			Element operation;
			try {
				operation = bodyElement(body);
			} catch (Exception ex) {
				reply(exchange, 500, "text/xml; charset=utf-8", fault("soap:Client", "bad request: " + ex.getMessage()));
				return;
			}
			String name = operation.getLocalName();
			String action = exchange.getRequestHeaders().getFirst("SOAPAction");
			if (action == null || !action.replace("\"", "").endsWith("/" + name)) {
				reply(exchange, 500, "text/xml; charset=utf-8", fault("soap:Client", "SOAPAction does not match " + name));
				return;
			}
			String result;
			try {
				if ("getNotifications".equals(name)) {
					result = getNotifications(operation);
				} else if ("userInfo".equals(name)) {
					result = userInfo(operation);
				} else if ("syncException".equals(name)) {
					result = syncException(operation);
				} else {
					reply(exchange, 500, "text/xml; charset=utf-8", fault("soap:Client", "unknown operation " + name));
					return;
				}
			} catch (Exception ex) {
				reply(exchange, 500, "text/xml; charset=utf-8", fault("soap:Server", String.valueOf(ex)));
				return;
			}
			reply(exchange, 200, "text/xml; charset=utf-8", envelope(result));
		} finally {
			exchange.close();
		}
	}

	private static boolean knownHost(HttpExchange exchange) {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost();
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host");
			if (host != null && host.contains(":")) {
				host = host.substring(0, host.indexOf(':'));
			}
		}
		for (String known : HOSTS) {
			if (known.equalsIgnoreCase(host)) {
				return true;
			}
		}
		return false;
	}

	// getNotifications(authUser, authPassword, notificationparams{appId, notificationId, ...})
	private static String getNotifications(Element operation) throws IOException {
		Element params = child(operation, "notificationparams");
		if (params == null) {
			throw new IllegalArgumentException("notificationparams missing");
		}
		long appId = Long.parseLong(text(params, "appId"));
		long lastId = Long.parseLong(text(params, "notificationId"));
		List<String[]> newer = new ArrayList<String[]>();
		for (String line : Files.readAllLines(notificationsFile, StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t", -1);
			if (f.length < 5) {
				throw new IOException("bad notifications line: " + line);
			}
			if (Long.parseLong(f[0].trim()) == appId && Long.parseLong(f[1].trim()) > lastId) {
				newer.add(f);
			}
		}
		newer.sort((a, b) -> Long.compare(Long.parseLong(a[1].trim()), Long.parseLong(b[1].trim())));
		StringBuilder xml = new StringBuilder("<getNotificationsResponse xmlns=\"http://service-two.example/webservices/\">");
		xml.append("<getNotificationsResult>");
		for (String[] f : newer) {
			xml.append("<NotificationsBO>");
			xml.append(leaf("NotificationId", f[1].trim())).append(leaf("Notification", f[2]));
			xml.append(leaf("Link", f[3])).append(leaf("IconLink", f[4]));
			xml.append("</NotificationsBO>");
		}
		return xml.append("</getNotificationsResult></getNotificationsResponse>").toString();
	}

	// userInfo(authUser, authPassword, UUID, Country, OSVersion, ApiLevel, device, UserInstallationDate, mobile)
	private static String userInfo(Element operation) throws IOException {
		Map<String, String> user = fields(operation);
		user.remove("authPassword");
		if (user.get("UUID") == null || user.get("UUID").isEmpty()) {
			throw new IllegalArgumentException("UUID missing");
		}
		store("users.txt", Collections.singletonList(user), users);
		return "<userInfoResponse xmlns=\"http://service-one.example/webservices/\">" + leaf("userInfoResult", "true")
				+ "</userInfoResponse>";
	}

	// syncException(authUser, authPassword, exp{ExceptionBO{...}*}, mobile)
	private static String syncException(Element operation) throws IOException {
		Element exp = child(operation, "exp");
		if (exp == null) {
			throw new IllegalArgumentException("exp missing");
		}
		List<Map<String, String>> received = new ArrayList<Map<String, String>>();
		for (Node node = exp.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && "ExceptionBO".equals(node.getLocalName())) {
				received.add(fields((Element) node));
			}
		}
		store("exceptions.txt", received, exceptions);
		return "<syncExceptionResponse xmlns=\"http://service-one.example/webservices/\">"
				+ leaf("syncExceptionResult", "true") + "</syncExceptionResponse>";
	}

	private static void store(String file, List<Map<String, String>> records, List<Map<String, String>> memory)
			throws IOException {
		StringBuilder lines = new StringBuilder();
		for (Map<String, String> record : records) {
			String sep = "";
			for (Map.Entry<String, String> e : record.entrySet()) {
				lines.append(sep).append(e.getKey()).append('=').append(e.getValue() == null ? "" : escapeLine(e.getValue()));
				sep = "\t";
			}
			lines.append('\n');
		}
		synchronized (WebServiceStandIn.class) {
			Files.write(storeDir.resolve(file), lines.toString().getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			memory.addAll(records);
		}
	}

	private static String escapeLine(String value) {
		return value.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
	}

	/** The leaf child elements of an element, by local name, in order; xsi:nil gives null. */
	private static Map<String, String> fields(Element element) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				Element e = (Element) node;
				map.put(e.getLocalName(), "true".equals(e.getAttributeNS(XSI, "nil")) ? null : e.getTextContent());
			}
		}
		return map;
	}

	private static Element bodyElement(byte[] request) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
		Element body = child(document.getDocumentElement(), "Body");
		Element operation = body == null ? null : child(body, null);
		if (operation == null) {
			throw new IllegalArgumentException("no SOAP Body element");
		}
		return operation;
	}

	private static Element child(Element parent, String localName) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
				return (Element) node;
			}
		}
		return null;
	}

	private static String text(Element parent, String localName) {
		Element e = child(parent, localName);
		if (e == null) {
			throw new IllegalArgumentException(localName + " missing");
		}
		return e.getTextContent().trim();
	}

	/** A string leaf; typed so that an empty value still reads as a primitive. */
	private static String leaf(String name, String value) {
		return "<" + name + " xsi:type=\"xsd:string\">" + escape(value) + "</" + name + ">";
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\" xmlns:xsi=\"" + XSI
				+ "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	private static String fault(String code, String message) {
		return envelope("<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + escape(message)
				+ "</faultstring></soap:Fault>");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
