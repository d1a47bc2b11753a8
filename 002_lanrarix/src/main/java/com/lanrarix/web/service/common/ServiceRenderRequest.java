/*
 * Runs the engine for one validated render and turns the outcome into a ServiceResult. The method
 * picks a template store and template id: in the cloud it downloads the template for the
 * environment, and otherwise it uses the shared store. It chooses image scaling from the vendor
 * product, creates a temporary output file and builds a RenderRequest. It renders while holding a
 * converter permit. On success the file passes to the result, and on every failure the finally
 * block deletes it. Each exception type maps to a ServiceResultFailure with its own message and
 * code.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.document.DocumentProcessor;
import com.lanrarix.document.DocumentRenderResult;
import com.lanrarix.document.ImageScalingDefault;
import com.lanrarix.document.ProcessingException;
import com.lanrarix.document.RenderRequest;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.environment.concurrency.ConverterSemaphore;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.service.vendor.VendorProduct;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * The engine call of one render: a validated {@link RenderInstruction} becomes an engine
 * {@link RenderRequest}, rendered into a temporary file while holding a converter permit of the
 * server context.
 */
public class ServiceRenderRequest {

    private static final Logger log = LogManager.getLogger(ServiceRenderRequest.class);

    /**
     * @return a {@link ServiceResultRenderIntermediateSuccess} holding the rendered file, or a
     *         {@link ServiceResultFailure}
     */
    public static ServiceResult doRender(AccountEnvironment accountEnv, RenderInstruction instruction,
                                         String uniqueRenderId, HttpServletRequest request) {
        // The start time is taken before the store is set up and before the permit wait, so the
        // recorded duration includes both.
        final long start = System.currentTimeMillis();
        final String requestId = instruction.getRequestId();
        final String templateName = instruction.getTemplateName();
        // outFile and succeeded are declared outside the try so that the finally block can delete
        // the file on every path that does not return a success.
        File outFile = null;
        boolean succeeded = false;
        try {
            // RenderRestfulService cleans the data provider up after delivery, since destinations
            // such as webhooks and mail read the render's data.
            ConversionInstruction ci = instruction.getConversionInstruction().setCleanupDataProvider(false);

            TemplateStore store;
            TemplateIdentifier tid;
            // The cloud template is local to the downloading store, so the template id comes from
            // the S3 identifier's local id rather than from getTemplateIdentifier.
            if (WebServerContext.isCloud()) {
                store = new WebServicesDownloadingTemplateStore(new WebServicesTemplateDownloader(accountEnv,
                        instruction.doAllowTemplatePaddedFields(), instruction.doForceDocxTemplatesViaInternalEngine()));
                tid = instruction.getS3TemplateIdentifier().getLocalTemplateId();
            } else {
                store = WebServerContext.getTemplateStore();
                tid = instruction.getTemplateIdentifier();
            }

            VendorProduct vendorProduct = WebServerContext.getVendorProduct(accountEnv.getVendorProductId());
            // Scaling falls back to SYSTEM_SETTINGS when the environment has no vendor product or
            // the product sets no default.
            ImageScalingDefault scaling = vendorProduct == null || vendorProduct.getImageScalingDefault() == null
                    ? ImageScalingDefault.SYSTEM_SETTINGS : vendorProduct.getImageScalingDefault();

            // A zipped result gets ".zip". Otherwise the extension is that of the first conversion
            // format, so at least one format must be present when the render is not zipped.
            outFile = FileUtilities.createTempFile("dmr",
                    ci.producesZippedDocument() ? ".zip" : ci.getConversionFormats()[0].getExtension());

            RenderRequest rr = new RenderRequest()
                    .setTemplateStore(store)
                    .setTemplateIdentifier(tid)
                    .setDataProvider(instruction.getDataProvider())
                    .setConversionInstruction(ci)
                    .setImageSupplier(WebServerContext.getImageSupplier(true, accountEnv))
                    .setImageScalingDefault(scaling)
                    // devMode reports population errors in the document instead of failing
                    .setPopulationErrorsFatal(instruction.isDevMode() ? Boolean.FALSE : null)
                    .setProcessStylesInText(instruction.getProcessTextStyles())
                    .setOutputFile(outFile);

            DocumentRenderResult drr;
            // The permit is acquired only after the request is built. The finally block releases
            // it even if renderDoc throws; without that, the permit would never return to the
            // environment. Waiting can throw InterruptedException, which the handler below
            // catches.
            ConverterSemaphore permit = WebServerContext.acquireConverter(accountEnv,
                    AccountEnvironmentError.ApplicationArea.RENDER);
            try {
                log.info("Rendering uid=[" + uniqueRenderId + "] template=[" + templateName + "] formats="
                        + instruction.getListOfOutputFormats());
                drr = DocumentProcessor.renderDoc(rr);
            } finally {
                permit.release();
            }

            // The rendered file now belongs to the result, which also carries the page count and
            // template name.
            ServiceResultRenderIntermediateSuccess result = new ServiceResultRenderIntermediateSuccess(
                    new RenderResultWithFile(drr, outFile), requestId, drr.getDocumentPageCount(), templateName);
            result.setDuration(System.currentTimeMillis() - start);
            // The flag is set only after the result is complete, so a failure anywhere earlier
            // still lets the finally block delete the file.
            succeeded = true;
            return result;
        } catch (TemplateNotFoundException e) {
            // A missing template is the only failure here with code 1001 and the flag true. All
            // the other failures use code 3000 and false.
            return new ServiceResultFailure(e, "Template not found:[" + templateName + "].", "1001", true, requestId);
        } catch (ProcessingException e) {
            // Processing errors are also published to the cluster with the output name. The engine
            // message is included in the response.
            WebServerContext.publishBadTemplateRender(accountEnv, templateName, instruction.getOutputName(), e.getMessage());
            return new ServiceResultFailure(e, "Unable to render the template [" + templateName + "]: " + e.getMessage(),
                    "3000", false, requestId);
        } catch (NoConvertersRunningException e) {
            // This exception gets its own try-again-later message instead of the generic render
            // failure text.
            return new ServiceResultFailure(e, "No document converters are running, please try again later", "3000", false, requestId);
        } catch (TemplateStoreException | ConversionException | IOException e) {
            return new ServiceResultFailure(e, "Unable to render the template [" + templateName + "]", "3000", false, requestId);
        } catch (InterruptedException e) {
            // Restores the interrupt status so that code further up the thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return new ServiceResultFailure(e, "Render interrupted", "3000", false, requestId);
        } catch (RuntimeException e) {
            // The last catch covers any unchecked exception, so none escapes doRender, and the
            // temporary file is still deleted.
            return new ServiceResultFailure(e, "Unable to render the template [" + templateName + "]", "3000", false, requestId);
        } finally {
            if (!succeeded) {
                FileUtilities.delete(outFile);
            }
        }
    }
}
