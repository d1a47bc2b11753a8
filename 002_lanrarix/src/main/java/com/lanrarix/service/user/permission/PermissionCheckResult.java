/*
 * Carries the outcome of one permission check: whether access was granted, the product, account,
 * environment and user it concerned, a deny message meant for callers, and a private details
 * string. No getter returns the details string; it reaches output only through the two logging
 * methods, which append it to the caller's message.
 */
package com.lanrarix.service.user.permission;

import com.lanrarix.service.account.Account;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.user.AuthenticatedUser;
import com.lanrarix.service.vendor.VendorProduct;
import com.lanrarix.util.logging.Logger;

public class PermissionCheckResult     
{
    private final boolean                    accessGranted;
    private final VendorProduct              product;
    private final Account                    account;
    private final AccountEnvironment         accountEnv;
    private final AuthenticatedUser          requestedByUser;
    private final String                     denyMsgPublic;
    private final String                     privateRequestDetailsString;
    
    
    public PermissionCheckResult(boolean accessGranted, VendorProduct product, Account account, AccountEnvironment accountEnv,
        AuthenticatedUser requestedByUser, String denyMsgPublic, String privateRequestDetailsString)
    {
        this.accessGranted=accessGranted;
        this.product=product;
        this.account=account;
        this.accountEnv=accountEnv;
        this.requestedByUser=requestedByUser;
        this.denyMsgPublic=denyMsgPublic;
        this.privateRequestDetailsString=privateRequestDetailsString;
    }


    public Account getAccount()
    {
        return account;
    }

    public AccountEnvironment getAccountEnvironment()
    {
        return accountEnv;
    }

    public VendorProduct getProduct()
    {
        return product;
    }

    public AuthenticatedUser getRequestedByUser()
    {
        return requestedByUser;
    }

    public boolean accessPermitted()
    {
        return accessGranted;
    }
    
    public String getDenyMsgPublic()
    {
        return denyMsgPublic;
    }
    
    /**
     * Joins publicMsg and the private details with no separator, so "Denied: " with details
     * "user=5" logs as "Denied: user=5". A null details string is written as the text null.
     */
    public void logErrorAddPrivateDetails(Logger log, String publicMsg)
    {
        log.error(publicMsg + privateRequestDetailsString);
    }

    public void logInfoAddPrivateDetails(Logger log, String publicMsg)
    {
        log.info(publicMsg + privateRequestDetailsString);
    }
}
