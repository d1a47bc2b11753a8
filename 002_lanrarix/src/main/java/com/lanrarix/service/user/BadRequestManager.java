/*
 * Keeps one static, synchronized map from template MD5 to the details of a reported bad render,
 * shared by every caller in the JVM. Callers record an MD5, test whether one is recorded, take a
 * snapshot list, or clear one or all entries.
 */
package com.lanrarix.service.user;

import com.lanrarix.service.account.environment.AccountEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manager for recording and inspecting bad template render requests.
 * <P>
 */
public class BadRequestManager {

	private static final Map<String, BadTemplateDetails> BAD_TEMPLATE_MD5s = Collections
			.synchronizedMap(new HashMap<String, BadTemplateDetails>());

	public static boolean isBadTemplate(String md5) {
		// A null MD5 is reported as not bad without touching the map.
		return md5 == null ? false : BAD_TEMPLATE_MD5s.keySet().contains(md5);
	}

	public static void recordBadTemplateRender(AccountEnvironment accountEnv,
			String templateName, String templateMd5, String serverName) {
		// Recording the same MD5 again replaces the earlier details, so the time and server become
		// those of the latest report.
		BAD_TEMPLATE_MD5s.put(templateMd5, new BadTemplateDetails(accountEnv,
				templateName, templateMd5, serverName));
	}

	public static boolean hasBadRequests() {
		return !BAD_TEMPLATE_MD5s.isEmpty();
	}

	public static void clearBadTemplate(String md5) {
		BAD_TEMPLATE_MD5s.remove(md5);
	}

	public static void clearBadTemplates() {
		BAD_TEMPLATE_MD5s.clear();
	}

	public static List<BadTemplateDetails> getBadTemplateList() {
		List<BadTemplateDetails> badTemplateMd5s = new ArrayList<BadRequestManager.BadTemplateDetails>();
		// Iterating a synchronizedMap view needs the map's own lock held by hand; the copy is a
		// snapshot in hash order, not recording order.
		synchronized (BAD_TEMPLATE_MD5s) {
			for (BadTemplateDetails badMd5 : BAD_TEMPLATE_MD5s.values()) {
				badTemplateMd5s.add(badMd5);
			}
		}
		return badTemplateMd5s;
	}

	public static class BadTemplateDetails {

		private final long accountEnv;

		private final String templateName;

		private final String templateMd5;

		private final long recordedTime;

		private final String serverName;

		public BadTemplateDetails(AccountEnvironment accountEnv,
				String templateName, String templateMd5, String serverName) {
			// Only the environment's ID is kept; a null environment throws NullPointerException
			// here.
			this.accountEnv = accountEnv.getId();
			this.templateName = templateName;
			this.templateMd5 = templateMd5;
			// Milliseconds since the epoch, taken when the details are built.
			this.recordedTime = (new Date()).getTime();
			this.serverName = serverName;
 		}

		public long geAccountEnvironmentId() {
			return this.accountEnv;
		}

		public String getTemplateName() {
			return this.templateName;
		}

		public String getTemplateMd5() {
			return this.templateMd5;
		}

		public long getRecordedTime() {
			return this.recordedTime;
		}

		public String getServerName() {
			return this.serverName;
		}
	}
}
