/*
 * Pushes render-request metrics for one account environment into StatsManager. Each method holds
 * no state and only issues StatsManager updates: delta counters, low and high watermarks, running
 * totals, absolute values, and dynamic stats keyed by a base stat plus a string. A request is
 * first recorded by captureClientStats when its payload arrives, then by the template and
 * instruction recorders, then by the multi-template or coordinator success and failure recorders,
 * and lastly by recordPostRenderStats. Each timing group writes a count, min, max and total, so an
 * average can be derived as total divided by count.
 */
package com.lanrarix.web.service.rest.render;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.environment.AccountManagementBean;
import com.lanrarix.service.stats.Stat;
import com.lanrarix.service.stats.StatsManager;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.web.service.common.RenderInstruction;
import com.lanrarix.web.service.common.ServiceResult;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.rest.RestUtils;
import com.lanrarix.web.service.rest.render.tags.RenderTagsConstants;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

/**
 * Specialized utility methods for collecting render handling stats.
 */

public class RenderStatsCollector {

    /**
     * Records one incoming payload: overall and per-type counts, size watermarks and totals,
     * agent, encoding and payload details via RestUtils, and breakdowns by addressed host,
     * handling server and optional provider.
     */
    static void captureClientStats(
                    AccountEnvironment accountEnvironment,
                    HttpHeaders headers,
                    HttpServletRequest request,
                    String data, RenderRestfulService.PayloadType payloadType,
                    ExtraDataInfo providerSpecificData
                    ) {
        // A null payload counts as size 0, so it still lowers the minimum watermark to 0 and adds
        // nothing to the total; otherwise the size is the String length in chars.
        long dataSize = data == null ? 0 : data.length();
        // Bumped before the switch, so every payload is counted here even if its type matches no
        // case below.
        StatsManager.setValueAddDelta(accountEnvironment, Stat.RENDER_PAYLOAD_COUNT, 1);
        // A null payloadType makes this switch throw NullPointerException after the overall count
        // has already been added.
        switch (payloadType) {
          case JSON:
              StatsManager.setValueAddDelta(accountEnvironment, Stat.RENDER_PAYLOAD_COUNT_JSON, 1);
              break;
          case XML:
              StatsManager.setValueAddDelta(accountEnvironment, Stat.RENDER_PAYLOAD_COUNT_XML, 1);
              break;
          // No break here: a multipart payload also falls into ENCODED_FORM, so it adds 1 to both
          // the multipart and the encoded-form counters.
          case MULTIPART:
            StatsManager.setValueAddDelta(accountEnvironment, Stat.RENDER_PAYLOAD_COUNT_MULTIPART, 1);
            // fall through
          case ENCODED_FORM:
              StatsManager.setValueAddDelta(accountEnvironment, Stat.RENDER_PAYLOAD_COUNT_ENCODED_FORM, 1);
            break;
        }
        // With payloads of 100 and 300 chars, MIN becomes 100, MAX 300 and TOT 400, so the average
        // is 400 / 2 = 200 against RENDER_PAYLOAD_COUNT.
        StatsManager.setValueLowWatermark(accountEnvironment, Stat.RENDER_DATA_SIZE_BYTES_MIN, dataSize);
        StatsManager.setValueHighWatermark(accountEnvironment, Stat.RENDER_DATA_SIZE_BYTES_MAX, dataSize);
        StatsManager.setValueAddDelta(accountEnvironment, Stat.RENDER_DATA_SIZE_BYTES_TOT, dataSize);
        RestUtils.recordAgentAndEncodingStats(accountEnvironment, Stat.RENDER_PAYLOAD_COUNT, headers);
        RestUtils.recordPayloadStats(accountEnvironment, RenderRestfulService.APPLICATION_AREA,
                                     headers);
        // The host name the client addressed keys a dynamic counter; an empty name is grouped
        // under "??" so those requests still land in one bucket.
        String endpointName = StringUtilities.isEmpty(
                        request.getServerName()) ? "??" : request.getServerName();
        StatsManager.setValueAddDelta(accountEnvironment,
                        Stat.dynamicStat(Stat.RENDER_PAYLOAD_COUNT, endpointName), 1);
        // The same base counter is split a second time by this server's friendly host name, giving
        // per-server arrival counts beside the per-endpoint ones.
        String serverName = WebServerContext.getHostnameFriendly();
        StatsManager.setValueAddDelta(accountEnvironment,
                        Stat.dynamicStat(Stat.RENDER_PAYLOAD_COUNT, serverName), 1);

        // Provider breakdown is only written when extra data is supplied; the key text is
        // "Provider=" followed by the provider id.
        if (providerSpecificData != null) {
            StatsManager.setValueAddDelta(accountEnvironment,
                    Stat.dynamicStat(Stat.RENDER_PAYLOAD_COUNT,
                                     "Provider=" + providerSpecificData.getProviderId()), 1);
        }
    }

    /**
     * Counts one upcoming render per template name; a null name is skipped, so no dynamic stat is
     * created for it.
     */
    static void recordAboutToRenderTemplateName(AccountEnvironment accountEnvironment,
                                                String templateName) {
        if (templateName != null) {
            StatsManager.setValueAddDelta(accountEnvironment,
                                Stat.dynamicStat(Stat.RENDER_TEMPLATE, templateName), 1);
        }
    }

    /**
     * Counts the start of a multi-template render; its outcome is recorded separately by the
     * multiple-template success and failure methods.
     */
    static void recordAboutToRenderMultipleTemplates(AccountEnvironment accountEnvironment) {
        StatsManager.setValueAddDelta(accountEnvironment, Stat.RENDER_MULTI_COUNT, 1);
    }

    /**
     * Counts a validated instruction by its destination list and its output-format list, each used
     * whole as a dynamic key, so every distinct list string forms its own bucket.
     */
    static void recordValidatedInstructionStats(RenderInstruction renderInstruction,
                                                AccountEnvironment accountEnvironment) {
        String destSpec = renderInstruction.getListOfDestinationTypes();
        StatsManager.setValueAddDelta(accountEnvironment,
                                      Stat.dynamicStat(Stat.RENDER_DEST_SPEC,
                                                       destSpec),
                                      1);
        // A result streamed back in the response is also counted under the base64 stream stat, on
        // top of the destination-list count above.
        if (renderInstruction.isStreamResultInResponse()) {
          StatsManager.setValueAddDelta(accountEnvironment,
                                        Stat.RENDER_DEST_STREAM_BASE64,
                                        1);
        }
        String outputFormats = renderInstruction.getListOfOutputFormats();
        StatsManager.setValueAddDelta(accountEnvironment, Stat.dynamicStat(
                        Stat.RENDER_OUTPUT_FORMATS, outputFormats),
                        1);
    }

    /**
     * Records a failed multi-template render with the count, min, max and total pattern; duration
     * is stored as passed in.
     */
    static void recordMultipleTemplateRenderFail(
                    AccountEnvironment accountEnvironment,
                    long duration) {
        StatsManager.setValueAddDelta(accountEnvironment,
                        Stat.RENDER_MULTI_DURATION_FAILURE_COUNT,
                        1);
        StatsManager.setValueLowWatermark(accountEnvironment,
                        Stat.RENDER_MULTI_DURATION_FAILURE_MS_MIN,
                        duration);
        StatsManager.setValueHighWatermark(accountEnvironment,
                        Stat.RENDER_MULTI_DURATION_FAILURE_MS_MAX,
                        duration);
        StatsManager.setValueAddDelta(accountEnvironment,
                        Stat.RENDER_MULTI_DURATION_FAILURE_MS_TOT,
                        duration);
    }

    /**
     * Mirrors recordMultipleTemplateRenderFail but writes the coordinator stats, so a change to
     * one pattern usually needs the same change in the other.
     */
    static void recordCoordinatorTemplateRenderFail(
            AccountEnvironment accountEnvironment,
            long duration) {
        StatsManager.setValueAddDelta(accountEnvironment,
                Stat.RENDER_COORD_DURATION_FAILURE_COUNT,
                1);
        StatsManager.setValueLowWatermark(accountEnvironment,
                Stat.RENDER_COORD_DURATION_FAILURE_MS_MIN,
                duration);
        StatsManager.setValueHighWatermark(accountEnvironment,
                Stat.RENDER_COORD_DURATION_FAILURE_MS_MAX,
                duration);
        StatsManager.setValueAddDelta(accountEnvironment,
                Stat.RENDER_COORD_DURATION_FAILURE_MS_TOT,
                duration);
    }


    /**
     * Records a successful multi-template render. Pages are both summed and tracked as a maximum,
     * while templates only get a maximum: with 3 templates and 10 pages, RENDER_MULTI_PAGES grows
     * by 10 and the maxima rise to at least 3 and 10.
     */
    static void recordMultipleTemplateRenderSuccess(
                    AccountEnvironment accountEnvironment,
                    long duration,
                    String outputFormats,
                    int nTemplates, int nPages) {
        StatsManager.setValueAddDelta(accountEnvironment,
                        Stat.RENDER_MULTI_DURATION_SUCCESS_COUNT,
                        1);
        StatsManager.setValueLowWatermark(accountEnvironment,
                        Stat.RENDER_MULTI_DURATION_SUCCESS_MS_MIN,
                        duration);
        StatsManager.setValueHighWatermark(accountEnvironment,
                        Stat.RENDER_MULTI_DURATION_SUCCESS_MS_MAX,
                        duration);
        StatsManager.setValueAddDelta(accountEnvironment,
                        Stat.RENDER_MULTI_DURATION_SUCCESS_MS_TOT,
                        duration);
        StatsManager.setValueAddDelta(accountEnvironment,
                        Stat.RENDER_MULTI_PAGES,
                        nPages);
        StatsManager.setValueAddDelta(accountEnvironment, Stat.dynamicStat(
                        Stat.RENDER_MULTI_OUTPUT_FORMATS, outputFormats),
                        1);
        StatsManager.setValueHighWatermark(accountEnvironment,
                                           Stat.RENDER_MULTI_TEMPLATES_MAX,
                                           nTemplates);
        StatsManager.setValueHighWatermark(accountEnvironment,
                                    Stat.RENDER_MULTI_PAGES_MAX, nPages);
    }

    /**
     * Coordinator counterpart of recordMultipleTemplateRenderSuccess, writing the same seven stats
     * under the COORD names.
     */
    static void recordCoordinatorTemplateRenderSuccess(
            AccountEnvironment accountEnvironment,
            long duration,
            String outputFormats,
            int nTemplates, int nPages) {
        StatsManager.setValueAddDelta(accountEnvironment,
                Stat.RENDER_COORD_DURATION_SUCCESS_COUNT,
                1);
        StatsManager.setValueLowWatermark(accountEnvironment,
                Stat.RENDER_COORD_DURATION_SUCCESS_MS_MIN,
                duration);
        StatsManager.setValueHighWatermark(accountEnvironment,
                Stat.RENDER_COORD_DURATION_SUCCESS_MS_MAX,
                duration);
        StatsManager.setValueAddDelta(accountEnvironment,
                Stat.RENDER_COORD_DURATION_SUCCESS_MS_TOT,
                duration);
        StatsManager.setValueAddDelta(accountEnvironment,
                Stat.RENDER_COORD_PAGES,
                nPages);
        StatsManager.setValueAddDelta(accountEnvironment, Stat.dynamicStat(
                        Stat.RENDER_COORD_OUTPUT_FORMATS, outputFormats),
                1);
        StatsManager.setValueHighWatermark(accountEnvironment,
                Stat.RENDER_COORD_TEMPLATES_MAX,
                nTemplates);
        StatsManager.setValueHighWatermark(accountEnvironment,
                Stat.RENDER_COORD_PAGES_MAX, nPages);
    }

    /**
     * Final stats for a finished render, split into failure timing or success billing and timing.
     */
    static void recordPostRenderStats(
                    ServiceResult serviceResult,
                    AccountEnvironment accountEnvironment,
                    RenderInstruction rInstruction,
                    long duration,
                    String templateName) {

        boolean isRunningInCloud = WebServerContext.isCloud();

        // stats only if running in cloud
        if (!isRunningInCloud) {
            // Outside the cloud this returns before anything is written, so neither failure counts
            // nor billable usage are recorded there.
            return;
        }

        // The source id is counted for both outcomes, and only when an instruction with a source
        // id is present.
        if ((rInstruction != null) && (rInstruction.getSourceId() != null)) {
           StatsManager.setValueAddDelta(accountEnvironment, Stat.dynamicStat(Stat.SOURCE_ID, rInstruction.getSourceId()), 1);
        }

        // Every failure adds to the overall failure count and to exactly one of the client or
        // server counts, so those two always sum to COUNT_RENDER_FAILURES.
        if (serviceResult.hasFailed()) {
            StatsManager.setValueAddDelta(accountEnvironment, Stat.COUNT_RENDER_FAILURES , 1);
            if (serviceResult.isClientError()) {
                StatsManager.setValueAddDelta(accountEnvironment, Stat.COUNT_RENDER_FAILURES_CLIENT , 1);
            } else {
                StatsManager.setValueAddDelta(accountEnvironment, Stat.COUNT_RENDER_FAILURES_SERVER , 1);
            }
            StatsManager.setValueAddDelta(accountEnvironment,
                            Stat.RENDER_DURATION_FAILURE_COUNT,
                            1);
            StatsManager.setValueLowWatermark(accountEnvironment,
                            Stat.RENDER_DURATION_FAILURE_MS_MIN,
                            duration);
            StatsManager.setValueHighWatermark(accountEnvironment,
                            Stat.RENDER_DURATION_FAILURE_MS_MAX,
                            duration);
            StatsManager.setValueAddDelta(accountEnvironment,
                            Stat.RENDER_DURATION_FAILURE_MS_TOT,
                            duration);
        } else {
            // Billing happens only on success and only in the cloud, recording the result's page
            // count as one document; this branch reads rInstruction, so it requires a non-null
            // instruction.
            AccountManagementBean acctManagementBean
                            = new AccountManagementBean();
            acctManagementBean.recordBillableStats(accountEnvironment,
                            serviceResult.getPageCount(), 1);
            // Overwritten with the current wall-clock time in ms on each success rather than
            // accumulated.
            StatsManager.setValueAbsolute(accountEnvironment,
                            Stat.LAST_RENDER_TIME,
                            System.currentTimeMillis());
            // A non-null address list adds 1 however many addresses it holds.
            if (rInstruction.getEmailAddresses() != null) {
                StatsManager.setValueAddDelta(accountEnvironment,
                                Stat.COUNT_EMAILS,
                                1);
            }
            StatsManager.setValueAddDelta(accountEnvironment,
                            Stat.RENDER_DURATION_SUCCESS_COUNT,
                            1);
            StatsManager.setValueLowWatermark(accountEnvironment,
                            Stat.RENDER_DURATION_SUCCESS_MS_MIN,
                            duration);
            StatsManager.setValueHighWatermark(accountEnvironment,
                            Stat.RENDER_DURATION_SUCCESS_MS_MAX,
                            duration);
            StatsManager.setValueAddDelta(accountEnvironment,
                            Stat.RENDER_DURATION_SUCCESS_MS_TOT,
                            duration);
            // When tags are set, pages and a document count are added to stats derived from the
            // tag string by RenderTagsConstants.
            if (!StringUtilities.isEmpty(rInstruction.getTags())) {
                StatsManager.setValueAddDelta(accountEnvironment,
                                RenderTagsConstants.getCountPagesStat(rInstruction
                                                                      .getTags()),
                                serviceResult.getPageCount());
                StatsManager.setValueAddDelta(accountEnvironment,
                                RenderTagsConstants.getCountDocumentsStat(rInstruction
                                                                          .getTags()),
                                1);
            }
            // Pages are also summed per template name, so the per-template totals match the billed
            // page count for each successful render.
            StatsManager.setValueAddDelta(accountEnvironment, Stat
                            .dynamicStat(Stat.RENDER_TEMPLATE_PAGES, templateName),
                            serviceResult.getPageCount());
        }
    }


    /**
     * Stores the environment's current page quota as an absolute value, so each call replaces the
     * previous snapshot instead of adding to it.
     */
    static void recordQuotaStats(
                    AccountEnvironment accountEnvironment) {
        StatsManager.setValueAbsolute(accountEnvironment,
                        Stat.PAGE_QUOTA_LATEST,
                        accountEnvironment.getPageQuota());
    }


}
