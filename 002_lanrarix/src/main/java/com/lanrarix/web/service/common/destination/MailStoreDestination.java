/*
 * Sends rendered files to one email address, either as attachments or as pickup links. The
 * constructor checks the address against a configurable regex, then the conversion formats, then
 * whether email is enabled, and keeps the first failure in epicFail, which isValid and
 * getInvalidDetails report. execute hands off to executeInternal, which builds the subject, sends
 * through MailSystem in one of three ways and turns each exception into a ServiceResultFailure. If
 * a message is too large, it may retry itself once in link mode. setEmailPickupLinks must be
 * called before execute to take effect, and getPickupArtifacts returns the pickup list only after
 * a successful send.
 */
package com.lanrarix.web.service.common.destination;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.service.account.error.AccountEnvironmentErrorManager;
import com.lanrarix.service.vendor.VendorProduct;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.PickupResult;
import com.lanrarix.web.service.common.RenderInstruction;
import com.lanrarix.web.service.common.ServiceResult;
import com.lanrarix.web.service.common.ServiceResultFailure;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.common.util.NamedFile;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.rest.render.webhook.RenderWebHookResult;
import com.sun.mail.smtp.SMTPAddressFailedException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.servlet.http.HttpServletRequest;

/**
 * Destination for an email message.
 */
public class MailStoreDestination implements StoreDestination {
	private static final Logger log = LogManager.getLogger( MailStoreDestination.class );

	/**
	 * The pattern comes from service properties, with a built-in default; it is used with find(),
	 * so it only needs to match somewhere in the address string.
	 */
	private final String validEmailPatternProp = ServiceProperties.getString(
		"mail.to.validation.regex",
		"\\b[A-z0-9._%-]+@[A-z0-9.-]+\\.[A-z]{2,30}\\b");
	private final Pattern validEmailPattern = Pattern.compile( validEmailPatternProp);

	/**
	 * Null means this destination is valid; the constructor sets it once and nothing else in this
	 * class changes it.
	 */
	private ServiceResultFailure epicFail;
	/**
	 * Holds the mailTo argument exactly as given, even when validation rejects it.
	 */
	private String validEmailAddr;
	private final String requestId;
	private final String overrideFromAddr;
	private final String originalStoreToString;
	private final ConversionFormat[] overridingFormats;
	private final RenderInstruction renderInstruction;
	/**
	 * False until setEmailPickupLinks is called, so files are sent as attachments by default.
	 */
	private boolean sendFilesAsPickupLinks;
	/**
	 * Stays null until a send succeeds.
	 */
	private List<PickupResult> pickupResults;

	public MailStoreDestination(ConversionFormat[] overridingFormats, String mailTo, String requestId,
			RenderInstruction renderInstruction, String overrideFromAddr, String originalStoreToString) {
		this.validEmailAddr = mailTo;
		this.requestId = requestId;
		this.overrideFromAddr = overrideFromAddr;
		this.originalStoreToString = originalStoreToString;
		this.overridingFormats = overridingFormats;
		this.renderInstruction = renderInstruction;

		// find() rather than matches() lets a string that merely contains an address-shaped
		// substring pass.
		if (!validEmailPattern.matcher( mailTo).find()) {
			log.error("Error mailing - bad email address");
			epicFail = new ServiceResultFailure( null, "Error mailing - bad email address \"" + mailTo + "\"",
				"1001", true, requestId);
		} else {
			// The helper returns -1 when every format is acceptable, otherwise the index of the
			// offending entry.
			int badIdx = StoreDestinationHelper.validateConversionFormats( overridingFormats);
			if (badIdx != -1) {
				String msg = "One of the formats (at idx:" + badIdx + ") specified is not valid in ["
						+ originalStoreToString + "]";
				log.error(msg);
				epicFail = new ServiceResultFailure(null, msg, "1001", true, requestId);
			} else {
				epicFail = null;
			}
		}

		// Checked only when the address and formats passed, so the reported failure is always the
		// first problem found.
		if (epicFail == null && !WebServerContext.isEmailEnabled()) {
			String msg = "Email is not enabled";
			log.error( "Email is not enabled");
			epicFail = new ServiceResultFailure( null, "Email is not enabled",
				"1001", true, requestId);
		}

	}

	public ServiceResultFailure getInvalidDetails() {
		return epicFail;
	}

	public boolean isValid() {
		return epicFail == null;
	}

	public boolean isStream() {
		return false;
	}

	public boolean isEmail() {
		return true;
	}

	public ServiceResultFailure execute(
			List<NamedFile> filesWithNames,
			RenderInstruction instruction,
			AccountEnvironment accountEnv, List<PickupResult> pickupFiles, HttpServletRequest request) {
		// The field is passed as an argument so that the too-large retry can force link mode
		// without changing this object's setting.
		return executeInternal( filesWithNames, instruction, accountEnv, pickupFiles, sendFilesAsPickupLinks, request);

	}

	private ServiceResultFailure executeInternal(
			List<NamedFile> filesWithNames, RenderInstruction instruction,
			AccountEnvironment accountEnv, List<PickupResult> pickupFiles, boolean sendFilesAsPickupLinks, HttpServletRequest request) {
		// The subject combines the mail subject and the request id. For example, subject "Report"
		// with requestId "42" gives "Report [42]"; with no subject it gives "[42]"; with an empty
		// requestId only the subject is used.
		StringBuilder subject = new StringBuilder();
		if (renderInstruction.getMailSubject() != null)
			subject.append( renderInstruction.getMailSubject());
		if (!StringUtilities.isEmpty( requestId)) {
			if (subject.length() > 0)
				subject.append(' ');
			subject.append('[').append( requestId).append(']');
		}

		ServiceResultFailure mailResult = null;
		try {
			NamedFile[] namedFiles=new NamedFile[ filesWithNames.size()];
			filesWithNames.toArray(namedFiles);

			if (sendFilesAsPickupLinks) {
				try {
					// Creates pickup files when the caller's list does not already cover them. Its
					// failure is returned as is, without the error recording done for oversized
					// mail.
					pickupFiles = StoreDestinationHelper.ensurePickupFilesGenerated( filesWithNames, pickupFiles,
						accountEnv, instruction, request);
				} catch (StoreDestinationHelper.PickupOnDemandException e) {
					log.error( "Unable to send email:", e);
					return e.causingFailure;
				}

				VendorProduct vp = WebServerContext.getVendorProduct( accountEnv.getVendorProductId());
				boolean sendLinksInBody = vp.isRenderPickupSendLinksInEmailBody();

				// The vendor product decides whether links go into the message body itself or into
				// a separate HTML part built by PickupFilesMimeAttachmentProvider.
				if (sendLinksInBody) {
					boolean sendTextOnlyBodyAsHtml = vp.isRenderPickupTextOnlyBodyToHtml();
					EmailBodies bodies = writeLinksIntoEmailBody( pickupFiles, sendTextOnlyBodyAsHtml,
						renderInstruction.getMailBodyText(), renderInstruction.getMailBodyHtml());
					MailSystem.sendMessage( new String[] { validEmailAddr }, subject.toString(),
						bodies.getTxtBody(), bodies.getHtmlBody(), overrideFromAddr, accountEnv);
				} else {
					MailSystem.sendAttachments( new PickupFilesMimeAttachmentProvider( pickupFiles),
						new String[] { validEmailAddr }, subject.toString(), renderInstruction.getMailBodyText(),
							renderInstruction.getMailBodyHtml(),
						overrideFromAddr, accountEnv, null, null);
				}
			} else {
				MailSystem.sendFiles( namedFiles, new String[] { validEmailAddr }, subject.toString(),
						renderInstruction.getMailBodyText(),
						renderInstruction.getMailBodyHtml(),
					overrideFromAddr, accountEnv);
			}
		} catch (MessageTooLargeException e) {
			String msg;
			if (sendFilesAsPickupLinks) {
				msg = "Email with pickup links:" + e.getMessage();
				log.error( msg, e);
				mailResult = new ServiceResultFailure( e, msg, "3000", false, requestId);
			} else {
				VendorProduct vp = WebServerContext.getVendorProduct(accountEnv.getVendorProductId());
				boolean switchToLinksWhenTooLarge = vp != null && vp.isRenderPickupSwitchToLinksWhenEmailTooLarge();
				if (switchToLinksWhenTooLarge) {
					log.info("Email message too large to send, sending pickup links instead");
					// The recursive call runs with link mode on, so a second too-large error takes
					// the first branch and fails; there is at most one retry. Its result is
					// returned directly, with no error recorded for the first attempt.
					return executeInternal( filesWithNames, instruction, accountEnv, pickupFiles, true, request);
				}
				msg =  e.getMessage();
			}

			// Records the oversized-mail problem against the account environment under the
			// email-system area before building the failure.
			AccountEnvironmentErrorManager.recordError(
				new AccountEnvironmentError(
					accountEnv, System.currentTimeMillis(),
						msg, null, false, null, null,
						AccountEnvironmentError.ApplicationArea.EMAIL_SYSTEM, null, null, null));
			log.error( msg, e);
			mailResult = new ServiceResultFailure( e, msg, "3000", false, requestId);
		} catch (MessagingException e) {
			// A rejected recipient is treated like a validation error, with code 1001 and flag
			// true. Other messaging errors get 3000 and false along with a retry hint.
			if (e.getCause() instanceof SMTPAddressFailedException) {
				String msg = "Bad email address [" + validEmailAddr + "]";
				log.error( msg, e);
				mailResult = new ServiceResultFailure( e, msg, "1001", true, requestId);
			} else {
				String msg = "Error emailing to [" + originalStoreToString + "].  Please try again in a few minutes.";
				log.error( msg, e);
				mailResult = new ServiceResultFailure( e, msg, "3000", false, requestId);
			}
		} catch (IOException e) {
			String msg = "Error emailing to [" + originalStoreToString + "].  Please try again in a few minutes.";
			log.error( msg, e);
			mailResult = new ServiceResultFailure( e, msg, "3000", false, requestId);
		}

		// Only a successful send publishes the pickup list. In attachment mode this is the
		// caller's list, unchanged.
		if (!ServiceResult.hasFailed( mailResult))
			this.pickupResults = pickupFiles;
		return mailResult;
	}

	public ConversionFormat[] getOverridingFormats() {
		return overridingFormats;
	}

	public String getEmailAddress() {
		return validEmailAddr;
	}

	public String getOverrideFileName() {
		return null;
	}

	public String getOriginalStoreToString() {
		return originalStoreToString;
	}

	public String getShortTypeDesc() {
		return "email";
	}

	/**
	 * Only affects execute calls made after it.
	 */
	public void setEmailPickupLinks( boolean emailPickupLinks) {
		this.sendFilesAsPickupLinks = emailPickupLinks;
	}

	/**
	 * Pairs the HTML and plain-text bodies, either of which may be null.
	 */
	public static class EmailBodies {
		private final String htmlBody;
		private final String txtBody;

		public EmailBodies( String htmlBody, String txtBody) {
			this.htmlBody = htmlBody;
			this.txtBody = txtBody;
		}

		public String getHtmlBody() {
			return htmlBody;
		}

		public String getTxtBody() {
			return txtBody;
		}
	}

	/**
	 * Supplies a single UTF-8 HTML part that lists one link per pickup file.
	 */
	public static class PickupFilesMimeAttachmentProvider implements MailAttachmentProvider {
		final List<PickupResult> pickupFiles;

		public PickupFilesMimeAttachmentProvider( List<PickupResult> pickupFiles) {
			this.pickupFiles = pickupFiles;
		}

		public List<MimeBodyPart> getAttachments() throws MessagingException {
			List<MimeBodyPart> parts = new ArrayList<MimeBodyPart>();

			StringBuilder sb = new StringBuilder();
			InternetHeaders headers = new InternetHeaders();
			headers.addHeader("Content-type", "text/html; charset=UTF-8");
			sb.append("<html><body><p/><table>");
			// Both the URL and the file name are escaped before they go into the markup.
			for (PickupResult p: pickupFiles) {
				sb.append("<tr><td><a href=\"").append( StringUtilities.escapeParsedXmlChars(p.getUrl()))
					.append("\">")
					.append( StringUtilities.escapeParsedXmlChars(p.getFileName()))
					.append("</a>")
					.append("</td></tr>");
			}
			sb.append("</table></body></html>");
			MimeBodyPart body;
			try {
				// An encoding failure is rethrown as MessagingException, which executeInternal
				// reports as a retryable 3000 failure.
				body = new MimeBodyPart(headers, sb.toString().getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				log.error( "Unable to create UTF-8 attachment", e);
				throw new MessagingException( "Unable to create UTF-8 message");
			}
			parts.add( body);

			return parts;

		}
	}

	/**
	 * Converts the text body to HTML only when there is no HTML body, the text body is non-empty
	 * and the flag is set; the text body is then dropped. Replacing CRLF before LF turns "a\r\nb"
	 * into "a<br/>b" instead of leaving a stray carriage return.
	 */
	private static EmailBodies preProcessHtmlAndTextBodies(String htmlBody, String textBody, boolean textOnlyBodyToHtml) {
		EmailBodies bodies;
		if (StringUtilities.isEmpty( htmlBody) && !StringUtilities.isEmpty( textBody) && textOnlyBodyToHtml) {
			String html = StringUtilities.escapeParsedXmlChars( textBody);
			html = html.replaceAll("\\r\\n", "<br/>");
			html = html.replaceAll("\\n", "<br/>");
			bodies = new EmailBodies( html, null);
		} else {
			bodies = new EmailBodies( htmlBody, textBody);
		}
		return bodies;
	}

	protected static EmailBodies writeLinksIntoEmailBody(List<PickupResult> attachments,
			boolean sendTextOnlyBodyAsHtml, String messageText, String messageHTML) {
		EmailBodies bodies = preProcessHtmlAndTextBodies( messageHTML, messageText, sendTextOnlyBodyAsHtml);
		messageHTML = bodies.getHtmlBody();
		messageText = bodies.getTxtBody();

		StringBuilder htmlLinks = null;
		// An HTML link table is built when an HTML body exists, or when both bodies are empty, so
		// the message still carries the links. With both empty the result is HTML made only of the
		// table and a null text body.
		if (!StringUtilities.isEmpty(messageHTML) || (StringUtilities.isEmpty(messageHTML) && StringUtilities.isEmpty(messageText))) {
			htmlLinks = new StringBuilder();
			htmlLinks.append("<br/><p/><table>");
			if (StringUtilities.isEmpty( messageHTML))
				messageHTML = "";
		}

		StringBuilder textLinks = null;
		// Text links are added only to an existing non-empty text body.
		if (!StringUtilities.isEmpty( messageText))
			textLinks = new StringBuilder();

		for (PickupResult attach: attachments) {
			if (textLinks != null) {
				textLinks.append(attach.getUrl()).append("\n");
			}
			if (htmlLinks != null) {
				htmlLinks.append("<tr><td><a href=\"").append(attach.getUrl()).append("\">")
					.append( StringUtilities.escapeParsedXmlChars(attach.getFileName())).append("</a></td></tr>");
			}
		}
		if (htmlLinks != null) {
			htmlLinks.append("</table>");
		}

		if (textLinks != null) {
			// Adds a blank line after the text, then one URL per line.
			messageText = messageText + "\n\n" + textLinks.toString();
		}
		if (htmlLinks != null) {
			messageHTML = injectLinksIntoHtml(messageHTML, htmlLinks.toString());
		}

		return new EmailBodies(messageHTML, messageText);
	}

	/**
	 * Puts the links just before the last closing body tag, matched case-insensitively, or else
	 * before the last closing html tag, or else appends them. For example,
	 * "<html><body>Hi</body></html>" becomes "<html><body>Hi" + links + "</body></html>".
	 */
	private static String injectLinksIntoHtml(String messageHTML, String htmlLinks) {
		StringBuilder newString = new StringBuilder();
		int injectIdx = messageHTML.toLowerCase().lastIndexOf("</body>");
		if (injectIdx == -1) {
			injectIdx = messageHTML.toLowerCase().lastIndexOf("</html>");
		}
		if (injectIdx == -1) {
			newString.append( messageHTML)
				.append(htmlLinks);
		} else {
			newString.append(messageHTML, 0, injectIdx)
				.append(htmlLinks)
				.append(messageHTML, injectIdx, messageHTML.length());
		}

		return newString.toString();
	}


	@Override
	public List<PickupResult> getPickupArtifacts() {
		// Null until a send succeeds; after that it is the list stored at the end of
		// executeInternal.
		return pickupResults;
	}

	@Override
	public boolean isPickup() {
		// Reports false even when the mail carries pickup links; those links are reached through
		// getPickupArtifacts instead.
		return false;
	}

    @Override
    public RenderWebHookResult getWebHookResult() {
        return null;
    }

}
