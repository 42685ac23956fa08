// Stand-in of the wake-up service's server: HTTP, routing and request parsing.
package wakeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small working replacement of the wake-up service, on 127.0.0.1 only. Every path the app
 * builds answers from the state in memory; a refusal is {"ErrorCode":"000000nn","ErrorText":".."}.
 * Weibo's 2/statuses/update.json is answered too, by its stand-in (Weibo).
 *
 * Start: java -cp target/server wakeserver.WakeServer 8080 [--demo]
 */
public final class WakeServer {

	/** A refused request; answered as ErrorCode and ErrorText. */
	static final class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Refusal(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	/** An HTML page. */
	static final class Html {
		final String text;

		Html(String text) {
			this.text = text;
		}
	}

	/** One file part of a multipart body. */
	static final class Part {
		String filename;
		String contentType;
		byte[] data;
	}

	/** A request: its query and form fields in one map, and its file parts. */
	static final class Req {
		final Map<String, String> params = new HashMap<String, String>();
		final Map<String, Part> files = new HashMap<String, Part>();

		/** The parameter, "" when absent. */
		String get(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		boolean has(String name) {
			return params.containsKey(name);
		}
	}

	interface Route {
		Object handle(Req req);
	}

	private final HttpServer http;
	private final Store store = new Store();
	private final Weibo weibo = new Weibo();
	private final Map<String, Route> routes = new HashMap<String, Route>();

	private WakeServer(HttpServer http) {
		this.http = http;
		new AccountRoutes(store).register(routes);
		new TaskRoutes(store).register(routes);
		new Pages(store).register(routes);
		weibo.register(routes);
	}

	/** Starts the server on 127.0.0.1; port 0 takes a free one. */
	public static WakeServer start(int port) {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			final WakeServer server = new WakeServer(http);
			http.createContext("/", ex -> server.handle(ex));
			http.start();
			server.store.host = "http://127.0.0.1:" + server.port() + "/";
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The last auth code the SMS gateway's stand-in sent to the phone, as its owner reads it. */
	public String lastSms(String phone) {
		synchronized (store) {
			return store.sms.get(phone);
		}
	}

	/**
	 * The phone network's side of a wake-up: the waker's call for the paid task tid went through
	 * and has ended. The task moves to 叫醒已结束 and the evaluation time starts.
	 */
	public void callMade(String tid) {
		synchronized (store) {
			new TaskRoutes(store).callMade(tid);
		}
	}

	/** Alipay's notice to the server that the order tid has been paid. */
	public void alipayPaid(String tid) {
		synchronized (store) {
			new TaskRoutes(store).alipayPaid(tid);
		}
	}

	/** The texts of the statuses posted to the Weibo API's stand-in, oldest first. */
	public List<String> weiboStatuses() {
		synchronized (store) {
			return weibo.statuses();
		}
	}

	/** Two demo accounts that offer the service (password 123456). */
	public void seedDemo() {
		synchronized (store) {
			new AccountRoutes(store).seedDemo();
		}
	}

	public static void main(String[] args) {
		int port = 8080;
		boolean demo = false;
		for (String a : args) {
			if (a.equals("--demo")) {
				demo = true;
			} else {
				port = Integer.parseInt(a);
			}
		}
		WakeServer server = start(port);
		if (demo) {
			server.seedDemo();
		}
		System.out.println("Wake-up service stand-in on " + server.store.host);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Req req = new Req();
			parseQuery(ex.getRequestURI().getRawQuery(), req);
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
				parseMultipart(body, type, req);
			} else if (body.length > 0) {
				parseQuery(new String(body, StandardCharsets.ISO_8859_1), req);
			}
			Object answer;
			synchronized (store) {
				answer = dispatch(path, req);
			}
			send(ex, answer);
		} catch (RuntimeException e) {
			e.printStackTrace();
			byte[] bytes = ("server error: " + e).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			ex.sendResponseHeaders(500, bytes.length);
			ex.getResponseBody().write(bytes);
		} finally {
			ex.close();
		}
	}

	/** The route is the file name of the path, or "html5/" and the page name. */
	private Object dispatch(String path, Req req) {
		int upload = path.indexOf("upload/");
		if (upload >= 0) {
			return store.uploads.get(path.substring(upload));
		}
		int html5 = path.indexOf("html5/");
		String name = html5 >= 0 ? path.substring(html5) : path.substring(path.lastIndexOf('/') + 1);
		Route route = routes.get(name);
		if (route == null) {
			return null;
		}
		try {
			return route.handle(req);
		} catch (Refusal r) {
			return Json.obj("ErrorCode", String.format("%08d", r.code), "ErrorText", r.getMessage());
		}
	}

	private static void send(HttpExchange ex, Object answer) throws IOException {
		int status = 200;
		String type;
		byte[] bytes;
		if (answer == null) {
			status = 404;
			type = "text/plain; charset=UTF-8";
			bytes = "not found".getBytes(StandardCharsets.UTF_8);
		} else if (answer instanceof Html) {
			type = "text/html; charset=UTF-8";
			bytes = ((Html) answer).text.getBytes(StandardCharsets.UTF_8);
		} else if (answer instanceof Weibo.Refused) {
			status = 400;
			type = "application/json; charset=UTF-8";
			bytes = Json.write(((Weibo.Refused) answer).body).getBytes(StandardCharsets.UTF_8);
		} else if (answer instanceof Store.Upload) {
			type = ((Store.Upload) answer).contentType;
			bytes = ((Store.Upload) answer).data;
		} else {
			type = "application/json; charset=UTF-8";
			bytes = Json.write(answer).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * a=1&b=%E4%BD%A0: values are UTF-8 percent-encoded; a value the app left raw is kept. A
	 * second "?" (parameters added to a path that already had some) separates like "&".
	 */
	private static void parseQuery(String query, Req req) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("[&?]")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			req.params.put(key, value);
		}
	}

	private static String decode(String s) {
		try {
			byte[] raw = s.getBytes(StandardCharsets.ISO_8859_1);
			return URLDecoder.decode(new String(raw, StandardCharsets.UTF_8), "UTF-8");
		} catch (Exception e) {
			return new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		}
	}

	private static void parseMultipart(byte[] body, String type, Req req) {
		String boundary = null;
		for (String p : type.split(";")) {
			p = p.trim();
			if (p.toLowerCase().startsWith("boundary=")) {
				boundary = p.substring(9).replace("\"", "");
			}
		}
		if (boundary == null) {
			return;
		}
		byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, first, 0);
		while (pos >= 0) {
			int start = pos + first.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int headersEnd = indexOf(body, blank, start);
			if (headersEnd < 0) {
				break;
			}
			int end = indexOf(body, next, headersEnd + 4);
			if (end < 0) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headersEnd + 4, end);
			String name = headerParam(headers, "name");
			String filename = headerParam(headers, "filename");
			if (name != null) {
				if (filename == null) {
					req.params.put(name, new String(data, StandardCharsets.UTF_8));
				} else {
					Part part = new Part();
					part.filename = filename;
					part.data = data;
					for (String line : headers.split("\r\n")) {
						if (line.toLowerCase().startsWith("content-type:")) {
							part.contentType = line.substring(13).trim();
						}
					}
					req.files.put(name, part);
				}
			}
			pos = end + 2;
		}
	}

	/** name="x" in a part's Content-Disposition line. */
	private static String headerParam(String headers, String param) {
		for (String line : headers.split("\r\n")) {
			if (!line.toLowerCase().startsWith("content-disposition:")) {
				continue;
			}
			for (String p : line.split(";")) {
				p = p.trim();
				if (p.startsWith(param + "=")) {
					return p.substring(param.length() + 1).replace("\"", "");
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
