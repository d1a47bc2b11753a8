/*
 * Holds one account's settings as a value object whose fields are all final. There are three ways
 * to build one: from a name and vendor product id alone, from every field, or from a JDBC row plus
 * a separately loaded BillingContact. equals and hashCode both use every field, so two accounts
 * match only when all values agree.
 */
package com.lanrarix.service.account;

import com.lanrarix.service.billing.BillingContact;
import com.lanrarix.service.user.User;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class Account
{
    /**
     * Shared by all accounts and also exposed through getLog.
     */
    private static final Logger log = LogManager.getLogger( Account.class );

    protected final long id;

    protected final String name;

    protected final long vendorProductId;

    protected final Date created;

    protected final boolean disabled;

    protected final String disabledReason;

    protected final String plainTextFieldDelimPrefix;

    protected final String plainTextFieldDelimSuffix;

    protected final String emailFromAddress;

    protected final String idPublic;

    protected final BillingContact billingContact;

    public Account( String name, long vendorProductId )
    {
        // This constructor takes no stored id, so the id is set to -1; created is set to the
        // current time and every optional field is null.
        this.id = -1;
        this.name = name;
        this.vendorProductId = vendorProductId;
        this.created = new Date();
        this.disabled = false;
        this.disabledReason = null;
        this.plainTextFieldDelimPrefix = null;
        this.plainTextFieldDelimSuffix = null;
        this.emailFromAddress = null;
        this.idPublic = null;
        this.billingContact = null;
    }

    public Account( long id, String name, long vendorProductId, Date created, boolean disabled, String disabledReason, String plainTextFieldDelimPrefix, String plainTextFieldDelimSuffix,
            String emailFromAddress, String idPublic, BillingContact billingContact )
    {
        this.id = id;
        this.name = name;
        this.vendorProductId = vendorProductId;
        this.created = created;
        this.disabled = disabled;
        this.disabledReason = disabledReason;
        this.plainTextFieldDelimPrefix = plainTextFieldDelimPrefix;
        this.plainTextFieldDelimSuffix = plainTextFieldDelimSuffix;
        this.emailFromAddress = emailFromAddress;
        this.idPublic = idPublic;
        // A new BillingContact built from the argument is stored, not the argument itself; a null
        // argument stays null.
        this.billingContact = (billingContact == null) ? null : new BillingContact( billingContact );
    }

    public Account( ResultSet rs, BillingContact billingContact ) throws SQLException
    {
        // The created column is read as a long of epoch milliseconds, and disabled is read as an
        // int where any non-zero value means disabled. Under JDBC an SQL NULL in a long or int
        // column reads as 0, which gives the epoch date or not disabled.
        this( rs.getLong( "id" ), //$NON-NLS-1$
                rs.getString( "name" ), //$NON-NLS-1$
                rs.getLong( "vendor_product_id" ), //$NON-NLS-1$
                new Date( rs.getLong( "created" ) ), //$NON-NLS-1$
                rs.getInt( "disabled" ) != 0, //$NON-NLS-1$
                rs.getString( "disabled_reason" ), //$NON-NLS-1$
                rs.getString( "plain_text_field_delim_prefix" ), //$NON-NLS-1$
                rs.getString( "plain_text_field_delim_suffix" ), //$NON-NLS-1$
                rs.getString( "email_from_addr" ), //$NON-NLS-1$
                rs.getString( "id_public" ), //$NON-NLS-1$
                billingContact );
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public long getVendorProductId()
    {
        return vendorProductId;
    }

    public Date getCreated()
    {
        return created;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public String getDisabledReason()
    {
        return disabledReason;
    }

    public String getPlainTextFieldDelimPrefix()
    {
        return plainTextFieldDelimPrefix;
    }

    public String getPlainTextFieldDelimSuffix()
    {
        return plainTextFieldDelimSuffix;
    }

    public String getEmailFromAddress()
    {
        return emailFromAddress;
    }

    public String getIdPublic()
    {
        return idPublic;
    }

    public BillingContact getBillingContact()
    {
        return billingContact;
    }

    public static Logger getLog()
    {
        return log;
    }

    /**
     * Null-safe: a null account counts as inactive, as does any account with disabled set.
     */
    public static boolean isActive( Account account )
    {
        return account != null && !account.disabled;
    }

    @Override
    public int hashCode()
    {
        // Each field in turn is folded in as result = 31 * result + fieldHash. Null fields count
        // as 0, booleans as 1231 or 1237, and longs as the xor of their two 32-bit halves, so id 5
        // contributes 5. The fields match those compared in equals, which keeps the two methods
        // consistent.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((idPublic == null) ? 0 : idPublic.hashCode());
        result = prime * result + ((billingContact == null) ? 0 : billingContact.hashCode());
        result = prime * result + ((created == null) ? 0 : created.hashCode());
        result = prime * result + (disabled ? 1231 : 1237);
        result = prime * result + ((disabledReason == null) ? 0 : disabledReason.hashCode());
        result = prime * result + ((emailFromAddress == null) ? 0 : emailFromAddress.hashCode());
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((plainTextFieldDelimPrefix == null) ? 0 : plainTextFieldDelimPrefix.hashCode());
        result = prime * result + ((plainTextFieldDelimSuffix == null) ? 0 : plainTextFieldDelimSuffix.hashCode());
        result = prime * result + (int) (vendorProductId ^ (vendorProductId >>> 32));
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        // Exact class match is required, so an instance of a subclass never equals a plain Account
        // even with identical values.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        Account other = (Account) obj;
        // Every field is compared null-safely: two nulls match, and a null never matches a value.
        if( idPublic == null )
        {
            if( other.idPublic != null )
            {
                return false;
            }
        }
        else if( !idPublic.equals( other.idPublic ) )
        {
            return false;
        }
        if( billingContact == null )
        {
            if( other.billingContact != null )
            {
                return false;
            }
        }
        else if( !billingContact.equals( other.billingContact ) )
        {
            return false;
        }
        if( created == null )
        {
            if( other.created != null )
            {
                return false;
            }
        }
        else if( !created.equals( other.created ) )
        {
            return false;
        }
        if( disabled != other.disabled )
        {
            return false;
        }
        if( disabledReason == null )
        {
            if( other.disabledReason != null )
            {
                return false;
            }
        }
        else if( !disabledReason.equals( other.disabledReason ) )
        {
            return false;
        }
        if( emailFromAddress == null )
        {
            if( other.emailFromAddress != null )
            {
                return false;
            }
        }
        else if( !emailFromAddress.equals( other.emailFromAddress ) )
        {
            return false;
        }
        // ids are compared too, so the same account data with a different id is not equal; two
        // accounts from the name-only constructor usually also differ in created.
        if( id != other.id )
        {
            return false;
        }
        if( name == null )
        {
            if( other.name != null )
            {
                return false;
            }
        }
        else if( !name.equals( other.name ) )
        {
            return false;
        }
        if( plainTextFieldDelimPrefix == null )
        {
            if( other.plainTextFieldDelimPrefix != null )
            {
                return false;
            }
        }
        else if( !plainTextFieldDelimPrefix.equals( other.plainTextFieldDelimPrefix ) )
        {
            return false;
        }
        if( plainTextFieldDelimSuffix == null )
        {
            if( other.plainTextFieldDelimSuffix != null )
            {
                return false;
            }
        }
        else if( !plainTextFieldDelimSuffix.equals( other.plainTextFieldDelimSuffix ) )
        {
            return false;
        }
        if( vendorProductId != other.vendorProductId )
        {
            return false;
        }
        return true;
    }

}
