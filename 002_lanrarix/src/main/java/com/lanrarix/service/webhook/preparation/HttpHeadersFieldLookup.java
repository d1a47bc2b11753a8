package com.lanrarix.service.webhook.preparation;

/**
 * Tags field lookups which are to be used in the 'headers' part of a Webhook
 */
public abstract class HttpHeadersFieldLookup implements FieldLookup { }
