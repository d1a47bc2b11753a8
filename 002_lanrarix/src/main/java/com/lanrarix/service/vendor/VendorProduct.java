/*
 * Holds one vendor product's settings as immutable fields: names and contact text, an admin token,
 * email permissions and addresses, template and plain-text delimiter options, an image scaling
 * default and render pickup options. It is built either from explicit values or from the current
 * row of a JDBC ResultSet. The ResultSet constructor maps database columns to the main
 * constructor's arguments and turns integer flags into booleans. The image scaling value is the
 * only field converted rather than stored as given, and toString lists every field in declaration
 * order.
 */
package com.lanrarix.service.vendor;

import com.lanrarix.document.ImageScalingDefault;

import java.sql.ResultSet;
import java.sql.SQLException;

//to hold the vendor information
public class VendorProduct {

    /**
     * Read from the id column with getLong, which gives 0 for SQL NULL.
     */
    private final long                     id;

    private final String                   vendorName;

    private final String                   vendorContactDetails;

    private final String                   productName;

    private final String                   productDesc;

    private final String                   adminToken;

    private final boolean                  canAdministerUsers;

    private final boolean                  canSendEmail;

    private final boolean                  canEmailAnyone;

    private final String        emailFromAddress;

    private final boolean                  coreAdminAccount;

    private final boolean                  duplicateTemplatesAllowed;

    /**
     * The prefix and suffix strings are kept exactly as passed, with no check for null or empty
     * values.
     */
    private final String                   plainTextFieldDelimPrefix;

    private final String                   plainTextFieldDelimSuffix;

    /**
     * The only field not stored as received: the constructor converts its string argument once, so
     * readers get an ImageScalingDefault rather than text.
     */
    private final ImageScalingDefault      imageScalingDefault;

    /**
     * Read from the password_reset_email_bcc column, whose name differs from this field's name.
     */
    private final String        emailBccPasswordReset;

    private final boolean                  renderPickupSwitchToLinksWhenEmailTooLarge;

    private final String                   renderPickupUrlPrefix;

    /**
     * Kept as raw text read from render_pickup_default_expiry_override; nothing here parses it or
     * checks its format.
     */
    private final String                   renderPickupDefaultExpiryStr;

    private final boolean                  renderPickupSendLinksInEmailBody;

    private final boolean                  renderPickupTextOnlyBodyToHtml;

    
    /**
     * Takes image scaling as a string and converts it. Every other argument is copied straight
     * into its field, with emailFromAddr going to emailFromAddress.
     */
    public VendorProduct(long id, String vendorName, String vendorContactDetails,
                         String productName, String productDesc,
                         String adminToken, boolean canAdministerUsers,
                         boolean canSendEmail, boolean canEmailAnyone,
                         String emailFromAddr, boolean coreAdminAccount,
                         boolean duplicateTemplatesAllowed,
                         String plainTextFieldDelimPrefix,
                         String plainTextFieldDelimSuffix,
                         String imageScalingDefault,
                         String emailBccPasswordReset,
                         boolean renderPickupSwitchToLinksWhenEmailTooLarge,
                         String renderPickupUrlPrefix,
                         String renderPickupDefaultExpiryStr,
                         boolean renderPickupSendLinksInEmailBody,
                         boolean renderPickupTextOnlyBodyToHtml) {
        super();
        this.id = id;
        this.vendorName = vendorName;
        this.vendorContactDetails = vendorContactDetails;
        this.productName = productName;
        this.productDesc = productDesc;
        this.adminToken = adminToken;
        this.canAdministerUsers = canAdministerUsers;
        this.canSendEmail = canSendEmail;
        this.canEmailAnyone = canEmailAnyone;
        this.emailFromAddress = emailFromAddr;
        this.coreAdminAccount = coreAdminAccount;
        this.duplicateTemplatesAllowed = duplicateTemplatesAllowed;
        this.plainTextFieldDelimPrefix = plainTextFieldDelimPrefix;
        this.plainTextFieldDelimSuffix = plainTextFieldDelimSuffix;
        // The conversion happens here, once per object, so whatever valueOf does with an unknown
        // or null string happens during construction.
        this.imageScalingDefault = ImageScalingDefault
                        .valueOf(imageScalingDefault);
        this.emailBccPasswordReset = emailBccPasswordReset;
        this.renderPickupSwitchToLinksWhenEmailTooLarge = renderPickupSwitchToLinksWhenEmailTooLarge;
        this.renderPickupUrlPrefix = renderPickupUrlPrefix;
        this.renderPickupDefaultExpiryStr = renderPickupDefaultExpiryStr;
        this.renderPickupSendLinksInEmailBody = renderPickupSendLinksInEmailBody;
        this.renderPickupTextOnlyBodyToHtml = renderPickupTextOnlyBodyToHtml;
    }

    /**
     * Reads only the row the ResultSet is currently on and does not move the cursor, so the caller
     * must already have positioned it, for example with next. String columns holding SQL NULL come
     * through as null.
     */
    public VendorProduct(ResultSet rs) throws SQLException {
        // Each flag column is read with getInt and counts as true only when it equals 1. So 1
        // gives true, while 0, 2 or -1 give false, and SQL NULL, which getInt returns as 0, also
        // gives false.
        this(rs.getLong("id"), rs.getString("vendor_name"),
                rs.getString("vendor_contact_details"),
                rs.getString("product_name"), rs.getString("product_desc"),
                rs.getString("admin_token"),
                rs.getInt("can_administer_users") == 1,
                rs.getInt("can_send_email") == 1,
                rs.getInt("can_email_anyone") == 1,
                rs.getString("email_from_addr"),
                rs.getInt("core_admin_account") == 1, 
                rs.getInt("duplicate_templates_allowed") == 1,
                rs.getString("plain_text_field_delim_prefix"),
                rs.getString("plain_text_field_delim_suffix"),
                rs.getString("image_scaling_default"),
                rs.getString("password_reset_email_bcc"),
                rs.getInt("render_pickup_links_for_oversize_email") == 1,
                rs.getString("render_pickup_url_prefix"),
                rs.getString("render_pickup_default_expiry_override"),
                rs.getInt("render_pickup_send_links_in_email_body") == 1,
                rs.getInt("render_pickup_text_only_body_to_html") == 1);
    }

    public long getId() {
        return id;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getVendorContactDetails() {
        return vendorContactDetails;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public String getAdminToken() {
        return adminToken;
    }

    public boolean isCanAdministerUsers() {
        return canAdministerUsers;
    }

    public boolean isCanSendEmail() {
        return canSendEmail;
    }

    public boolean isCanEmailAnyone() {
        return canEmailAnyone;
    }

    public String getEmailFromAddress() {
        return emailFromAddress;
    }

    public boolean isCoreAdminAccount() {
        return coreAdminAccount;
    }

    public boolean isDuplicateTemplatesAllowed() {
        return duplicateTemplatesAllowed;
    }

    public String getPlainTextFieldDelimPrefix() {
        return plainTextFieldDelimPrefix;
    }

    public String getPlainTextFieldDelimSuffix() {
        return plainTextFieldDelimSuffix;
    }

    /**
     * Returns the converted value built in the constructor, not the original column string.
     */
    public ImageScalingDefault getImageScalingDefault() {
        return imageScalingDefault;
    }

    public String getEmailBccPasswordReset() {
        return emailBccPasswordReset;
    }

    /**
     * When built from a ResultSet, this flag comes from the render_pickup_links_for_oversize_email
     * column.
     */
    public boolean isRenderPickupSwitchToLinksWhenEmailTooLarge() {
        return renderPickupSwitchToLinksWhenEmailTooLarge;
    }

    public String getRenderPickupUrlPrefix() {
        return renderPickupUrlPrefix;
    }

    /**
     * Returns the raw expiry text exactly as stored, which is null when it was read from a NULL
     * column.
     */
    public String getRenderPickupDefaultExpiryStr() {
        return renderPickupDefaultExpiryStr;
    }

    public boolean isRenderPickupSendLinksInEmailBody() {
        return renderPickupSendLinksInEmailBody;
    }

    public boolean isRenderPickupTextOnlyBodyToHtml() {
        return renderPickupTextOnlyBodyToHtml;
    }

    @Override
    public String toString() {
        // Builds the text by plain concatenation, so null strings print as null and
        // imageScalingDefault prints through its own toString.
        return "VendorProduct [id=" + id + ", vendorName=" + vendorName
                + ", vendorContactDetails=" + vendorContactDetails
                + ", productName=" + productName + ", productDesc="
                + productDesc + ", adminToken=" + adminToken
                + ", canAdministerUsers=" + canAdministerUsers
                + ", canSendEmail=" + canSendEmail + ", canEmailAnyone="
                + canEmailAnyone + ", emailFromAddress=" + emailFromAddress
                + ", coreAdminAccount=" + coreAdminAccount
                + ", duplicateTemplatesAllowed=" + duplicateTemplatesAllowed
                + ", plainTextFieldDelimPrefix=" + plainTextFieldDelimPrefix
                + ", plainTextFieldDelimSuffix=" + plainTextFieldDelimSuffix
                + ", imageScalingDefault=" + imageScalingDefault
                + ", emailBccPasswordReset=" + emailBccPasswordReset
                + ", renderPickupSwitchToLinksWhenEmailTooLarge="
                + renderPickupSwitchToLinksWhenEmailTooLarge
                + ", renderPickupUrlPrefix=" + renderPickupUrlPrefix
                + ", renderPickupDefaultExpiryStr="
                + renderPickupDefaultExpiryStr
                + ", renderPickupSendLinksInEmailBody="
                + renderPickupSendLinksInEmailBody
                + ", renderPickupTextOnlyBodyToHtml="
                + renderPickupTextOnlyBodyToHtml + "]";
    }

}
