/*
 * Holds one shared ServerContext in a volatile static field and exposes its operations as static
 * methods, so callers need no reference to the context itself. setContext must run first: it
 * stores the context and registers a PDF utilities provider that hands out one renderer. Nearly
 * every method then forwards its arguments unchanged to the context. Only isCloud, the two storage
 * checks built on it, getInstance and getAccountEnvironmentById cope with a null context; the rest
 * throw NullPointerException until a context is set.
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
import com.lanrarix.util.pdf.PDFUtilities;
import com.lanrarix.util.pdf.PDFUtilitiesFactory;
import com.lanrarix.util.pdf.PDFUtilitiesProvider;
import com.lanrarix.web.service.rest.render.RenderPdfUtilities;
import com.lanrarix.web.service.util.DataMasking;

import javax.ws.rs.core.HttpHeaders;

import java.util.List;

/**
 * Convenience end points for methods on ServerContext for integration service application layers
 */
public abstract class WebServerContext {

	/**
	 * Server context that these methods delegate to; may be null.
	 */
	private static volatile ServerContext context = null;

	/**
	 * Each call replaces the stored context and registers a fresh provider with
	 * PDFUtilitiesFactory. Passing null clears the context, after which isCloud reports true and
	 * most other methods fail.
	 */
	public static void setContext(final ServerContext context) {
		WebServerContext.context = context;
		PDFUtilitiesFactory.setPdfUtilitiesFactoryProvider(new PDFUtilitiesProvider() {
			// Created once per provider, so every get() on the same provider returns this one
			// renderer instance rather than a new one per call.
			private final RenderPdfUtilities renderer = new RenderPdfUtilities();

			@Override
			public PDFUtilities get() {
				return renderer;
			}
		});
	}

	/**
	 * Returns null until setContext has been called with a non-null context.
	 */
	public static ServerContext getInstance() {
		return context;
	}

	/**
	 * A missing context counts as cloud. For example, before setContext runs, context is null, so
	 * the short-circuit returns true without calling isCloud on the context.
	 */
	public static boolean isCloud() {
		return context == null || context.isCloud();
	}

	/**
	 * Follows isCloud exactly, so it is also true when no context is set.
	 */
	public static boolean isStoreToS3Enabled() {
		return isCloud();
	}

	/**
	 * Same rule as isStoreToS3Enabled: true whenever isCloud is true, including the no-context
	 * case.
	 */
	public static boolean isStoreToLanrarixCloudEnabled() {
		return isCloud();
	}

	/**
	 * Unlike isCloud, this has no null guard, so it throws NullPointerException if called before a
	 * context is set.
	 */
	public static boolean isEmailEnabled() {
		return context.isEmailEnabled();
	}

	public static TemplateStore getTemplateStore() {
		return context.getTemplateStore();
	}

	public static ImageSupplier getImageSupplier(final boolean userGroupEnabled,
			final AccountEnvironment environment) {
		return context.getImageSupplier(userGroupEnabled, environment);
	}

	public static AccessCheckedAccountEnvironment getAccountEnvironment(final String accessKey) {
		return context.getAccountEnvironment(accessKey);
	}

	/**
	 * Returns null instead of throwing when no context is set, so callers must handle a null
	 * result in that case as well as a missing id.
	 */
	public static AccountEnvironment getAccountEnvironmentById(final long accountEnvironmentId) {
		return context == null ? null : context.getAccountEnvironment(accountEnvironmentId);
	}

	public static List<AccountEnvironment> getAccountEnvironments(final long accountId) {
		return context.getAccountEnvironments(accountId);
	}

	/**
	 * Get the Account by its id
	 */
	public static Account getAccount(final long accountId) {
		return context.getAccount(accountId);
	}

	public static AuthenticatedUser getUserById(final long userId) {
		return context.getUserById(userId);
	}

	/**
	 * Get the access key by its id
	 */
	public static AccountEnvironmentAccessKey getAccountEnvironmentAccessKeyById(final long accountEnvironmentAccessKeyId) {
		return context.getAccountEnvironmentAccessKeyById(accountEnvironmentAccessKeyId);
	}

	public static String getHostnameFriendly() {
		return context.getHostnameFriendly();
	}

	public static boolean lanrarixInfrastructureStoragePermitted(final AccountEnvironment accountEnvironment) {
		return context.lanrarixInfrastructureStoragePermitted(accountEnvironment);
	}

	public static boolean isLanrarixAdmin(final User user) {
		return context.isLanrarixAdmin(user);
	}

	/**
	 * The id is forwarded as given to the context's getProductPlan.
	 */
	public static ProductPlan getProductPlan(final long useId) {
		return context.getProductPlan(useId);
	}

	/**
	 * Forwards to the context method with the longer name
	 * getAccountProductPlanByAccountEnvironmentId.
	 */
	public static AccountProductPlan getAccountProductPlanByAccountEnvId(
			final long accountEnvironmentId) {
		return context.getAccountProductPlanByAccountEnvironmentId(accountEnvironmentId);
	}

	public static boolean isAccountExpired(final long accountId) {
		return context.isAccountExpired(accountId);
	}

	/**
	 * Overload for callers that already hold the Account; the long overload passes only the id.
	 */
	public static boolean isAccountExpired(final Account account) {
		return context.isAccountExpired(account);
	}

	/// Vendor Product Related

	public static VendorProduct getVendorProduct(final Long vendorProductId) {
		return context.getVendorProduct(vendorProductId);
	}

	public static void publishImageChanged(final String imageSource) {
		context.publishImageChanged(imageSource);
	}

	public static void publishImagesChanged(final List<String> imageSources) {
		context.publishImagesChanged(imageSources);
	}

	/**
	 * Only the environment's id reaches the context, so accountEnvironment must not be null;
	 * getId() is called on it before delegating.
	 */
	public static void publishBadTemplateRender(final AccountEnvironment accountEnvironment,
			final String sourceTemplate, final String docName, final String errorMessage) {
		context.publishBadTemplateRender(accountEnvironment.getId(), sourceTemplate, docName,
				errorMessage);
	}

	public static void publishAWSEmailSent(final String emailId, final Long accountId){
		context.publishAWSEmailSent(emailId, accountId);
	}

	/**
	 * The environment and target string are forwarded as given; how the use is recorded is up to
	 * the context.
	 */
	public static void recordAccessKeyUse(final AccountEnvironment accEnv,
			final String requestTarget) {
		context.recordAccessKeyUse(accEnv, requestTarget);
	}

	public static PermissionCheckResult hasAccountPermission(
			final RequestSource requestSource,
			final RequestPermissionsRequired requestPermissionRequired,
			final RequestTarget requestTarget) {
		return context.hasAccountPermission(requestSource, requestPermissionRequired, requestTarget);
	}

	public static PermissionCheckResult hasEnvironmentPermission(
			final RequestSource requestSource,
			final RequestPermissionsRequired requestPermissionRequired,
			final RequestTarget requestTarget) {
		return context.hasEnvironmentPermission(requestSource, requestPermissionRequired,
				requestTarget);
	}

	public static boolean isUserConsoleAccessKey(final String accessKey){
		return context.isUserConsoleAccessKey(accessKey);
	}

	public static PermissionCheckResult checkUserConsoleCallToPublicEndpoint(
			final String accessKey,
			final RequestPermissionsRequired requestPermissionRequired,
			final String restEndPoint,
			final Logger logger){
		return context.checkUserConsoleCallToPublicEndpoint(accessKey,
				requestPermissionRequired, restEndPoint, logger);

	}

	public static PermissionCheckResult hasSelfPermission(
			final RequestSource requestSource,
			final RequestTarget requestTarget) {
		return context.hasSelfPermission(requestSource, requestTarget);
	}

	public static String maskData(final String clearText) {
		return context.maskData(clearText);
	}

	public static String maskData(final String clearText, final DataMasking.MaskType maskType) {
		return context.maskData(clearText, maskType);
	}

	/**
	 * InterruptedException from the context propagates to the caller, who must handle an
	 * interrupted acquisition and release the returned semaphore as the context requires.
	 */
	public static ConverterSemaphore acquireConverter(final AccountEnvironment accountEnvironment,
			final AccountEnvironmentError.ApplicationArea applicationArea) throws InterruptedException {
		return context.acquireConverter(accountEnvironment, applicationArea);
	}

	/**
	 * The JAX-RS HttpHeaders are passed straight through, so the context sees the request headers
	 * as given.
	 */
	public static void captureFirstAPIRender(final String apiName, final AccountEnvironment accountEnvironment, final HttpHeaders httpHeaders){
		context.captureFirstAPIRender(apiName, accountEnvironment, httpHeaders);
	}
}
