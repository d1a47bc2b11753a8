/*
 * Builds MIME messages and hands them to SMTP gateway executors, moving on to another gateway when
 * one fails. The public send methods all lead into send, which picks an untried gateway from a
 * weighted set built on first use. For each gateway it rebuilds the message with that gateway's
 * session, default sender, header setting and size limit, then passes the message to the gateway's
 * executor. A size refusal or a rejected recipient address ends the attempt at once; other
 * failures are logged and the next untried gateway is picked. The gateway set is static state,
 * built once under a lock and shared by all callers.
 */
package com.lanrarix.web.service.common.destination;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.util.NamedFile;
import com.lanrarix.web.service.init.ServiceProperties;
import com.sun.mail.smtp.SMTPAddressFailedException;
import com.sun.mail.smtp.SMTPSendFailedException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends the service's mail through the configured SMTP gateways.
 * <p>
 * The gateways are listed in mail.gateways as "name=ratio;name=ratio" (default "smtp"; a missing
 * ratio counts as 1). Each gateway reads its settings through {@link MailSystemGatewayProperties}
 * ([name.]mail.*) and sends through its own {@link MailSystemTransportAwareExecutor}, whose pool
 * size is mail.transport.poolSize. A message goes to a gateway picked by ratio; when that gateway
 * fails, the remaining gateways are tried in turn. Each message carries the wrapped id of its
 * account environment in the custom header (X-DWS-Tag-1 by default).
 */
public class MailSystem {
	private static final Logger log = LogManager.getLogger(MailSystem.class);

	private static final String TAG_PREFIX = "E";
	/**
	 * The SMTP reply code a server gives when it refuses a message because of its size.
	 */
	private static final int SMTP_MESSAGE_SIZE_EXCEEDED = 552;
	private static final String UTF8 = "UTF-8";

	/**
	 * Built on first use by getGateways and then kept; always read through that synchronized
	 * method, so every thread sees the finished set.
	 */
	private static Probabilizer<Gateway> gateways;

	public static void sendMessage(String[] to, String subject, String text, String html,
			AccountEnvironment accountEnv) throws MessagingException {
		// A null from is treated like an empty one in buildMessage, so the gateway's default
		// sender is used.
		sendMessage(to, subject, text, html, null, accountEnv);
	}

	public static void sendMessage(String[] to, String subject, String text, String html, String from,
			AccountEnvironment accountEnv) throws MessagingException {
		// An empty attachment list makes buildMessage put the text and HTML directly in the
		// message, with no multipart/mixed wrapper; no cc or bcc is set.
		send(new ArrayList<MimeBodyPart>(), to, subject, text, html, from, accountEnv, null, null);
	}

	public static void sendAttachments(MailAttachmentProvider attachments, String[] to, String subject,
			String text, String html, String from, AccountEnvironment accountEnv, String[] cc, String[] bcc)
			throws MessagingException {
		// The provider is asked for its parts once, before any gateway is tried, and the same
		// parts go into the message built for each gateway attempt.
		send(attachments.getAttachments(), to, subject, text, html, from, accountEnv, cc, bcc);
	}

	/**
	 * Each file is attached under its given name.
	 */
	public static void sendFiles(NamedFile[] files, String[] to, String subject, String text, String html,
			String from, AccountEnvironment accountEnv) throws MessagingException, IOException {
		List<MimeBodyPart> parts = new ArrayList<MimeBodyPart>();
		for (NamedFile f : files) {
			MimeBodyPart part = new MimeBodyPart();
			// attachFile sets the part's file name from the file on disk, so setFileName must come
			// after it to replace that name with the delivery name.
			part.attachFile(f.getFile());
			part.setFileName(f.getFileName());
			parts.add(part);
		}
		send(parts, to, subject, text, html, from, accountEnv, null, null);
	}

	/**
	 * True for the service's own size refusal and for an SMTP server refusing the message size
	 * (reply 552).
	 */
	public static boolean isEmailMessageTooLargeException(MessagingException e) {
		return e instanceof MessageTooLargeException
				|| (e instanceof SMTPSendFailedException
						&& ((SMTPSendFailedException) e).getReturnCode() == SMTP_MESSAGE_SIZE_EXCEEDED);
	}

	/**
	 * For example 1234 gives "EYA".
	 */
	static String wrapIDInTag(long id) {
		return TAG_PREFIX + Long.toString(id, 36).toUpperCase();
	}

	/**
	 * Reverses wrapIDInTag; 0 when the tag is not one it made.
	 */
	public static long unwrapIDFromTag(String tag) {
		// A null tag, or one without the prefix, gives 0 rather than an exception; for example
		// "E1Z" decodes to 1*36+35 = 71, and a bare "E" fails to parse and also gives 0.
		if (tag == null || !tag.startsWith(TAG_PREFIX)) {
			return 0;
		}
		try {
			return Long.parseLong(tag.substring(TAG_PREFIX.length()), 36);
		} catch (NumberFormatException e) {
			log.warn("Unrecognised mail tag:" + tag);
			return 0;
		}
	}

	private static void send(List<MimeBodyPart> attachments, String[] to, String subject, String text,
			String html, String from, AccountEnvironment accountEnv, String[] cc, String[] bcc)
			throws MessagingException {
		// Gateway does not override equals, so the set and the filter compare by identity; this
		// works because getGateways creates each Gateway once and returns the same instances. Each
		// gateway is tried at most once per send.
		final Set<Gateway> tried = new HashSet<Gateway>();
		final ProbabilizerFilter<Gateway> untried = new ProbabilizerFilter<Gateway>() {
			@Override
			public boolean accept(Gateway g) {
				return !tried.contains(g);
			}
		};
		MessagingException failure = null;
		Gateway gateway;
		// The loop runs until get returns null for the untried filter.
		while ((gateway = getGateways().get(untried)) != null) {
			tried.add(gateway);
			// The message is rebuilt for each gateway because it is bound to that gateway's
			// session and uses that gateway's settings. buildMessage is outside the try, so its
			// own MessageTooLargeException leaves send at once without another gateway being
			// tried.
			MimeMessage msg = buildMessage(gateway, attachments, to, subject, text, html, from, accountEnv, cc, bcc);
			try {
				gateway.executor.doSend(msg);
				return;
			} catch (MessagingException e) {
				// A size refusal is not retried elsewhere. The service's own exception is rethrown
				// as it is; a 552 reply is wrapped in a MessageTooLargeException, with the SMTP
				// exception chained as the next exception, so callers need to test for only one
				// type.
				if (isEmailMessageTooLargeException(e)) {
					if (e instanceof MessageTooLargeException) {
						throw e;
					}
					MessageTooLargeException tooLarge = new MessageTooLargeException(
							"Email message too large for the mail server: " + e.getMessage());
					tooLarge.setNextException(e);
					throw tooLarge;
				}
				// A recipient address rejected by the server is rethrown without trying another
				// gateway.
				if (e.getCause() instanceof SMTPAddressFailedException) {
					throw e;
				}
				log.warn("[" + gateway.props.gatewayName + "] Email send failed", e);
				// Only the latest failure is kept, and it is thrown once no untried gateway
				// remains; earlier failures appear only in the log.
				failure = e;
			}
		}
		throw failure;
	}

	private static MimeMessage buildMessage(Gateway gateway, List<MimeBodyPart> attachments, String[] to,
			String subject, String text, String html, String from, AccountEnvironment accountEnv, String[] cc,
			String[] bcc) throws MessagingException {
		MimeMessage msg = new MimeMessage(gateway.session);
		// When both from and the gateway default are missing, setFrom() with no address takes the
		// sender from the session's mail.from property or from the local user and host.
		String fromAddr = StringUtilities.isEmpty(from) ? gateway.props.defaultFromAddr : from;
		if (fromAddr != null) {
			msg.setFrom(new InternetAddress(fromAddr));
		} else {
			msg.setFrom();
		}
		// cc and bcc are set only when they are not null.
		msg.setRecipients(Message.RecipientType.TO, parseAddresses(to));
		if (cc != null) {
			msg.setRecipients(Message.RecipientType.CC, parseAddresses(cc));
		}
		if (bcc != null) {
			msg.setRecipients(Message.RecipientType.BCC, parseAddresses(bcc));
		}
		msg.setSubject(subject, UTF8);
		msg.setSentDate(new Date());
		// The tag is added only when the gateway enables custom headers and an account environment
		// is given; environment id 71, for instance, gives "E1Z".
		if (gateway.props.propertyAddMailHeaders && accountEnv != null) {
			msg.setHeader(gateway.props.propertyCustomMailHeaderName, wrapIDInTag(accountEnv.getId()));
		}

		// Without attachments the body is the whole content. With attachments, a multipart/mixed
		// holds the body first and then the attachments in list order.
		if (attachments.isEmpty()) {
			setBody(msg, text, html);
		} else {
			MimeMultipart mixed = new MimeMultipart("mixed");
			MimeBodyPart body = new MimeBodyPart();
			setBody(body, text, html);
			mixed.addBodyPart(body);
			for (MimeBodyPart a : attachments) {
				mixed.addBodyPart(a);
			}
			msg.setContent(mixed);
		}
		// saveChanges fills in headers such as Content-Type and Message-ID, so the size measured
		// next matches what is written to the server.
		msg.saveChanges();

		long size = getSize(msg);
		// The L suffixes keep the product in long arithmetic. With a limit of 10, maxSize is 10 *
		// 1024 * 1024 = 10485760 bytes, and a message of 10485761 bytes is refused before any
		// send.
		long maxSize = gateway.props.maxMessageSizeMb * 1024L * 1024L;
		if (size > maxSize) {
			throw new MessageTooLargeException("Email message too large to send: " + size
					+ " bytes, the limit is " + gateway.props.maxMessageSizeMb + " Mb");
		}
		return msg;
	}

	/**
	 * Text and HTML together become a multipart/alternative; either alone is the whole body.
	 */
	private static void setBody(Part part, String text, String html) throws MessagingException {
		// The plain part is added before the HTML part because multipart/alternative lists its
		// parts from least to most preferred.
		if (!StringUtilities.isEmpty(text) && !StringUtilities.isEmpty(html)) {
			MimeMultipart alternative = new MimeMultipart("alternative");
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(text, UTF8);
			alternative.addBodyPart(textPart);
			MimeBodyPart htmlPart = new MimeBodyPart();
			htmlPart.setContent(html, "text/html; charset=" + UTF8);
			alternative.addBodyPart(htmlPart);
			part.setContent(alternative);
		} else if (!StringUtilities.isEmpty(html)) {
			part.setContent(html, "text/html; charset=" + UTF8);
		} else {
			// This branch covers text alone and also neither being given; a null text gives an
			// empty text/plain body.
			part.setContent(text == null ? "" : text, "text/plain; charset=" + UTF8);
		}
	}

	/**
	 * Each entry may itself be a comma separated list, as in "a@x,b@y".
	 */
	private static Address[] parseAddresses(String[] addresses) throws MessagingException {
		List<Address> result = new ArrayList<Address>();
		for (String a : addresses) {
			// InternetAddress.parse splits on commas, so one entry can add several addresses;
			// their order is kept.
			result.addAll(Arrays.asList(InternetAddress.parse(a)));
		}
		return result.toArray(new Address[result.size()]);
	}

	private static long getSize(MimeMessage msg) throws MessagingException {
		// A one-element array lets the anonymous stream update the count, because locals captured
		// by an inner class must be effectively final.
		final long[] count = new long[1];
		// The stream counts bytes without storing them, so even a large attachment is measured
		// without keeping the encoded message in memory.
		OutputStream counter = new OutputStream() {
			@Override
			public void write(int b) {
				count[0]++;
			}

			@Override
			public void write(byte[] b, int off, int len) {
				count[0] += len;
			}
		};
		try {
			// writeTo produces the full MIME-encoded message, attachments and transfer encoding
			// included, so the count reflects the encoded size rather than the raw file sizes.
			msg.writeTo(counter);
		} catch (IOException e) {
			throw new MessagingException("Unable to size email message", e);
		}
		return count[0];
	}

	/**
	 * Synchronized so that concurrent first sends build only one gateway set. gateways is assigned
	 * only at the end, so a failure while parsing leaves it null and the next call tries again.
	 */
	private static synchronized Probabilizer<Gateway> getGateways() {
		if (gateways == null) {
			String[] names = ServiceProperties.getStringSplit("mail.gateways", "smtp", ";");
			int poolSize = ServiceProperties.getInt("mail.transport.poolSize", 4);
			long waitWarningMillis = ServiceProperties.getLong("mail.transport.waitWarningMillis", 10000);
			List<MailSystemGatewaySpec> specs = new ArrayList<MailSystemGatewaySpec>();
			for (String name : names) {
				// For "smtp=3; backup" the two entries become smtp with ratio 3 and backup with
				// ratio 1. A ratio that is not a number throws NumberFormatException out of
				// getGateways.
				String[] nameRatio = name.trim().split("=");
				int ratio = nameRatio.length > 1 ? Integer.parseInt(nameRatio[1].trim()) : 1;
				specs.add(new MailSystemGatewaySpec(ratio, new MailSystemGatewayProperties(nameRatio[0].trim())));
			}
			int[] ratios = new int[specs.size()];
			Gateway[] items = new Gateway[specs.size()];
			for (int i = 0; i < specs.size(); i++) {
				ratios[i] = specs.get(i).getRatio();
				// Each Gateway builds its session and initializes its executor here, on the first
				// send rather than at startup.
				items[i] = new Gateway(specs.get(i).getProps(), poolSize, waitWarningMillis);
				log.info("Mail gateway ratio " + ratios[i] + ": " + specs.get(i).getProps());
			}
			gateways = new Probabilizer<Gateway>(ratios, items);
		}
		return gateways;
	}

	private static class Gateway {
		final MailSystemGatewayProperties props;
		final Session session;
		final MailSystemTransportAwareExecutor executor;

		Gateway(MailSystemGatewayProperties props, int poolSize, long waitWarningMillis) {
			this.props = props;
			Properties p = new Properties();
			p.put("mail.transport.protocol", "smtp");
			// A missing host or port leaves its key out, so the session's own default applies.
			if (props.host != null) {
				p.put("mail.smtp.host", props.host);
			}
			if (props.port != null) {
				p.put("mail.smtp.port", props.port);
			}
			// The flags are stored as strings because JavaMail reads its session properties as
			// strings; the single timeout value is used for connecting, reading and writing.
			p.put("mail.smtp.auth", String.valueOf(props.auth));
			p.put("mail.smtp.starttls.enable", String.valueOf(props.starttls));
			p.put("mail.smtp.ssl.enable", String.valueOf(props.ssl));
			p.put("mail.smtp.connectiontimeout", props.timeout);
			p.put("mail.smtp.timeout", props.timeout);
			p.put("mail.smtp.writetimeout", props.timeout);
			this.session = Session.getInstance(p);
			this.executor = new MailSystemTransportAwareExecutor(props, session, poolSize, waitWarningMillis);
			// initialize runs in the constructor, so the executor is ready before send first calls
			// doSend on it.
			this.executor.initialize();
		}
	}
}
