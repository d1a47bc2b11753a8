package com.lanrarix.web.service.common;

import com.lanrarix.aws.s3.S3MetaData;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.DMProperties;
import com.lanrarix.web.service.rest.template.WebServiceMetaDataKeys;

/**
 * The template store settings for one of an account environment's templates, from the template's
 * S3 metadata: a template in dev mode is stored even with errors; its plain text field prefix and
 * suffix, when set, replace the engine's. The environment's own padded-field setting comes in as
 * allowPaddedFields.
 */
public class AccountEnvironmentTemplateSettings
{
    private final boolean templateErrorsFatal;
    private final String plainTextFieldPrefix;
    private final String plainTextFieldSuffix;
    private final boolean allowPaddedFields;

    public AccountEnvironmentTemplateSettings(final AccountEnvironment accountEnv, final S3MetaData metaData,
            final boolean allowPaddedFields)
    {
        this.allowPaddedFields = allowPaddedFields;
        templateErrorsFatal = !Boolean.parseBoolean(metaData.get(WebServiceMetaDataKeys.META_DATA_KEY_DEV_MODE));
        plainTextFieldPrefix = valueOr(metaData.get(WebServiceMetaDataKeys.META_DATA_KEY_PLAIN_FIELD_PREFIX),
                TemplateStoreFactory.PROPERTY_PLAINTEXT_FIELD_PREFIX);
        plainTextFieldSuffix = valueOr(metaData.get(WebServiceMetaDataKeys.META_DATA_KEY_PLAIN_FIELD_SUFFIX),
                TemplateStoreFactory.PROPERTY_PLAINTEXT_FIELD_SUFFIX);
    }

    private static String valueOr(final String value, final String engineProperty)
    {
        return (value == null || value.isEmpty()) ? DMProperties.getString(engineProperty) : value;
    }

    public TemplateStore getStore()
    {
        return TemplateStoreFactory.getStore(templateErrorsFatal, plainTextFieldPrefix, plainTextFieldSuffix,
                allowPaddedFields);
    }
}
