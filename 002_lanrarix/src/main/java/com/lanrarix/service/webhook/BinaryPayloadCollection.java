package com.lanrarix.service.webhook;

import com.lanrarix.web.service.common.util.NamedFile;

import java.util.HashMap;
import java.util.Map;

/**
 * A collection of binary payloads - each associated with a string key
 *
 * This data structure allows specific binary data to be associated with a particular parameter key.
 */
public class BinaryPayloadCollection {
	private final Map<String, BinaryPayload> payloadLookup = new HashMap<String, BinaryPayloadCollection.BinaryPayload>();

	public boolean hasBinaryPayload(String key) {
		return payloadLookup.containsKey(key);
	}

	public int size() {
		return payloadLookup.size();
	}

	public BinaryPayload get(String key) {
		return payloadLookup.get(key);
	}

	public void add(String key, BinaryPayload payload) {
		payloadLookup.put(key, payload);
	}

	/**
	 * Wrapper for binary payloads
	 *
	 */
	public static class BinaryPayload {
		public BinaryPayload(NamedFile file) {
			super();
			this.file = file;
		}

		public final NamedFile file;

		public NamedFile get() {
			return file;
		}
	}
}
