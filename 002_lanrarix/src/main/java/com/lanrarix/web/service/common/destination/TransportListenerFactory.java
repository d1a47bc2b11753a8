/*
 * Chooses a JavaMail TransportListener from a transport name: names starting with "amazonses" get
 * one shared listener, and any other name gets null. On delivery, that listener reads an account
 * environment id from the "X-DWS-Tag-1" header through MailSystem.unwrapIDFromTag. It takes the
 * message id from the last SMTP server response and publishes the message id and account id
 * through WebServerContext.publishAWSEmailSent. The partial-delivery and non-delivery events are
 * ignored.
 */
package com.lanrarix.web.service.common.destination;

import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.WebServerContext;
import com.sun.mail.smtp.SMTPTransport;

import javax.mail.MessagingException;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

public class TransportListenerFactory {
    private static final Logger log= LogManager.getLogger(TransportListenerFactory.class);


    /**
     * The prefix match is case-sensitive, and a null name throws NullPointerException.
     */
    public static TransportListener get(String name) {

        if (name.startsWith("amazonses")) {
            return AWS_TRANSPORT_LISTENER;
        }
        return null;
    }



    // amazon send response
    //
    // 250 Ok 000065a1f7f9d87b-ff93a7bb-acb0-4762-a2df-fc0a8647cd65-000000
    //
    final static private TransportListener AWS_TRANSPORT_LISTENER=new TransportListener() {
        // Only successful delivery is acted on.
        @Override
        public void messagePartiallyDelivered(TransportEvent transportEvent) {
            // no-op
        }

        @Override
        public void messageNotDelivered(TransportEvent transportEvent) {
// no-op
        }

        @Override
        public void messageDelivered(TransportEvent te) {

        	// The id stays 1 when the unwrapped tag is 0 or when reading the header throws
        	// MessagingException. A missing header instead stops processing without publishing
        	// anything.
        	Long accountEnvId=1L;
        	try {
        		String[] accountEnvIdWrapped=te.getMessage().getHeader("X-DWS-Tag-1");
        		if (accountEnvIdWrapped==null) {
        			log.error("Unable to extract accountEnv id from TransportListener for AWS SES.  Ignoring.");
        			return;
        		}
        		// Only the first value of the header is used.
        		Long tmpId=MailSystem.unwrapIDFromTag(accountEnvIdWrapped[0]);
        		if (tmpId!=0){
        			accountEnvId=tmpId;
        		}
        		
        	} catch (MessagingException e) {
        		log.error("Unable to extract accountEnv id from TransportListener for AWS SES", e);
        	} 
            // The server response can only be read from an SMTPTransport, so any other event
            // source is logged and skipped.
            if (!(te.getSource() instanceof SMTPTransport)) {

                if (te.getSource()==null) {
                    log.error("Unexpected TransportEvent class: <null>");
                }
                else {
                    log.error("Unexpected TransportEvent class: "+te.getSource().getClass().getName());

                }

                return;
            }

            SMTPTransport transport=(SMTPTransport) te.getSource();
            String lastServerResponse=transport.getLastServerResponse();
            if (StringUtilities.isEmpty(lastServerResponse)) {
                log.error("Unexpected lastServerResponse <null> or \"\"");
                return;
            }

            lastServerResponse=lastServerResponse.trim();
            // The message id is the text after the last space of the trimmed response; for
            // example, "250 Ok abc-123" yields "abc-123".
            int lastSpaceIdx=lastServerResponse.lastIndexOf(' ');

            if (lastSpaceIdx==-1) {
                log.error("no space found in lastServerResponse");
                return;

            }
            String awsMessageId=lastServerResponse.substring(lastSpaceIdx+1);


            log.info("AWS message delivered:[" +awsMessageId+"]");

            WebServerContext.publishAWSEmailSent(awsMessageId, accountEnvId);
        }
    };
}
