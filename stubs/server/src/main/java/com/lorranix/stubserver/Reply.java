package com.lorranix.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** One answer: status, content type, body and any extra headers. */
final class Reply {
	final int status;
	final String contentType;
	final byte[] body;
	final Map<String, String> headers = new LinkedHashMap<>();

	Reply(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	static Reply xml(String text) {
		return new Reply(200, "text/xml;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static Reply json(int status, String text) {
		return new Reply(status, "application/json;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static Reply html(String text) {
		return new Reply(200, "text/html;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static Reply png(byte[] bytes) {
		return new Reply(200, "image/png", bytes);
	}

	static Reply text(int status, String text) {
		return new Reply(status, "text/plain;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	Reply header(String name, String value) {
		if (value != null) {
			headers.put(name, value);
		}
		return this;
	}
}
