package com.lanrarix.service.webhook.preparation;

import com.lanrarix.service.webhook.WebHookParameterException;

/**
 * helper class used to identify any field name prefixes and to strip these off and return
 * the item with the prefix type in a more useful way
 */
public class FieldPrefixes {

	/**
	 * Prefixes are tried in declaration order and the first match wins.
	 */
	public static enum FieldPrefix {
		PREFIX_HEADER("h:"), PREFIX_PARAM("p:"), PREFIX_DATA("d:"), PREFIX_CONSTANT("c:");
		private final String prefix;
		private FieldPrefix(String prefix) { this.prefix = prefix; }
		
		public String getPrefix() { return this.prefix; }
		
		/**
		 * Returns null when the value lacks this prefix. Otherwise the prefix is stripped, so
		 * "h:Accept" gives PREFIX_HEADER with "Accept".
		 */
		public FieldWithPrefix apply(String value) {
			FieldWithPrefix result = null;
			if (value != null && value.startsWith(prefix)) {
				result = new FieldWithPrefix(this, value.substring(prefix.length()));
			}
			return result;
		}
	}

	public static class FieldWithPrefix {
	
		private final FieldPrefix prefix;
		private final String value;
		
		public FieldWithPrefix(FieldPrefix prefix, String value) {
			this.prefix = prefix;
			this.value = value;
		}
		
		public FieldPrefix getPrefix() {
			return this.prefix;
		}
		
		public String getValue() {
			return this.value;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((prefix == null) ? 0 : prefix.hashCode());
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			FieldWithPrefix other = (FieldWithPrefix) obj;
			if (prefix != other.prefix) {
				return false;
			}
			if (value == null) {
				if (other.value != null) {
					return false;
				}
			}
			else if (!value.equals(other.value)) {
				return false;
			}
			return true;
		}

	}
	
	/**
	 * process the given value returning an instance representing checking for the prefix and
	 * setting as required
	 * 
	 * @param value
	 * @return the value with its prefix, the prefix being null if none is present; never null
	 * @throws WebHookParameterException if an unknown prefix is present
	 */
	public static FieldWithPrefix process(String value) throws WebHookParameterException {
		FieldWithPrefix result = null;
		for (FieldPrefix fp : FieldPrefix.values()) {
			result = fp.apply(value);
			if (result != null) {
				break;
			}
		}
		if (result == null) {
			// A colon in second place marks an unknown prefix only when at least one character
			// follows it. "x:" alone passes through as an unprefixed name, while "x:y" is
			// rejected.
			if (value != null && value.length() > 2 && value.charAt(1) == ':') {
				throw new WebHookParameterException("An unknown prefix [" + value.charAt(0) + ":] is present");
			}
			// A null value passes through as a null value with no prefix.
			result = new FieldWithPrefix(null, value);
		}
		return result;
	}
}
