/*
 * Wraps the report server's template store so that a template is downloaded before it is read.
 * Each read takes a per-template read lock through TemplateLock, then fetches the current delegate
 * store from TemplateStoreFactory. It asks the shared downloader to make sure that store holds the
 * template, and then reads from the delegate. The lock is released in a finally block. The
 * downloader's account environment also supplies the S3 template root returned as the root
 * context. Lock failures are logged and rethrown as store or IO exceptions.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.aws.s3.InvalidParamException;
import com.lanrarix.aws.s3.S3FileIdFactory;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateRootContextSupplier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.properties.PropertiesProvider;
import com.lanrarix.web.service.rest.template.lock.TemplateLock;
import com.lanrarix.web.service.rest.template.lock.TemplateLockException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Given a TemplateIdentifier using S3 and/or Lanrarix Cloud, this is a delegate (or filter) for the
 * TemplateStore that the report server is using.
 *
 * This code ensures the template has been downloaded into the delegate store (under a read lock)
 * before reading it.
 */
public class WebServicesDownloadingTemplateStore implements TemplateStore, TemplateRootContextSupplier {

    private static final Logger         log = LogManager.getLogger(WebServicesDownloadingTemplateStore.class);

    /**
     * The downloader is used by both read paths to fill the delegate store, and by getRootContext
     * for the account environment.
     */
    private final WebServicesTemplateDownloader downloader;

    public WebServicesDownloadingTemplateStore(WebServicesTemplateDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public Template getTemplate(TemplateIdentifier templateIdentifier) throws IOException, TemplateNotFoundException, TemplateStoreException {
        try {
            // The lock is taken before the inner try. If readLock throws, readUnLock is never
            // called for a lock that was not acquired.
            TemplateLock.readLock(templateIdentifier);
            try {
                // The delegate is looked up on every call rather than cached, so it always follows
                // whatever store the factory currently returns.
                TemplateStore delegate = TemplateStoreFactory.getStore();

                downloader.ensureDownloaded(templateIdentifier, delegate);

                return delegate.getTemplate(templateIdentifier);

            } finally {
                TemplateLock.readUnLock(templateIdentifier);
            }

        } catch (TemplateLockException e) {

            // Only the message goes into the new exception. The lock exception itself appears only
            // in the log.
            String msg = "Unable to get lock on template [" + templateIdentifier + "]";
            log.error(msg,e);
            throw new TemplateStoreException(msg);
        }
    }

    @Override
    public InputStream getOriginalTemplate(TemplateIdentifier templateIdentifier) throws IOException, TemplateNotFoundException {
        try {
            TemplateLock.readLock(templateIdentifier);
            try {
                TemplateStore delegate = TemplateStoreFactory.getStore();

                downloader.ensureDownloaded(templateIdentifier, delegate);

                return delegate.getOriginalTemplate(templateIdentifier);

            } finally {
                TemplateLock.readUnLock(templateIdentifier);
            }

        } catch (TemplateLockException e) {

            String msg = "Unable to get lock on template [" + templateIdentifier + "]";
            log.error(msg,e);
            throw new IOException(msg);

        } catch (TemplateStoreException e) {

            // A TemplateStoreException here can come from ensureDownloaded or from the delegate.
            // It is logged with its cause, then reported as an IOException carrying only the
            // message.
            String msg = "Unable to get the original template [" + templateIdentifier + "]";
            log.error(msg,e);
            throw new IOException(msg);
        }
    }

    @Override
    public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier templateIdentifier) throws IOException, TemplateNotFoundException, TemplateStoreException {
        throw new IllegalStateException("Not Implmented");
    }

    @Override
    public long getTemplateStoredTime(TemplateIdentifier templateIdentifier) throws TemplateStoreException {
        throw new IllegalStateException("Not Implmented");
    }

    @Override
    public TemplateDetails storeTemplate(TemplateIdentifier templateIdentifier, InputStream origTemplateSource, Long origTemplateLastModified, InputStream workingTemplateSource, TemplateAnalysis analysis, InputStream thumbnail, boolean overwrite, boolean templateErrorsFatal, String plainTextFieldPrefix, String plainTextFieldSuffix, boolean allowPaddedFields, PropertiesProvider propertyOverrides) throws IOException, TemplateAlreadyExistsException, TemplateStoreException {
        throw new IllegalStateException("Not Implemented");
    }

    @Override
    public void deleteAll() throws TemplateStoreException {
        throw new IllegalStateException("Not Implemented");
    }

    @Override
    public void deleteTemplate(TemplateIdentifier templateIdentifier) throws TemplateStoreException {
        throw new IllegalStateException("Not Implemented");
    }

    @Override
    public void deleteTemplates(TemplateContext templateContext, boolean includeSubContexts) throws TemplateStoreException {
        throw new IllegalStateException("Not Implemented");
    }

    @Override
    public TemplateDetails[] findByContext(TemplateContext templateContext, boolean includeSubContexts) throws IOException, TemplateStoreException {
        throw new IllegalStateException("Not Implemented");
    }

    //  A template root supplier supplies the S3 (template) root
    @Override
    public String getRootContext() {
        try {
            // The S3 key of the account environment's template root is returned as the root
            // context.
            return S3FileIdFactory.getS3AccountEnvironmentTemplateRoot(downloader.getAccountEnvironment()).getKey();
        } catch (InvalidParamException e) {
            log.error("Unable to get root context", e);
            // An invalid environment parameter is logged and yields an empty root instead of an
            // exception.
            return "";
        }
    }
}
