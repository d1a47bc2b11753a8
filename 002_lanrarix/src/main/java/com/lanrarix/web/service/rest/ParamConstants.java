package com.lanrarix.web.service.rest;

/**
 * Constants for inspection of String parameters for REST services - i.e. client supplied keys in forms and URLS
 *
 */
public class ParamConstants {

    /**
     * These are the parameter names clients send in forms and URLs. Changing a value changes what
     * clients must supply.
     */
    public static final String PARAM_IS_SYSTEM_TEMPLATE = "isSystemTemplate";
    public static final String PARAM_IS_SYSTEM_IMAGE = "isSystemImage";
    public static final String PARAM_ALLOW_DUPLICATE_TEMPLATES = "allowDuplicateTemplates";

    public static final String PARAM_DEV_MODE = "devMode";
    public static final String PARAM_KEEP_PREV_ON_FAIL = "keepPrevOnFail";

    public static final String PARAM_FIELD_DELIM_PREFIX = "fieldDelimPrefix";
    public static final String PARAM_FIELD_DELIM_SUFFIX = "fieldDelimSuffix";

    public static final String PARAM_STRICT_MODE = "isStrictMode";

}
