// Stand-in of Weibo's open API, served beside the wake-up server's stand-in: 2/statuses/update.json.
package wakeserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import wakeserver.WakeServer.Req;
import wakeserver.WakeServer.Route;

/**
 * Keeps the statuses posted to it. A missing access_token, an empty status, or the same status
 * text sent again with one token is refused in Weibo's error form, {"error":..,"error_code":..,
 * "request":..}, with HTTP status 400.
 */
final class Weibo {

	/** A refusal, answered with HTTP status 400. */
	static final class Refused {
		final Map<String, Object> body;

		Refused(int code, String text) {
			body = Json.obj("error", text, "error_code", code, "request", "/2/statuses/update.json");
		}
	}

	private final List<String> statuses = new ArrayList<String>();
	/** access_token + "\n" + text of each status kept */
	private final Set<String> sent = new HashSet<String>();
	private long nextId = 3500000000000000L;

	/** The path's file name is the route, so 2/statuses/update.json is "update.json". */
	void register(Map<String, Route> routes) {
		routes.put("update.json", this::update);
	}

	private Object update(Req r) {
		String token = r.get("access_token");
		String text = r.get("status");
		// Any non-empty access_token is accepted in this stub, unlike Weibo, which refuses a token
		// that it did not issue or that has expired.
		if (token.isEmpty()) {
			return new Refused(21301, "auth faild!");
		}
		if (text.isEmpty()) {
			return new Refused(20008, "content is null!");
		}
		if (!sent.add(token + "\n" + text)) {
			return new Refused(20019, "repeat content!");
		}
		statuses.add(text);
		return Json.obj("id", ++nextId, "created_at",
				new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()), "text", text);
	}

	/** The texts of the statuses kept, oldest first. */
	List<String> statuses() {
		return new ArrayList<String>(statuses);
	}
}
