package com.lanrarix.web.service.common.destination;

import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * Supplies the attachment parts of a mail sent by MailSystem.sendAttachments.
 */
public interface MailAttachmentProvider {

	List<MimeBodyPart> getAttachments() throws MessagingException;
}
