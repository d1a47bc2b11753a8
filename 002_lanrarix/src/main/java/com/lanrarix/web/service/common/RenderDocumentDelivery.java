package com.lanrarix.web.service.common;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.destination.DeliveryDocumentProvider;
import com.lanrarix.web.service.common.destination.DeliveryDocumentSet;
import com.lanrarix.web.service.common.destination.MailStoreDestination;
import com.lanrarix.web.service.common.destination.PickupStoreDestination;
import com.lanrarix.web.service.common.destination.StoreDestination;
import com.lanrarix.web.service.rest.render.webhook.RenderWebHookResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * This class encapsulates the delivery of documents according to the storeTo instruction
 *
 */
public class RenderDocumentDelivery
{

  private static final Logger log = LogManager.getLogger(RenderDocumentDelivery.class);

  /**
   * Deliver the rendered documents to each of the store destinations of the instruction.
   */
  public static com.lanrarix.web.service.common.ServiceResult deliverDocuments(final RenderResultWithFile renderResult,
      final RenderInstruction rInstruction, final AccountEnvironment accountEnv, final HttpServletRequest req)
  {
    /*
     * We have to allow for the case where an
     * output format was not specified, and had to be determined by the storage
     * destination filenames.. but the Provider must also cope with that and
     * deal with it
     */
    ConversionFormat[] originalRequestedFormats = rInstruction.getConversionInstruction().getConversionFormats();
    // The provider owns the temporary delivery files. Every failure return calls cleanup(). On
    // success, the provider is handed to ServiceResultRenderSuccess.
    DeliveryDocumentProvider ddp = new DeliveryDocumentProvider(renderResult.file, renderResult.isZip(), rInstruction,
        originalRequestedFormats);
    List<PickupResult> pickupResults = new ArrayList<PickupResult>();
    RenderWebHookResults webHookResults = null;

    // sort the destinations so that emails come after the pickup destination
    List<StoreDestination> sortedDests = sortDestinations(rInstruction.getStoreDestinations());
    boolean pickupSpecifiesEmailLinks = false;
    // Each email takes the email-links flag of the nearest pickup before it in sorted order.
    // Emails before any pickup keep false. After sorting, every email follows the last pickup and
    // so takes that pickup's flag.
    for (StoreDestination sd : sortedDests)
    {
      if (sd.isPickup())
      {
        pickupSpecifiesEmailLinks = ((PickupStoreDestination) sd).getEmailLinks();
      }
      if (sd.isEmail())
      {
        ((MailStoreDestination) sd).setEmailPickupLinks(pickupSpecifiesEmailLinks);
      }
    }

    // Destinations run in sorted order and stop at the first failure. Deliveries already made by
    // earlier destinations are not undone.
    for (StoreDestination dest : sortedDests)
    {
      DeliveryDocumentSet dds;
      try
      {
        dds = ddp.getDeliverySet(dest);
      }
      catch (DeliveryDocumentProvider.ConversionFormatNotSpecifiedException e)
      {
        String msg = "You must specify outputFormat (or outputName with a suitable extension) or in the request, or make sure the the storeTo directive ["
            + dest.getOriginalStoreToString() + "] indicates the formats required.";
        log.error(msg);
        ddp.cleanup();
        return new ServiceResultFailure(null, msg, "1001", true, rInstruction.getRequestId());
      }
      catch (IOException e)
      {
        String msg = "An IO error occurred.";
        log.error("An IO error occurred.", e);
        ddp.cleanup();
        return new ServiceResultFailure(e, "An IO error occurred.", "3000", false, rInstruction.getRequestId());
      }
      // The shared pickupResults list lets email destinations, which are sorted after pickups,
      // include the pickups gathered so far.
      com.lanrarix.web.service.common.ServiceResult storeResult = dest.execute(dds.getFiles(), rInstruction,
        accountEnv, pickupResults, req);
      // A null result is treated as success.
      if (storeResult != null && storeResult.hasFailed())
      {
        // failed to store so bail
        log.error("Render failed to [" + dest.getOriginalStoreToString() + "]. Error:" + storeResult.getErrorMessage());
        ddp.cleanup();
        // The failing destination's webhook result is still reported, together with those from
        // earlier destinations.
        if (dest.getWebHookResult() != null)
        {
          webHookResults = RenderWebHookResults.add(webHookResults, dest.getWebHookResult());
        }
        if (webHookResults != null)
        {
          storeResult.setWebHookResults(webHookResults);
        }
        return storeResult;
      }
      else
      {
        List<PickupResult> pickups = dest.getPickupArtifacts();
        if (pickups != null)
        {
          for (PickupResult pr : pickups)
          {
            // Duplicates are dropped using PickupResult.equals.
            if (!pickupResults.contains(pr))
            {
              pickupResults.add(pr);
            }
          }
        }
      }
      if (dest.getWebHookResult() != null)
      {
        webHookResults = RenderWebHookResults.add(webHookResults, dest.getWebHookResult());
      }
    }

    return new ServiceResultRenderSuccess(ddp, rInstruction.getRequestId(), renderResult.result.getDocumentPageCount(),
        pickupResults, renderResult.result.isErrorsDetectedInDocument(), webHookResults);
  }

  /**
   * Move all email destinations to just after the last pickup destination,
   * BUT only if there is a pickup destination
   */
  private static List<StoreDestination> sortDestinations(List<StoreDestination> unsorted)
  {
    // search for pickup destination, if there is none then return
    // input list
    boolean hasPickupDestination = false;
    // Only existence matters, so the scan stops at the first pickup found.
    for (int i = unsorted.size() - 1; i >= 0; i--)
    {
      StoreDestination sd = unsorted.get(i);
      if (sd.isPickup())
      {
        hasPickupDestination = true;
        break;
      }
    }
    if (hasPickupDestination)
    {
      List<StoreDestination> emailDests = new ArrayList<StoreDestination>();
      // pick off the emails
      List<StoreDestination> workingCopy = new ArrayList<StoreDestination>(unsorted);
      Iterator<StoreDestination> it = workingCopy.iterator();
      while (it.hasNext())
      {
        StoreDestination sd = it.next();
        if (sd.isEmail())
        {
          emailDests.add(sd);
          it.remove();
        }
      }
      if (emailDests.isEmpty() == false)
      {
        // find the pickup location
        for (int i = workingCopy.size() - 1; i >= 0; i--)
        {
          StoreDestination sd = workingCopy.get(i);
          if (sd.isPickup())
          {
            // If we get here then we have some emails, we have a pickup destination so insert the emails after it
            workingCopy.addAll(i + 1, emailDests);
            break;
          }
        }
      }
      return workingCopy;
    }
    else
    {
      // return what we were handed back in
      return unsorted;
    }
  }
}
