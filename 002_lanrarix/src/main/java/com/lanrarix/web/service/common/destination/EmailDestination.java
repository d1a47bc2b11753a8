/*
 * Wraps a MailGateway so that every send through it is measured. Each full-argument send first
 * records the estimated message size and counts. It then times the gateway call and records
 * success or failure under the gateway's configured name. The shorter overloads only fill the
 * omitted arguments with null (no reply-to, no cc or bcc) and pass on to the full sendAttachments
 * or sendMail variants, so metrics are recorded once per message. isAvailable and refresh pass
 * straight through to the gateway.
 */
package com.lanrarix.web.service.common.destination;

import static com.lanrarix.web.service.common.mail.MailStats.getAttachments;
import static com.lanrarix.web.service.common.mail.MailStats.getDataBytes;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.metrics.MetricKey;
import com.lanrarix.service.metrics.Metrics;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.mail.Attachment;
import com.lanrarix.web.service.common.mail.MailStats;

import jakarta.mail.MessagingException;

import java.io.File;
import java.io.IOException;

public class EmailDestination implements EmailSender {
  /**
   * The logger is keyed on the EmailSender interface, so its entries appear under that name rather
   * than this class.
   */
  private static final Logger LOG = LogManager.getLogger(EmailSender.class);

  private MailGateway sender;

  public EmailDestination(MailGateway mailGateway) {
    super();
    this.sender = mailGateway;
  }

  @Override
  public boolean isAvailable() {
    return sender.isAvailable();
  }

  @Override
  public void refresh() {
    sender.refresh();
  }

  @Override
  public void sendFile(File file, String name, String[] destination,
      String subject, String messageText, String from, AccountEnvironment environment)
    throws MessagingException, IOException, SendException {
    sendFile(file, name, destination, subject, messageText, from, null, environment);
  }

  @Override
  public void sendFile(File file, String name, String[] destination,
      String subject, String messageText, String from, String replyTo, AccountEnvironment environment)
    throws MessagingException, IOException, SendException {
    // A single file becomes a one-element attachment array, so file sends share the attachment
    // path's size metrics and timing.
    Attachment[] attachments = {
        new Attachment(file, name)
    };
    sendAttachments(attachments, destination, subject, messageText, from, replyTo, environment);
  }

  @Override
  public void sendAttachments(Attachment[] attachments, String[] destination,
      String subject, String messageText, String from, AccountEnvironment environment)
    throws MessagingException, IOException, SendException {
    sendAttachments(attachments, destination, subject, messageText, from, null,  environment);

  }

  @Override
  public void sendAttachments(Attachment[] attachments, String[] destination,
      String subject, String messageText, String from, String replyTo, AccountEnvironment environment)
    throws MessagingException, IOException, SendException {
    // Size metrics, including the sent count, are recorded before the gateway call, so they count
    // every attempt whether or not the send succeeds.
    recordSizeMetrics(attachments, destination, subject, messageText, from, replyTo, environment);

    long startTime = System.currentTimeMillis();
    // Only MessagingException is timed as a failure and rethrown unchanged; an IOException or
    // SendException from the gateway propagates with neither a success nor a failure record.
    try {
      sender.sendAttachments(attachments, destination, subject, messageText, from, replyTo, environment);
      MailStats.recordSuccess(environment,
        (System.currentTimeMillis() - startTime), sender.getConfig().gatewayName);
    } catch (MessagingException e) {
      MailStats.recordFailure(environment,
        (System.currentTimeMillis() - startTime), sender.getConfig().gatewayName);
      throw e;
    }
  }

  @Override
  public void sendPrepared(PreparedMail preparedMail, String[] destinations, String subject,
                           String messageText, String from, String replyTo, AccountEnvironment environment,
                           String[] ccRecipients, String[] bccRecipients) throws MessagingException, IOException, SendException {
    // No attachment array is passed, so the prepared mail's content adds nothing to the attachment
    // size; only the recipient list and text fields are measured.
    recordSizeMetrics(null, destinations, subject, messageText, from, replyTo, environment);

    long startTime = System.currentTimeMillis();
    try {
      sender.sendPrepared(preparedMail, destinations, subject, messageText, from, replyTo, environment, ccRecipients, bccRecipients);
      MailStats.recordSuccess(environment,
              (System.currentTimeMillis() - startTime), sender.getConfig().gatewayName);
    } catch (MessagingException e) {
      MailStats.recordFailure(environment,
              (System.currentTimeMillis() - startTime), sender.getConfig().gatewayName);
      throw e;
    }
  }

  @Override
  public void sendMail(String[] destination, String subject,
      String messageText, String from, AccountEnvironment environment)
    throws MessagingException, SendException {
    sendMail(destination, subject, messageText, from, null, environment);
  }

  @Override
  public void sendMail(String[] destination, String subject, String messageText, String from,
                       String replyTo, AccountEnvironment environment)
    throws MessagingException, SendException {
    sendMail(destination, subject, messageText, from, replyTo, environment, null, null);
  }

  @Override
  public void sendMail(String[] toRecipients, String subject, String messageText, String from,
                       String replyTo, AccountEnvironment environment, String[] ccRecipients, String[] bccRecipients)
          throws MessagingException, SendException {
    // Cc and bcc recipients are not passed to the size estimate; only the to-recipients count
    // toward the text size.
    recordSizeMetrics(null, toRecipients, subject, messageText, from, replyTo, environment);

    long startTime = System.currentTimeMillis();
    try {
      sender.sendMail(toRecipients, subject, messageText, from, replyTo, environment, ccRecipients, bccRecipients);
      MailStats.recordSuccess(environment,
        (System.currentTimeMillis() - startTime), sender.getConfig().gatewayName);
    } catch (MessagingException e) {
      MailStats.recordFailure(environment,
        (System.currentTimeMillis() - startTime), sender.getConfig().gatewayName);
      throw e;
    }
  }

  /**
   * Estimates message size in KB from the attachment data plus the bytes of recipients, subject,
   * body and sender (reply-to is not counted) and logs it in MB. It then feeds per-message values
   * and running totals into Metrics. The parameter named cc receives whichever recipient list the
   * caller passes.
   */
  private void recordSizeMetrics(Attachment[] attachments, String[] cc, String subject,
      String messageText, String from, String replyTo, AccountEnvironment environment) {
    // Two attachment sizes come from the two getAttachments overloads; only the one built with LOG
    // feeds the total, while the other is recorded separately as the plain figure.
    float attachmentKb = getDataBytes(getAttachments(attachments, LOG)) / 1024f;
    float plainAttachmentKb = getDataBytes(getAttachments(attachments)) / 1024f;
    float tmp = getDataBytes(cc) + getDataBytes(subject) + getDataBytes(messageText) + getDataBytes(from);
    float textKb = tmp / 1024f;
    // Example: 2048 attachment bytes and 1024 text bytes give 2.0 + 1.0 = 3.0 KB, and mb = 3.0 /
    // 1024, about 0.0029.
    float total = attachmentKb + textKb;
    float mb = total / 1024f;
    if (LOG.isInfoEnabled()) {
      StringBuilder sb = new StringBuilder();
      sb.append("Email message size estimated as " + mb + " Mb.  Using Custom Gateway = " + sender.getConfig().gatewayName);
      LOG.info(sb.toString());
    }
    // The long casts truncate toward zero, so a 0.9 KB message records 0 KB.
    Metrics.record(environment, MetricKey.EMAIL_SIZE_KB, (long) total);
    Metrics.update(environment, MetricKey.EMAIL_MESSAGE_KB, (long) total);
    Metrics.record(environment, MetricKey.EMAIL_ATTACHMENT_PLAIN_KB, (long) plainAttachmentKb);
    Metrics.record(environment, MetricKey.EMAIL_ATTACHMENT_KB, (long) attachmentKb);
    Metrics.add(environment, MetricKey.EMAIL_TOTAL_KB, (long) total);
    Metrics.add(environment, MetricKey.EMAIL_ATTACHMENT_TOTAL_KB, (long) attachmentKb);
    // A null attachment array counts as zero attachments.
    Metrics.add(environment, MetricKey.EMAIL_ATTACHMENT_COUNT, attachments == null ? 0 : attachments.length);
    Metrics.add(environment, MetricKey.EMAIL_SENT_COUNT, 1);
    // The sent count is kept both overall and per gateway name.
    Metrics.add(environment, MetricKey.forGateway(MetricKey.EMAIL_SENT_COUNT, sender.getConfig().gatewayName), 1);

  }

}
