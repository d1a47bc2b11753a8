package com.lanrarix.web.service.util;

/**
 * Kinds of masking for ServerContext.maskData. The code names the type only; it shows no kinds.
 */
public class DataMasking {

    public enum MaskType {
    }
}
