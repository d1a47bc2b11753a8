/*
 * Defines the back-end operations the web layer needs: account, environment, user and plan
 * lookups, permission checks, data masking, converter permits and notices published to the
 * cluster. The render path reaches these through static methods of WebServerContext.
 * ServiceRenderRequest uses isCloud to choose its template store, uses getVendorProduct to choose
 * image scaling, and holds a converter permit from acquireConverter around each engine render. It
 * uses publishBadTemplateRender to report a template that fails to process.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.service.account.Account;
import com.lanrarix.service.account.environment.AccessCheckedAccountEnvironment;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.environment.accesskey.AccountEnvironmentAccessKey;
import com.lanrarix.service.account.environment.concurrency.ConverterSemaphore;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.service.account.plan.AccountProductPlan;
import com.lanrarix.service.account.plan.ProductPlan;
import com.lanrarix.service.user.AuthenticatedUser;
import com.lanrarix.service.user.User;
import com.lanrarix.service.user.permission.PermissionCheckResult;
import com.lanrarix.service.user.permission.RequestPermissionsRequired;
import com.lanrarix.service.user.permission.RequestSource;
import com.lanrarix.service.user.permission.RequestTarget;
import com.lanrarix.service.vendor.VendorProduct;
import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.util.DataMasking;

import java.util.List;

import javax.ws.rs.core.HttpHeaders;

/**
 * The back end of the web service (accounts, access keys, stores, cluster notices), set once at
 * start-up through {@link WebServerContext#setContext(ServerContext)}.
 */
public interface ServerContext {

    /**
     * Decides how doRender builds its template store. In the cloud it downloads the template for
     * each environment, and otherwise it uses getTemplateStore.
     */
    boolean isCloud();

    boolean isEmailEnabled();

    /**
     * The shared template store that doRender uses when isCloud is false.
     */
    TemplateStore getTemplateStore();

    /**
     * doRender always passes true for userGroupEnabled.
     */
    ImageSupplier getImageSupplier(boolean userGroupEnabled, AccountEnvironment environment);

    /**
     * @return the environment of the key, or null when the key does not identify one
     */
    AccessCheckedAccountEnvironment getAccountEnvironment(String accessKey);

    AccountEnvironment getAccountEnvironment(long accountEnvironmentId);

    List<AccountEnvironment> getAccountEnvironments(long accountId);

    Account getAccount(long accountId);

    AuthenticatedUser getUserById(long userId);

    AccountEnvironmentAccessKey getAccountEnvironmentAccessKeyById(long accountEnvironmentAccessKeyId);

    String getHostnameFriendly();

    boolean lanrarixInfrastructureStoragePermitted(AccountEnvironment accountEnvironment);

    boolean isLanrarixAdmin(User user);

    ProductPlan getProductPlan(long productPlanId);

    AccountProductPlan getAccountProductPlanByAccountEnvironmentId(long accountEnvironmentId);

    /**
     * These overloads take either the account id or the Account itself.
     */
    boolean isAccountExpired(long accountId);

    boolean isAccountExpired(Account account);

    /**
     * The id is a Long, so a caller can pass an environment's vendor product id as it stands.
     * doRender treats a null result as "use the system image scaling settings".
     */
    VendorProduct getVendorProduct(Long vendorProductId);

    void publishImageChanged(String imageSource);

    void publishImagesChanged(List<String> imageSources);

    /**
     * The fields are the environment, the source template, the output document name and the error
     * message. doRender sends them when the engine throws a ProcessingException.
     */
    void publishBadTemplateRender(long accountEnvironmentId, String sourceTemplate, String docName, String errorMessage);

    void publishAWSEmailSent(String emailId, Long accountId);

    void recordAccessKeyUse(AccountEnvironment accEnv, String requestTarget);

    PermissionCheckResult hasAccountPermission(RequestSource requestSource,
            RequestPermissionsRequired requestPermissionRequired, RequestTarget requestTarget);

    PermissionCheckResult hasEnvironmentPermission(RequestSource requestSource,
            RequestPermissionsRequired requestPermissionRequired, RequestTarget requestTarget);

    boolean isUserConsoleAccessKey(String accessKey);

    PermissionCheckResult checkUserConsoleCallToPublicEndpoint(String accessKey,
            RequestPermissionsRequired requestPermissionRequired, String restEndPoint, Logger logger);

    PermissionCheckResult hasSelfPermission(RequestSource requestSource, RequestTarget requestTarget);

    /**
     * The second overload lets the caller choose the DataMasking mask type.
     */
    String maskData(String clearText);

    String maskData(String clearText, DataMasking.MaskType maskType);

    /**
     * Waits for a converter permit; release it when the conversion is done.
     */
    ConverterSemaphore acquireConverter(AccountEnvironment accountEnvironment,
            AccountEnvironmentError.ApplicationArea applicationArea) throws InterruptedException;

    /**
     * Takes the request's HttpHeaders along with the API name and the environment.
     */
    void captureFirstAPIRender(String apiName, AccountEnvironment accountEnvironment, HttpHeaders httpHeaders);
}
