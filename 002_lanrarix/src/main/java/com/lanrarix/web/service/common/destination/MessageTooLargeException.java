/*
 * A MessagingException subtype with no state of its own; its constructors only pass an optional
 * message to the superclass.
 */
package com.lanrarix.web.service.common.destination;

import javax.mail.MessagingException;

public class MessageTooLargeException extends MessagingException {

	public MessageTooLargeException() {
	}

	public MessageTooLargeException(String msg) {
		super(msg);
	}
}
