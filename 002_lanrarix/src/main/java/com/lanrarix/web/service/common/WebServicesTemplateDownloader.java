package com.lanrarix.web.service.common;

import com.lanrarix.aws.s3.InvalidParamException;
import com.lanrarix.aws.s3.S3FileId;
import com.lanrarix.aws.s3.S3FileIdFactory;
import com.lanrarix.aws.s3.S3Helper;
import com.lanrarix.aws.s3.S3MetaData;
import com.lanrarix.aws.s3.S3ReliabilityLayer;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.ExtendedConversionInstruction;
import com.lanrarix.document.converter.ExtendedConversionInstructionProvider;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.StoreHelper;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.properties.PropertiesProvider;
import com.lanrarix.web.service.rest.template.lock.TemplateLock;
import com.lanrarix.web.service.rest.template.lock.TemplateLockException;
import com.lanrarix.web.service.rest.template.lock.TemplateWriteLockEscalationHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Responsible for downloading a template from S3 if required.
 * <p>
 */
public class WebServicesTemplateDownloader
{
   private static final Logger log = LogManager
       .getLogger(WebServicesTemplateDownloader.class);

   private final AccountEnvironment accountEnv;
   private final boolean doForceDocxTemplatesViaInternalEngine;
   private final boolean doAllowTemplatePaddedFields;

   public WebServicesTemplateDownloader(AccountEnvironment accountEnv,
                                        boolean doAllowTemplatePaddedFields,
                                        boolean doForceDocxTemplatesViaInternalEngine
   )
   {
      super();
      this.accountEnv = accountEnv;
      this.doAllowTemplatePaddedFields = doAllowTemplatePaddedFields;
      this.doForceDocxTemplatesViaInternalEngine =
          doForceDocxTemplatesViaInternalEngine;
   }

   public AccountEnvironment getAccountEnvironment()
   {
      return accountEnv;
   }

   /**
    * By default if the template is not local it is downloaded. However if it
    * is a DOCX file the template is downloaded again and reprocessed if the
    * request wants to reprocess the DOCX w/ internal engine, when it
    * previously had used the external DOCX engine.
    *
    * @param templateId The local template Id
    * @param store      The local store the template will downloaded to
    */
   public void ensureDownloaded(final TemplateIdentifier templateId,
                                final TemplateStore store)
       throws IOException, TemplateNotFoundException,
              TemplateStoreException, TemplateLockException
   {
      // The read lock is held for the whole check and download, so the write lock taken below is
      // an escalation of it. The outer finally releases the read lock only after that escalation
      // has been reverted.
      TemplateLock.readLock(templateId);

      // Determine if the internal or external processor is used
      try
      {
         // Loading the template is the presence test. Any failure other than not-found propagates
         // out, and the read lock is still released.
         boolean isTemplateLocal = isTemplateLocal(templateId, store);

         log.info(
             "request forces docx internal:" +
             doForceDocxTemplatesViaInternalEngine);

         boolean forceReprocesForDocXTemplate = false;
         if (isTemplateLocal &&
             isLocalTemplateDocxFormat(templateId, store))
         {
            // External is the default only when the external DOCX property is on (default false)
            // and the internal one is off (default true). With neither property set, this is
            // false.
            boolean defaultDocXProcessingIsExternal =
                DMProperties.getBoolean(
                    "lanrarix.converter.format.docx.external.enabled",
                    false) &&
                !DMProperties.getBoolean(
                    "lanrarix.converter.format.docx.internal.enabled",
                    true);

            // Reprocess in two cases: the request forces internal but the stored copy went through
            // the external converter; or the request does not force it, the stored copy is
            // internal, and external is the default. A stored external copy with no force is kept
            // as it is.
            boolean localDocxTemplateProcessedInternally =
                localDocxTemplateProcessedInternally(templateId, store);

            // FORCE:     Currently have:INTERNAL   and want:INTERNAL=>nothing
            // FORCE:     Currently have:EXTERNAL   and want:EXTERNAL=>nothing
            // REPROCESS: Currently have:INTERNAL   and want:EXTERNAL=>Reprocess
            // REPROCESS: Currently have:EXTERNAL   and want:INTERNAL=>Reprocess

            forceReprocesForDocXTemplate =
                (doForceDocxTemplatesViaInternalEngine &&
                 !localDocxTemplateProcessedInternally) ||
                (!doForceDocxTemplatesViaInternalEngine &&
                 localDocxTemplateProcessedInternally &&
                 defaultDocXProcessingIsExternal);
         }
         if (forceReprocesForDocXTemplate)
         {
            log.info("Forcing download and re-store of DocX template " +
                     templateId);
         }

         boolean forceReloadForFieldPaddingChange = false;
         // Only a local template has a stored analysis to compare, and the && limits
         // getTemplateAnalysis to that case. A mismatch means the stored copy was processed with
         // the other padding setting.
         if (isTemplateLocal &&
             doAllowTemplatePaddedFields !=
             store
                 .getTemplateAnalysis(templateId)
                 .getProcessedAllowingPaddedFields())
         {
            forceReloadForFieldPaddingChange = true;
         }

         // Download and store again if missing locally or reprocessing is needed
         boolean forceTemplateProcessing = forceReprocesForDocXTemplate ||
             forceReloadForFieldPaddingChange;
         if (forceTemplateProcessing || !isTemplateLocal)
         {
            // A write lock is taken only when a store is needed, so an up-to-date template is
            // checked under the read lock alone.
            TemplateWriteLockEscalationHelper lockEscalation =
                TemplateWriteLockEscalationHelper.writeLock(templateId);
            try
            {
               // The request's flags are passed through, so the re-stored copy is processed with
               // the same settings the checks above compare against.
               downloadTemplateAndStoreLocally(templateId,
                                               doForceDocxTemplatesViaInternalEngine,
                                               doAllowTemplatePaddedFields
               );
            }
            catch (S3ReliabilityLayer.S3NotFoundException e)
            {
               // A template missing in S3 surfaces as not-found and is not logged. Every other
               // failure below is logged and rethrown as TemplateStoreException carrying only the
               // message, not the cause.
               throw new TemplateNotFoundException(e.getMessage());
            }
            catch (S3ReliabilityLayer.S3NoPermissionException e)
            {
               log.error("Unable to download template into local store", e);
               throw new TemplateStoreException(e.getMessage());
            }
            catch (S3ReliabilityLayer.AmazonFailedException e)
            {
               log.error("Unable to download template into local store", e);
               throw new TemplateStoreException(e.getMessage());
            }
            catch (S3ReliabilityLayer.S3InterfacingException e)
            {
               log.error("Unable to download template into local store", e);
               throw new TemplateStoreException(e.getMessage());
            }
            catch (ConversionException e)
            {
               log.error("Unable to download template into local store", e);
               throw new TemplateStoreException(e.getMessage());
            }
            catch (NoConvertersRunningException e)
            {
               log.error("Unable to download template into local store", e);
               throw new TemplateStoreException(e.getMessage());
            }
            catch (InvalidParamException e)
            {
               log.error("Unable to download template into local store", e);
               throw new TemplateStoreException(e.getMessage());
            }
            finally
            {
               // Reverted in finally so the write lock is dropped even when the download fails.
               // This runs before the read unlock in the outer finally.
               TemplateWriteLockEscalationHelper.revert(lockEscalation);
            }
         }
      }
      finally
      {
         TemplateLock.readUnLock(templateId);
      }

   }

   /**
    * Is the template already loaded into Lanrarix local template store?
    *
    * @param tid      The template name
    * @param delegate The Contract to the Local template store
    * @return True if the template is local otherwise false
    */
   private boolean isTemplateLocal(TemplateIdentifier tid,
                                   TemplateStore delegate)
       throws IOException, TemplateStoreException
   {
      boolean found;
      Template t = null;
      try
      {
         t = delegate.getTemplate(tid);

         found = true;
      }
      catch (TemplateNotFoundException e)
      {
         found = false;
      }
      finally
      {
         // The loaded template is only a presence probe and is cleaned up on every path. t stays
         // null when getTemplate throws.
         if (t != null)
            t.cleanup();
      }
      log.debug("Template is in local cache:" + found);
      return found;
   }

   /**
    * Checks to determine if the template in the store is actually docx format
    *
    * @param tid      The template name
    * @param delegate The Contract to the Local template store
    * @return True in there is a template and it is DOCX format otherwise false
    */
   private boolean isLocalTemplateDocxFormat(TemplateIdentifier tid,
                                             TemplateStore delegate)
       throws IOException, TemplateStoreException
   {
      boolean isDocX;
      try
      {
         isDocX = FileUtilities
             .isDocxFormat(delegate.getOriginalTemplate(tid));
      }
      catch (TemplateNotFoundException e)
      {
         // A template whose original is missing counts as not DOCX, so no DOCX reprocessing is
         // considered for it.
         isDocX = false;
      }
      log.info("Local template is DOCX format:" + isDocX);
      return isDocX;
   }

   /**
    * True when the stored analysis says the external converter was not used. The analysis is read
    * twice, once for the log and once for the result.
    */
   private boolean localDocxTemplateProcessedInternally(
       TemplateIdentifier tid,
       TemplateStore delegate)
       throws IOException, TemplateStoreException
   {
      log.info("Local template was processed with External DOCX converter:" +
               delegate.getTemplateAnalysis(tid).getProcessedWithExternalConverter
                   ());
      return !delegate.getTemplateAnalysis(tid)
                      .getProcessedWithExternalConverter();
   }

   /**
    * Download the template from S3 using bucket and file with ID.
    *
    * @param localTemplateId              Template name to be used in local
    *                                     template store
    * @param forceInternalDocXConverter   When TRUE, override global and
    *                                     tenant level settings to force DOCX
    *                                     templates to be processed with the
    *                                     internal engine
    * @param allowPaddedFields            whether padded fields are allowed
    * @throws IOException                 if there was an error downloading the
    *                                     file or saving it in the local
    *                                     template store
    * @throws S3ReliabilityLayer.S3NotFoundException
    *                                     if the actual template can't be found
    *                                     in the underlying S3 store
    * @throws S3ReliabilityLayer.S3NoPermissionException No permission
    * @throws S3ReliabilityLayer.AmazonFailedException   Problem with S3 interface
    * @throws InvalidParamException       should be impossible - our template ID
    */
   private void downloadTemplateAndStoreLocally(
       TemplateIdentifier localTemplateId,
       boolean forceInternalDocXConverter,
       boolean allowPaddedFields)
       throws IOException,
              S3ReliabilityLayer.S3NotFoundException,
              S3ReliabilityLayer.S3NoPermissionException,
              S3ReliabilityLayer.AmazonFailedException,
              S3ReliabilityLayer.S3InterfacingException,
              ConversionException,
              TemplateStoreException,
              NoConvertersRunningException,
              InvalidParamException
   {
      // Null until the temp file is created. The finally block deletes it whether the download and
      // store succeed or fail.
      File tmpFile = null;

      try
      {
         S3FileId s3TemplateId = localToS3Id(localTemplateId);

         log.info("Downloading " + s3TemplateId.toString() + " to " +
                  localTemplateId.getFullPath());

         tmpFile = FileUtilities.createTempFile("dws", "tdl");

         // The S3 object metadata is kept because it feeds the template settings used when
         // storing.
         S3MetaData metaData =
             S3Helper.downloadFile(s3TemplateId, tmpFile,
                                   Base64Coder.getCoder());

         // Now save to the store
         AccountEnvironmentTemplateSettings templateSettings =
             new AccountEnvironmentTemplateSettings(accountEnv, metaData,
                                                    allowPaddedFields);

         // Wrapping the settings' store adds the force-internal conversion instruction. All
         // storage calls still go to that store unchanged.
         ExtendedTemplateStore extendedStore = new ExtendedTemplateStore(
             forceInternalDocXConverter, templateSettings.getStore());

         StoreHelper.storeTemplate(localTemplateId, tmpFile, extendedStore);

      }
      finally
      {
         FileUtilities.delete(tmpFile);
      }

   }

   /**
    * Conver the local path to S3
    *
    * @param tid The template name
    * @return S3 fileid and path
    * @throws InvalidParamException Raised for an invalid path
    */
   private S3FileId localToS3Id(TemplateIdentifier tid)
       throws InvalidParamException
   {
      try
      {
         // On failure the error is logged and rethrown naming only the last path segment, without
         // the original exception attached.
         return (S3FileIdFactory.fromLocalTemplateId(tid));
      }
      catch (InvalidParamException e)
      {
         log.error(e);
         String templateName = "??";
         // For example, "acct/dir/report.docx" gives "/report.docx", because the substring keeps
         // the slash. A path with no slash, or one ending in a slash, leaves "??".
         int idx = tid.getFullPath().lastIndexOf('/');
         if (idx != -1 && idx < tid.getFullPath().length() - 1)
         {
            templateName = tid.getFullPath().substring(idx);
         }
         throw new InvalidParamException(
             "Unable to get template:" + templateName);
      }
   }

   /**
    * A locally defined TemplateStore which implements a
    * ExtendedConversionInstructionProvider which can be used to pass a local
    * conversion instruction to the template processing.
    */
   private static class ExtendedTemplateStore
       implements TemplateStore, ExtendedConversionInstructionProvider
   {
      /**
       * Fixed per instance, so every instruction this store hands out carries the same flag.
       */
      private final boolean forceInternalDocXConverter;
      private final TemplateStore delegate;

      public ExtendedTemplateStore(
          final boolean forceInternalDocXConverter,
          final TemplateStore delegate)
      {
         this.forceInternalDocXConverter = forceInternalDocXConverter;
         this.delegate = delegate;
      }

      @Override
      public ConversionInstruction getConversionInstruction()
      {
         // A new instruction is built on each call, so no instance is shared between callers.
         ExtendedConversionInstruction ci =
             new ExtendedConversionInstruction();
         ci.setForceInternalConverterForDocXTemplates(
             forceInternalDocXConverter);
         return ci;
      }

      @Override
      public TemplateDetails storeTemplate(
          TemplateIdentifier templateId,
          InputStream origTemplateSource,
          Long origTemplateModified,
          InputStream workingTemplateSource,
          TemplateAnalysis analysis,
          InputStream thumbnailSource,
          boolean overwrite,
          boolean templateErrorsFatal,
          String plainTextFieldPrefix,
          String plainTextFieldSuffix,
          boolean allowPaddedFields,
          PropertiesProvider propertyOverrides)
          throws IOException, TemplateAlreadyExistsException,
                 TemplateStoreException
      {
         // Pure forwarding. This and every method below adds no behaviour to the delegate.
         return delegate
             .storeTemplate(templateId, origTemplateSource, origTemplateModified,
                            workingTemplateSource, analysis,
                            thumbnailSource, overwrite,
                            templateErrorsFatal,
                            plainTextFieldPrefix, plainTextFieldSuffix,
                            allowPaddedFields,
                            propertyOverrides);
      }

      @Override
      public Template getTemplate(TemplateIdentifier templateId)
          throws IOException, TemplateNotFoundException,
                 TemplateStoreException
      {
         return delegate.getTemplate(templateId);
      }

      @Override
      public TemplateDetails[] findByContext(TemplateContext templateContext,
                                             boolean includeSubContexts)
          throws IOException, TemplateStoreException
      {
         return delegate.findByContext(templateContext, includeSubContexts);
      }

      @Override
      public InputStream getOriginalTemplate(TemplateIdentifier templateId)
          throws IOException, TemplateNotFoundException
      {
         return delegate.getOriginalTemplate(templateId);
      }

      @Override
      public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier templateId)
          throws IOException, TemplateNotFoundException,
                 TemplateStoreException
      {
         return delegate.getTemplateAnalysis(templateId);
      }

      @Override
      public void deleteTemplate(TemplateIdentifier templateId)
          throws TemplateStoreException
      {
         delegate.deleteTemplate(templateId);
      }

      @Override
      public void deleteTemplates(TemplateContext context,
                                  boolean includeSubContexts)
          throws TemplateStoreException
      {
         delegate.deleteTemplates(context, includeSubContexts);
      }

      @Override
      public void deleteAll() throws TemplateStoreException
      {
         delegate.deleteAll();
      }

      @Override
      public long getTemplateStoredTime(TemplateIdentifier templateId)
          throws TemplateStoreException
      {
         return delegate.getTemplateStoredTime(templateId);
      }
   }

}
