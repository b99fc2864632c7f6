package com.lorranix.stubserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Who is calling. A device gets a GUID (GetGuid.action) and a REST session id (/sessionid), both
 * signed with the server's key so they stay good across restarts; Register/Login open an action
 * session (jsessionid) that lapses after the idle time in server.json; a pro login gets a TGT and
 * an ST that last tgtHours.
 */
final class Sessions {

	static final class Device {
		final String guid;
		String brandCode;
		boolean registered;
		String deviceId;
		String clientVersion;
		String model;
		String pushToken;
		String appId;
		String signatureId;

		Device(String guid) {
			this.guid = guid;
		}
	}

	static final class Session {
		final String id;
		final Device device;
		volatile long lastSeen = System.currentTimeMillis();
		Data.User user;
		LastSearch last;

		Session(String id, Device device) {
			this.id = id;
			this.device = device;
		}
	}

	/** A finished search: its locations (listings grouped by building), for Location.action. */
	static final class LastSearch {
		final Search.Query query;
		final List<List<Data.Listing>> locations;
		/** The search action (or "properties") and its parameters, to save or repeat it. */
		final String action;
		final String rawQuery;
		final long at = System.nanoTime();

		LastSearch(Search.Result result, String action, String rawQuery) {
			query = result.query;
			locations = result.locations;
			this.action = action;
			this.rawQuery = rawQuery;
		}
	}

	static final class Ticket {
		final String tgt;
		final String st;
		final Data.User user;
		final long expires;

		Ticket(String tgt, String st, Data.User user, long expires) {
			this.tgt = tgt;
			this.st = st;
			this.user = user;
			this.expires = expires;
		}
	}

	private final SecureRandom random = new SecureRandom();
	private final byte[] key;
	private final long idleMillis;
	private final long ticketMillis;
	private final Map<String, Device> devices = new ConcurrentHashMap<>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
	/** The last search by REST session id: REST searches have no action session. */
	private final Map<String, LastSearch> lastByRestSession = new ConcurrentHashMap<>();

	Sessions(Data data) {
		key = data.server.secret.getBytes(StandardCharsets.UTF_8);
		idleMillis = data.server.sessionMinutes * 60_000L;
		ticketMillis = data.server.tgtHours * 3_600_000L;
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x));
		}
		return s.toString();
	}

	private String sign(String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			byte[] h = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < 4; i++) {
				s.append(String.format("%02X", h[i]));
			}
			return s.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** kind + random + "-" + signature of both. */
	private String issue(String kind) {
		String body = kind + hex(12);
		return body + "-" + sign(body);
	}

	private boolean verify(String kind, String token) {
		if (token == null || !token.startsWith(kind)) {
			return false;
		}
		int dash = token.lastIndexOf('-');
		return dash > 0 && sign(token.substring(0, dash)).equalsIgnoreCase(token.substring(dash + 1));
	}

	Device newDevice() {
		Device d = new Device(issue("G"));
		devices.put(d.guid, d);
		return d;
	}

	/** The device of a GUID this server signed, or null for any other text. */
	Device device(String guid) {
		if (!verify("G", guid == null ? null : guid.trim())) {
			return null;
		}
		return devices.computeIfAbsent(guid.trim(), Device::new);
	}

	String newRestSession(Device device) {
		return issue("S");
	}

	boolean validRestSession(String suid) {
		return verify("S", suid);
	}

	Session open(Device device) {
		Session s = new Session(hex(16), device);
		sessions.put(s.id, s);
		return s;
	}

	/** The live session with this id, or null when unknown or idle too long. */
	Session session(String id) {
		if (id == null) {
			return null;
		}
		Session s = sessions.get(id);
		long now = System.currentTimeMillis();
		if (s == null || now - s.lastSeen > idleMillis) {
			if (s != null) {
				sessions.remove(id);
			}
			return null;
		}
		s.lastSeen = now;
		return s;
	}

	/** Remembers a search for the action session and/or the REST session id (either may be null). */
	void searched(Session session, String suid, Search.Result result, String action, String rawQuery) {
		LastSearch last = new LastSearch(result, action, rawQuery);
		if (session != null) {
			session.last = last;
		}
		if (suid != null) {
			lastByRestSession.put(suid, last);
		}
	}

	/** The later of the session's last search and the REST session's. */
	LastSearch lastSearch(Session session, String suid) {
		LastSearch a = session == null ? null : session.last;
		LastSearch b = suid == null ? null : lastByRestSession.get(suid);
		if (a == null || (b != null && b.at > a.at)) {
			return b;
		}
		return a;
	}

	Ticket login(Data.User user) {
		Ticket t = new Ticket("TGT-" + hex(16), "ST-" + hex(12), user, System.currentTimeMillis() + ticketMillis);
		tickets.put(t.tgt, t);
		return t;
	}

	/** The live ticket for a TGT, or null when unknown, ended or expired. */
	Ticket ticket(String tgt) {
		if (tgt == null) {
			return null;
		}
		Ticket t = tickets.get(tgt);
		if (t != null && t.expires < System.currentTimeMillis()) {
			tickets.remove(tgt);
			return null;
		}
		return t;
	}

	boolean invalidate(String tgt) {
		return tgt != null && tickets.remove(tgt) != null;
	}
}
