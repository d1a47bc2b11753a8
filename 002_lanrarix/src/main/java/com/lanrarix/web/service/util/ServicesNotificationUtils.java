package com.lanrarix.web.service.util;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.destination.MailSystem;
import com.lanrarix.web.service.init.ServerProperties;
import com.lanrarix.web.service.init.ServiceProperties;

import javax.mail.MessagingException;

/**
 * providing support for sending notifications about some services events, initially
 * intended for internal use
 */
public class ServicesNotificationUtils {


    private static final Logger log = LogManager.getLogger(ServicesNotificationUtils.class);
    private static final String PROPERTY_NOTIFICATION_TECH_ADMIN = "notifications.internal.techadmin.list";
    private static final String PROPERTY_NOTIFICATION_NON_TECH_ADMIN = "notifications.internal.admin.list";
    /**
     * recipients for tech admin notification messages should this be required.
     */
    public static final String DEFAULT_TECHADMIN_RECIPIENTS = "techadmin@mail.example";
    /**
     * recipients for non tech admin notification messages should this be required.
     */
    public static final String DEFAULT_NON_TECH_ADMIN_RECIPIENTS = "admin@mail.example";
    /**
     * prebuilt for use if only sending for both admins.
     */
    public static final String DEFAULT_ALL_ADMIN_RECIPIENTS = DEFAULT_TECHADMIN_RECIPIENTS+","+DEFAULT_NON_TECH_ADMIN_RECIPIENTS;

    /**
     * Notifies internal tech admin users listed in properties as receiving
     * tech admin notifications.
     * If configured with an empty list, does not perform any operation.
     * Configured with null message titles or content, will simply send an empty email message
     * @param messageTitle
     * @param messageText
     * @param messageHtml
     */
    public static void sendTechAdminNotification(String messageTitle, String messageText, String messageHtml) {
        sendInternalNotification(PROPERTY_NOTIFICATION_TECH_ADMIN, DEFAULT_TECHADMIN_RECIPIENTS, messageTitle, messageText, messageHtml);
    }

    /**
     * Notifies internal nontech admin users listed in properties as receiving
     * non tech admin notifications.
     * If configured with an empty list, does not perform any operation.
     * Configured with null message titles or content, will simply send an empty email message
     * @param messageTitle
     * @param messageText
     * @param messageHtml
     */
    public static void sendNonTechAdminNotification(String messageTitle, String messageText, String messageHtml) {
        sendInternalNotification(PROPERTY_NOTIFICATION_NON_TECH_ADMIN, DEFAULT_NON_TECH_ADMIN_RECIPIENTS, messageTitle, messageText, messageHtml);
    }


    /**
     * @param recipientListProperty property key defining list of recipient emails to send
     *            comma separated. If not configured will use default, however COULD
     *            be configured with empty string so would not perform any operation.
     * @param defaultEmail default email recipients. Cannot be null !
     * @param subject subject of message. should allow for null but looks odd ...
     * @param messageText text of message
     * @param messageHtml html of message
     */
    public static void sendInternalNotification(String recipientListProperty, String defaultEmail, String subject, String messageText, String messageHtml) {
        // Checked before the property, because every fallback path splits this value.
        if (defaultEmail==null) {
            throw new IllegalArgumentException("Default email must be specified");
        }
        String[] emailTo;
        if (recipientListProperty==null) {
            // A null property key skips configuration and splits the defaults on commas.
            // DEFAULT_ALL_ADMIN_RECIPIENTS uses the same comma separator.
            emailTo = defaultEmail.split(",");
        } else {
            // ok property specified, but may not exist, or be empty, or a list of email addresses ...
            String propVal = ServiceProperties.getString(recipientListProperty);
            if (propVal==null) {
                // does not exist, so default
                emailTo = defaultEmail.split(",");
            } else {
                // An empty value turns these notifications off, while an unset property falls back
                // to the defaults.
                if (propVal.isEmpty()) {
                    // empty - no action
                    return;
                }
                // list of emails
                emailTo = ServiceProperties.getStringSplit(recipientListProperty, defaultEmail, ",");
            }
        }
        // getStringSplit is given the same default, so the recipients are the configured value
        // split on commas.
        sendInternalNotification(emailTo, subject, messageText, messageHtml);
    }

    /**
     * Sender - centralsied mail notification, assuming caller code has done all that
     * u9seful so far
     * @param emailTo - list of recipients. Cannot be null or empty !
     * @param subject
     * @param messageText
     * @param messageHtml
     */
    private static void sendInternalNotification(String[] emailTo, String subject, String messageText, String messageHtml) {
        try {
            // Every subject gets a prefix of the form "[region (env)] ". A null subject appears as
            // the text "null" through string concatenation.
            String region = "["+ServerProperties.getRegionDisplayShortNameLanrarix()+" ("+ServerProperties.getServicesEnvName()+")] ";
            // Mail failures are logged and not rethrown to the caller.
            MailSystem.sendMessage(emailTo, region+subject, messageText, messageHtml, AccountEnvironment.DUMMY_ACCOUNT_ENV);
        } catch (MessagingException e) {
            log.error("Unable to send internal notification email", e);
        }
    }



}
