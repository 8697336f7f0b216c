package gate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the operator's gate, the HTTP JSON sign-in and call-back service: JDK only, state
 * in memory. Start: java stubs/gate/gate/GateStub.java PORT [SIP/XMPP host:port]. The codes it
 * would send by SMS are printed here.
 */
public class GateStub {
	/** A user, keyed by E.164 number. rxNumber and chargeType are set by the operator. */
	public static class User {
		public volatile String stat = "B", code, password, rxNumber = "", chargeType = "P";
	}

	public final Map<String, User> mUsers = new ConcurrentHashMap<String, User>();
	private final HttpServer mServer;
	private final String mHost;
	private final SecureRandom mRandom = new SecureRandom();

	public GateStub(int port, String host) throws IOException {
		mHost = host;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::reply);
		mServer.start();
	}

	/** host:port of this gate, as the app's APP_CALL_HOST. */
	public String callHost() {
		return "127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void reply(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		for (String kv : (query == null ? "" : query).split("&")) {
			String[] p = kv.split("=", 2);
			q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
		}
		byte[] body = handle(q).getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String json(int err, String msg, String data) {
		return "{\"ErrCode\":" + err + ",\"ErrMessage\":\"" + msg + "\",\"Data\":{" + data + "}}";
	}

	private static String field(String key, String value) {
		return "\"" + key + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private String newCode(String number, User u) {
		u.code = String.format("%06d", mRandom.nextInt(1000000));
		System.out.println("SMS to " + number + ": your vovo code is " + u.code);
		return json(0, "OK", "");
	}

	public synchronized String handle(Map<String, String> q) {
		String number = q.getOrDefault("User", ""), device = q.getOrDefault("Device", "");
		String cmd = q.getOrDefault("Cmd", "");
		if (cmd.equals("register")) {
			if (!number.matches("\\+\\d{6,15}"))
				return json(2, "bad number", "");
			User u = new User();
			mUsers.put(number, u);
			return newCode(number, u);
		}
		User u = mUsers.get(number);
		if (u == null)
			return json(60, "unknown user", "");
		switch (cmd) {
		case "sendcode":
			return newCode(number, u);
		case "verify":
			if (!q.getOrDefault("Code", "").equals(u.code) || device.length() < 6)
				return json(61, "wrong code", "");
			u.stat = "N";
			u.password = u.code + device.substring(0, 6);
			return json(0, "OK", field("HOST", mHost));
		case "login":
			if (!u.stat.equals("N") || !q.getOrDefault("Password", "").equals(u.password))
				return json(60, "denied", "");
			return json(0, "OK", "");
		case "check":
			return json(0, "OK", field("STAT", u.stat) + "," + field("HOST", mHost) + "," + field("CALL_HOST", callHost())
					+ "," + field("RX_NUMBER", u.rxNumber) + "," + field("CHARGE_TYPE", u.chargeType));
		case "callback":
			String called = q.getOrDefault("Called", "");
			if (!u.stat.equals("N"))
				return json(60, "denied", "");
			if (!called.matches("\\+\\d+"))
				return json(62, "no number to call", "");
			return json(0, "OK", field("STATE", "Calling you back to reach " + called));
		case "more":
			return json(0, "OK", "\"ROWS\":[\"Account " + number + "\",\"Call transfer "
					+ (u.rxNumber.isEmpty() ? "off" : "to " + u.rxNumber) + "\",\"Toll-free "
					+ (u.chargeType.equals("F") ? "on" : "off") + "\"]");
		default:
			return json(1, "unknown command", "");
		}
	}

	public static void main(String[] args) throws IOException {
		GateStub gate = new GateStub(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "localhost:5060");
		System.out.println("gate at http://" + gate.callHost() + "/");
	}
}
