/*
 * Collects the parameters of one render request from a DataProvider and checks them before
 * rendering. The constructor reads everything at once, sanitizing most strings and turning flag
 * strings into booleans. validate(AccountEnvironment) then builds the derived state: the
 * ConversionInstruction, a template identifier (S3 in the cloud, local otherwise) and the list of
 * store destinations. The getters for that derived state throw IllegalStateException until
 * validate has set it. The descriptive list getters return "??" until then.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.aws.s3.InvalidParamException;
import com.lanrarix.aws.s3.S3FileId;
import com.lanrarix.aws.s3.S3FileIdFactory;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.service.account.Account;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.vendor.VendorProduct;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.destination.MailStoreDestination;
import com.lanrarix.web.service.common.destination.StoreDestination;
import com.lanrarix.web.service.common.destination.StoreDestinationFactory;
import com.lanrarix.web.service.rest.RestUtils;
import com.lanrarix.web.service.rest.render.MultiRenderValidator;
import com.lanrarix.web.service.rest.render.tags.RenderTagsConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Instructions for rendering a template.
 */
public class RenderInstruction {
    private static final Logger log = LogManager.getLogger(RenderInstruction.class);
    /**
     * validate rejects a sourceId longer than this many characters; a null sourceId is accepted.
     */
    private static final int MAX_SOURCE_ID_LEN = 150;
    /**
     * Limit on the length of the user tags string, taken from the shared render tags constants so
     * it matches the other tag handling.
     */
    private static final int USER_TAGS_MAX_LENGTH = RenderTagsConstants.TAGS_MAX_LENGTH;

    /**
     * Public and reused for splitting both the outputFormat list and the storeTo descriptor into
     * parts.
     */
    public static final Pattern REGEX_SEMI_COLON = Pattern.compile(";");
    public static final Pattern REGEX_COMMA = Pattern.compile(",");

    /**
     * Property keys handed to TemplateNameValidator: the first for a single name element, the
     * second for a name that includes a path.
     */
    private static final String PROP_VALID_NAME_ELEMENT_REGEX = "render.template.name.validation.regex";
    private static final String PROP_VALID_PATH_ELEMENT_REGEX = "render.template.nameAndPath.validation.regex";

    /**
     * One validator checks the full template name, each part of a multi-template name, and the
     * output name.
     */
    private final TemplateNameValidator templateNameValidator = TemplateNameValidator.getTemplateNameValidator(PROP_VALID_NAME_ELEMENT_REGEX, PROP_VALID_PATH_ELEMENT_REGEX);
    private final String templateName;
    private final boolean isSystemTemplate;
    private final String formatStr;
    private final String outputName;
    private final String compressSingleFormat;
    private final boolean devMode;

    private final String requestId;
    private final String storeToString;
    private final String mailSubject;
    private final String mailBodyHtml;
    private final String mailBodyText;
    private final boolean mailNoZipAttachments;
    private final String accessKey;
    private final String sourceId;
    /**
     * Three states: null when "stylesInText" was absent, otherwise the affirmative test of its
     * value.
     */
    private final Boolean processTextStyles; // null means no value supplied.

    /**
     * Read raw rather than sanitized, and applied unchanged to both PDF and Word password
     * protection.
     */
    private final String passwordProtectString;

    private final String pdfWatermark;
    private final boolean pdfArchiveMode;
    private final boolean pdfTagged;

    private final String tags;
    private final boolean streamResultInResponse;

    private final String pdfRestrictPassword;
    /**
     * Parsed with Integer.parseInt, so a non-numeric value throws NumberFormatException from the
     * constructor; an empty or missing value gives null.
     */
    private final Integer pdfRestrictPrinting;
    private final Integer pdfRestrictEditing;
    private final boolean pdfRestrictCopy;
    private final boolean pdfRestrictAllowAccessibilty;

    /**
     * Nested provider stored under the key "data", index 0, exposed unchanged through
     * getDataProvider.
     */
    private final DataProvider data;

    /**
     * This field and the two identifier fields below are filled only by validate; their getters
     * throw while they are null.
     */
    private ConversionInstruction conversionInstruction;
    private S3FileId s3TemplateIdentifier;
    private TemplateIdentifier localTemplateIdentifier;

    /**
     * Set from the account environment at the start of validate, before extractStoreToLocations
     * uses it to look up the vendor product.
     */
    private long productId;

    /**
     * Stays null until extractStoreToLocations succeeds, and also when the storeTo descriptor
     * splits into no parts.
     */
    private List<StoreDestination> storeTos;

    /**
     * validate always sets this to false; only the package-private
     * doForceDocxTemplatesViaInternalEngine reads it.
     */
    private boolean forceDocxTemplatesToBeProcessedWithInternalConverter;
    private boolean allowTemplatePaddedFields;

    /**
     * Template, output name and format come in as arguments, so a caller can take them from
     * somewhere other than dp; every other setting is read from dp by key.
     */
    public RenderInstruction(DataProvider dp, String templateName, String outputName, String formatStr) {
        this.templateName = RestUtils.sanitize(templateName);
        this.outputName = RestUtils.sanitize(outputName);
        this.formatStr = RestUtils.sanitize(formatStr);
        this.isSystemTemplate = RestUtils.isAffirmative(dp.getString("isSystemTemplate"));
        this.compressSingleFormat = RestUtils.sanitize(dp.getString("compressSingleFormat"));
        this.devMode = RestUtils.isAffirmative(dp.getString("devMode"));

        this.requestId = RestUtils.sanitize(dp.getString("requestId"));
        this.storeToString = RestUtils.sanitize(dp.getString("storeTo"));
        this.mailSubject = RestUtils.sanitize(dp.getString("mailSubject"));
        this.mailBodyHtml = RestUtils.sanitize(dp.getString("mailBodyHtml"));
        this.mailBodyText = RestUtils.sanitize(dp.getString("mailBodyText"));
        this.mailNoZipAttachments = RestUtils.isAffirmative(dp.getString("mailNoZipAttachments"));
        this.accessKey = RestUtils.sanitize(dp.getString("accessKey"));
        this.sourceId = RestUtils.sanitize(dp.getString("sourceId"));
        // Read before sanitizing so that a missing key can be told apart from a value that is
        // present but not affirmative.
        String processTextStyles = dp.getString("stylesInText");
        if (processTextStyles == null) {
            this.processTextStyles = null; // no value
        } else {
            this.processTextStyles = RestUtils.isAffirmative(processTextStyles);
        }

        this.passwordProtectString = dp.getString("passwordProtect");
        this.pdfRestrictPassword = dp.getString("pdfRestrictPassword");
        this.pdfWatermark = RestUtils.sanitize(dp.getString("pdfWatermark"));
        this.pdfArchiveMode = RestUtils.isAffirmative(dp.getString("pdfArchiveMode"));
        this.pdfTagged = RestUtils.isAffirmative(dp.getString("pdfTagged"));
        // getString is called twice for each restriction key: once for the emptiness test and once
        // for parsing.
        this.pdfRestrictPrinting = StringUtilities.isEmpty(dp.getString("pdfRestrictPrinting")) ? null : Integer.parseInt(dp.getString("pdfRestrictPrinting"));
        this.pdfRestrictEditing = StringUtilities.isEmpty(dp.getString("pdfRestrictEditing")) ? null : Integer.parseInt(dp.getString("pdfRestrictEditing"));
        this.pdfRestrictCopy = RestUtils.isAffirmative(dp.getString("pdfRestrictCopy"));
        this.pdfRestrictAllowAccessibilty = RestUtils.isAffirmative(dp.getString("pdfRestrictAllowAccessibilty"));

        this.tags = dp.getString("tags");
        this.streamResultInResponse = RestUtils.isAffirmative(dp.getString("streamResultInResponse"));

        this.data = dp.getDataProvider("data", 0);
    }

    public RenderInstruction(DataProvider dp) {
        // Shortcut that reads the template name, output name and format from the same provider
        // under "templateName", "outputName" and "outputFormat".
        this(dp, dp.getString("templateName"), dp.getString("outputName"), dp.getString("outputFormat"));
    }

    /**
     * @return null if everything is valid, otherwise Details of the errors.
     */
    public ServiceResultFailure validate(AccountEnvironment accountEnv) {
        // Cleared first so a second validate that fails early leaves getConversionInstruction
        // throwing instead of returning an instruction from the earlier call.
        this.conversionInstruction = null;
        this.productId = accountEnv.getVendorProductId();
        if (StringUtilities.isEmpty(templateName)) {
            return new ServiceResultFailure(null, "\"templateName\" must be specified", "1001", true, requestId);
        }
        // checking for 'valid template name'
        if (!templateNameValidator.isValid(templateName)) {
            // The whole name failed the validator, so it is treated as a possible list of
            // templates. A single part means the name itself is invalid. With several parts, every
            // part must pass on its own.
            String[] templateNames = MultiRenderValidator.splitName(templateName);
            if (templateNames.length <= 1) {
                return new ServiceResultFailure(null, "\"templateName\" has an invalid value [" + templateName + "].  Allowed format is alpha-numeric and simple symbols.", "1001", true, requestId);
            }

            // The loop variable hides the field, so the error message names the failing part, not
            // the whole string.
            for (String templateName : templateNames) {
                if (!templateNameValidator.isValid(templateName)) {
                    return new ServiceResultFailure(null, "\"templateName\" has an invalid value [" + templateName + "].  Allowed format is alpha-numeric and simple symbols.", "1001", true, requestId);
                }
            }
        }
        // checking for no slash at end of templateName
        if (templateName.endsWith("/")) {
            return new ServiceResultFailure(null, "\"templateName\" has an invalid value [" + templateName + "].  It can't end in a '/' character.", "1001", true, requestId);
        }

        // Only one identifier is set, depending on where the server runs. After validation,
        // getS3TemplateIdentifier still throws outside the cloud, and getTemplateIdentifier still
        // throws in the cloud.
        boolean isRunningInCloud = WebServerContext.isCloud();
        if (isRunningInCloud) {
            try {
                s3TemplateIdentifier = S3FileIdFactory.getS3TemplateFileId(accountEnv, templateName, isSystemTemplate);
            } catch (InvalidParamException e) {
                final String msg = "Unable to identify the template";
                log.error(msg, e);
                return new ServiceResultFailure(null, msg, "1001", true, requestId);
            }
        } else {
            localTemplateIdentifier = TemplateIdentifier.fromPath(templateName);
        }

        // Checked after the template identifier, so a template that cannot be identified is
        // reported before a missing output name.
        if (StringUtilities.isEmpty(outputName)) {
            return new ServiceResultFailure(null, "\"outputName\" must be specified", "1001", true, requestId);
        }
        if (!templateNameValidator.isValid(outputName)) {
            return new ServiceResultFailure(null, "\"outputName\" has an invalid value [" + outputName + "].  Allowed format is alpha-numeric and simple symbols.", "1001", true, requestId);
        }

        // Destinations are parsed before the formats. The first invalid destination, or a second
        // "stream", ends validation here.
        ServiceResultFailure storeLocationsExtractResult = extractStoreToLocations(accountEnv, isRunningInCloud);
        if (storeLocationsExtractResult != null) {
            return storeLocationsExtractResult;
        }

        // A set, so "pdf;pdf" yields one format. The later array follows HashSet iteration order,
        // not the order in the request.
        HashSet<ConversionFormat> validUniqueFormats = new HashSet<>();
        if (StringUtilities.isEmpty(formatStr)) {
            // derive the format from the filename
            ConversionFormat derivedFormat = ConversionFormat.getFormatForFileName(outputName);
            // The format is derived from the output name's extension only when no outputFormat was
            // given; a name with no recognized extension fails.
            if (derivedFormat == null) {
                return new ServiceResultFailure(null, "\"outputName\" must be specified with a known extension (eg .pdf) if \"outputFormat\" is not specified.", "1001", true, requestId);
            }
            validUniqueFormats.add(derivedFormat);
        } else {
            // Semicolons take priority. Commas are split only when there is exactly one semicolon
            // part. So "pdf,odt" yields two formats, but in "pdf;odt,doc" the part "odt,doc" goes
            // to getFormat whole.
            String[] formats = REGEX_SEMI_COLON.split(formatStr);
            if (formats.length == 1 && formats[0].indexOf(",") != -1) {
                formats = REGEX_COMMA.split(formats[0]);
            }

            // The first unknown format name fails the whole request, even if other formats are
            // valid.
            for (String format : formats) {
                ConversionFormat candidateFormat = ConversionFormat.getFormat(format);
                if (candidateFormat == null) {
                    return new ServiceResultFailure(null, "\"outputFormat\" has invalid format [" + format + "].  A list of formats can be specified like this: pdf;odt or pdf,odt", "1001", true,
                            requestId);
                } else {
                    validUniqueFormats.add(candidateFormat);
                }
            }

            // Reached when splitting yields no parts. For example, ";" splits to an empty array
            // because trailing empty strings are dropped, so the loop never runs and the set stays
            // empty.
            if (validUniqueFormats.size() == 0) {
                return new ServiceResultFailure(null, "\"outputFormat\" has invalid format [" + formatStr + "].  A list of formats can be specified like this: pdf;odt or pdf,odt", "1001", true,
                        requestId);
            }
        }

        ConversionFormat[] conversionFormats = new ConversionFormat[validUniqueFormats.size()];
        validUniqueFormats.toArray(conversionFormats);

        // Built in a local variable and published to the field only once it is complete, so no
        // half-configured instruction is ever visible.
        ConversionInstruction tmpInstruction = new ConversionInstruction();
        tmpInstruction.setConversionFormats(conversionFormats);
        tmpInstruction.setOutputFileName(outputName);
        // Unlike the other flags, this one is tested with StringUtilities.isAffirmative on the
        // sanitized string kept from the constructor.
        tmpInstruction.setCompressingSingleDocument(StringUtilities.isAffirmative(compressSingleFormat));

        // A null password leaves the instruction's default untouched; any non-null value, even an
        // empty one, is copied.
        if (passwordProtectString != null) {
            tmpInstruction.setPdfPasswordProtect(passwordProtectString);
            tmpInstruction.setWordPasswordProtect(passwordProtectString);
        }
        // Only true flags and non-null values are copied from here on, so an absent option keeps
        // whatever default ConversionInstruction has.
        if (pdfArchiveMode) {
            tmpInstruction.setPdfArchiveMode(pdfArchiveMode);
        }
        if (pdfWatermark != null) {
            tmpInstruction.setPdfWatermark(pdfWatermark);
        }
        if (pdfTagged) {
            tmpInstruction.setPdfTagged(pdfTagged);
        }
        if (pdfRestrictPassword != null) {
            tmpInstruction.setPdfRestrictPassword(pdfRestrictPassword);
        }
        if (pdfRestrictPrinting != null) {
            tmpInstruction.setPdfRestrictPrinting(pdfRestrictPrinting);
        }
        if (pdfRestrictEditing != null) {
            tmpInstruction.setPdfRestrictEditing(pdfRestrictEditing);
        }
        if (pdfRestrictCopy) {
            tmpInstruction.setPdfRestrictCopy(pdfRestrictCopy);
        }
        if (pdfRestrictAllowAccessibilty) {
            tmpInstruction.setPdfRestrictAllowAccessibilty(pdfRestrictAllowAccessibilty);
        }
        // Set before the sourceId and tags checks. If either of those fails, validate returns a
        // failure but getConversionInstruction no longer throws.
        this.conversionInstruction = tmpInstruction;

        this.forceDocxTemplatesToBeProcessedWithInternalConverter = false;

        // A setting in the request id can override the account's padded-fields setting; see
        // doAllowTemplatePaddedFields below.
        this.allowTemplatePaddedFields = doAllowTemplatePaddedFields(accountEnv, requestId);

        if (sourceId != null && sourceId.length() > MAX_SOURCE_ID_LEN) {
            return new ServiceResultFailure(null, "\"sourceId\" can only be " + MAX_SOURCE_ID_LEN + " characters long", "1001", true, requestId);
        }

        // Null or empty tags pass; otherwise the length is compared with the shared tags limit.
        if (!StringUtilities.isEmpty(tags) && tags.length() > USER_TAGS_MAX_LENGTH) {
            return new ServiceResultFailure(null, "\"tags\" can only be " + USER_TAGS_MAX_LENGTH + " characters long", "1001", true, requestId);
        }

        // Every check has passed and all derived fields for the current mode have been set.
        return null; // no errors!
    }

    public ConversionInstruction getConversionInstruction() {
        // Null both before any validate and after a validate that failed before the instruction
        // was built.
        if (conversionInstruction == null) {
            throw new IllegalStateException("Program error: instruction has not been validated");
        }
        return conversionInstruction;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getOutputName() {
        return outputName;
    }

    public S3FileId getS3TemplateIdentifier() {
        // Null outside the cloud, where validate sets only the local identifier.
        if (s3TemplateIdentifier == null) {
            throw new IllegalStateException("Program error: instruction has not been validated");
        }
        return s3TemplateIdentifier;
    }

    public TemplateIdentifier getTemplateIdentifier() {
        // Null in the cloud, where validate sets only the S3 identifier.
        if (localTemplateIdentifier == null) {
            throw new IllegalStateException("Program error: instruction has not been validated");
        }
        return localTemplateIdentifier;
    }

    public String getTemplateName() {
        return templateName;
    }

    /**
     * Joins each format's name with commas and no spaces, in array order. Returns "??" when there
     * is no instruction or it has no formats.
     */
    public String getListOfOutputFormats() {
        String result = "??";
        if (conversionInstruction != null && conversionInstruction.getConversionFormats() != null && conversionInstruction.getConversionFormats().length != 0) {
            StringBuilder sb = new StringBuilder();
            for (ConversionFormat format : conversionInstruction.getConversionFormats()) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(format.getFormatName());
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Joins each destination's short type description the same way, with "??" when no destinations
     * have been parsed.
     */
    public String getListOfDestinationTypes() {
        String result = "??";
        if (storeTos != null && !storeTos.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (StoreDestination dest : storeTos) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(dest.getShortTypeDesc());
            }
            result = sb.toString();
        }
        return result;
    }

    public boolean isSystemTemplate() {
        return isSystemTemplate;
    }

    public boolean isDevMode() {
        return devMode;
    }

    public String getTags() {
        return tags;
    }

    public boolean isStreamResultInResponse() {
        return streamResultInResponse;
    }

    public DataProvider getDataProvider() {
        return data;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSourceId() {
        return sourceId;
    }

    /**
     * A null list counts as streaming: that is the state before validation and when the descriptor
     * split into nothing. Otherwise the loop stops at the first stream destination and returns
     * true, or returns false once the iterator runs out.
     */
    public boolean storeToIncludesStream() {
        boolean includesStream = false;
        if (storeTos != null) {
            Iterator<StoreDestination> iterator = storeTos.iterator();
            StoreDestination storeTo;
            do {
                if (!iterator.hasNext()) {
                    return includesStream;
                }

                storeTo = iterator.next();
            } while (!storeTo.isStream());

            includesStream = true;
            return includesStream;
        } else {
            includesStream = true;
            return includesStream;
        }
    }

    /**
     * Same scan as storeToIncludesStream, but a null list gives false, because email is never
     * assumed by default.
     */
    public boolean storeToIncludesEmail() {
        boolean includesEmail = false;
        if (storeTos != null) {
            Iterator<StoreDestination> iterator = storeTos.iterator();
            StoreDestination storeTo;
            do {
                if (!iterator.hasNext()) {
                    return includesEmail;
                }

                storeTo = iterator.next();
            } while (!storeTo.isEmail());

            includesEmail = true;
        }
        return includesEmail;
    }

    public List<StoreDestination> getStoreDestinations() {
        return storeTos;
    }

    /**
     * @return null if there are no email address, or list of email addresses, otherwise.
     */
    public String[] getEmailAddresses() {
        // Returns null, not an empty array, when there are no destinations or none of them is a
        // MailStoreDestination. The addresses keep destination order.
        String[] addresses = null;
        if (storeTos != null) {
            List<String> addressList = null;
            for (StoreDestination storeTo : storeTos) {
                if (storeTo instanceof MailStoreDestination) {
                    if (addressList == null) {
                        addressList = new ArrayList<>();
                    }
                    addressList.add(((MailStoreDestination) storeTo).getEmailAddress());
                }
            }
            if (addressList != null) {
                addresses = new String[addressList.size()];
                addressList.toArray(addresses);
            }
        }
        return addresses;
    }

    boolean doForceDocxTemplatesViaInternalEngine() {
        return this.forceDocxTemplatesToBeProcessedWithInternalConverter;
    }

    /**
     * A request id starting with the padding prefix decides on its own, and the account setting is
     * ignored. For example, "dm_template-allow-padding=Yes" lowercases to "yes", which starts with
     * "y", so the result is true. "dm_template-allow-padding=no" gives false. Any other request
     * id, or null, falls back to the account environment.
     */
    private static boolean doAllowTemplatePaddedFields(AccountEnvironment accountEnv, String requestId) {
        boolean val = false;
        if (requestId != null && requestId.startsWith("dm_template-allow-padding=")) {
            final String remainder = requestId.substring("dm_template-allow-padding=".length()).toLowerCase();
            if (remainder.startsWith("y") || remainder.startsWith("t")) {
                val = true;
            }
        } else {
            val = accountEnv.isAllowTemplatePaddedFields();
        }
        return val;
    }

    boolean doAllowTemplatePaddedFields() {
        return this.allowTemplatePaddedFields;
    }

    public String getMailSubject() {
        return mailSubject;
    }

    public String getMailBodyHtml() {
        return mailBodyHtml;
    }

    public String getMailBodyText() {
        return mailBodyText;
    }

    /**
     * Parses the "storeTo" descriptor into store destinations.
     *
     * @return null if all destinations are valid, otherwise details of the error.
     */
    private ServiceResultFailure extractStoreToLocations(AccountEnvironment accountEnv, boolean isRunnningInCloud) {
        // The account is used only in the cloud, to supply an email from-address that overrides
        // the product's default.
        Account account = WebServerContext.getAccount(accountEnv.getAccountId());
        List<StoreDestination> tmpStoreList = new ArrayList<>();
        if (!StringUtilities.isEmpty(this.storeToString)) {
            int streamCount = 0;
            final String[] storeToLocations = REGEX_SEMI_COLON.split(storeToString);

            // Happens when the descriptor is made only of separators, such as ";". storeTos then
            // stays null, which storeToIncludesStream treats as a stream.
            if (storeToLocations.length <= 0) {
                // do nothing
            } else {
                String fromEmailAddr = null;
                // The vendor product's from-address is the base, and the account's own non-empty
                // address replaces it. Outside the cloud the address stays null.
                if (isRunnningInCloud) {
                    VendorProduct product = WebServerContext.getVendorProduct(productId);
                    if (product != null) {
                        fromEmailAddr = product.getEmailFromAddress();
                    }
                    if (!StringUtilities.isEmpty(account.getEmailFromAddress())) {
                        fromEmailAddr = account.getEmailFromAddress();
                    }
                }
                // Each semicolon-separated part becomes one destination through the factory, which
                // receives this instruction as well.
                for (String storeToString : storeToLocations) {
                    StoreDestination storeDest = StoreDestinationFactory.getStoreDest(this, storeToString, fromEmailAddr, accountEnv);
                    if (!storeDest.isValid()) {
                        return storeDest.getInvalidDetails();
                    }
                    // The count is checked after each addition. On input such as "stream;stream"
                    // the second part fails, and that part is never added to the list.
                    if (storeDest.isStream()) {
                        streamCount++;
                    }
                    if (streamCount > 1) {
                        return new ServiceResultFailure(null, "At most one \"stream\" can be specific in the \"storeTo\" descriptor", "1001", true, requestId);
                    }
                    tmpStoreList.add(storeDest);
                }
                // Assigned only after every part has passed. Any failure above leaves storeTos as
                // it was before this call.
                this.storeTos = tmpStoreList;
            }
        } else {
            // stream is the default
            StoreDestination storeDest = StoreDestinationFactory.getStoreDest(this, "stream", null, accountEnv);
            // With no storeTo given, a single "stream" destination is the default, created without
            // a from-address.
            if (!storeDest.isValid()) {
                return storeDest.getInvalidDetails();
            }
            tmpStoreList.add(storeDest);
            this.storeTos = tmpStoreList;
        }
        return null;
    }

    public boolean isMailNoZipAttachments() {
        return mailNoZipAttachments;
    }

    public Boolean getProcessTextStyles() {
        return processTextStyles;
    }

    /**
     * The access key shows only as "****" or empty. Password fields, watermark and PDF restriction
     * settings are left out of the string.
     */
    @Override
    public String toString() {
        return "RenderInstruction [accessKey=" + (StringUtilities.isEmpty(accessKey) ? "" : "****") + ", compressSingleFormat=" + compressSingleFormat + ", devMode=" + devMode + ", formatStr=" + formatStr + ", isSystemTemplate="
                + isSystemTemplate + ", mailBodyHtml=" + mailBodyHtml + ", mailBodyText=" + mailBodyText + ", mailNoZipAttachments=" + mailNoZipAttachments + ", mailSubject=" + mailSubject + ", outputName=" + outputName
                + ", requestId=" + requestId + ", storeToString=" + storeToString + ", templateName=" + templateName + ", processTextStyles=" + processTextStyles + "]";
    }

}
