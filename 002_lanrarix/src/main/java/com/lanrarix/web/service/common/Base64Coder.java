package com.lanrarix.web.service.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Codes S3 object metadata values as Base64 of their UTF-8 bytes, since S3 carries metadata in
 * HTTP headers, which take ASCII only.
 */
public class Base64Coder
{
    private static final Base64Coder CODER = new Base64Coder();

    public static Base64Coder getCoder()
    {
        return CODER;
    }

    public String encode(final String value)
    {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    public String decode(final String value)
    {
        return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }
}
