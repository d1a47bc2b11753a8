/*
 * A destination whose only work is checking the requested formats: the constructor records a 1001
 * failure when FormatChecker rejects one, and isValid reports whether it did. Delivery does
 * nothing and returns null. With no path, stored results or render response, callers see a
 * retryable, synchronous destination of kind stream.
 */
package com.lanrarix.web.service.common.destination;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.Failure;
import com.lanrarix.web.service.common.RenderJob;
import com.lanrarix.web.service.common.StoredFile;
import com.lanrarix.web.service.common.mail.Attachment;
import com.lanrarix.web.service.rest.render.RenderResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

public class StreamDestination implements Destination {
  private static final Logger LOG = LogManager.getLogger(StreamDestination.class);


  private final ConversionFormat[] formats;
  private final Failure failure;
  private final String name;

  public StreamDestination(ConversionFormat[] formats, String association, String location) {
    super();
    this.formats = formats;
    this.name = location;
    // findInvalidIndex yields -1 when all formats pass; any other value is the index of the
    // rejected format, so 2 gives the message text at idx:2.
    int badIdx = FormatChecker.findInvalidIndex(formats);
    if (badIdx != -1) {
      String errorMessage = "One of the formats (at idx:" + badIdx + ") specified is not valid in [" + location + "]";
      LOG.error(errorMessage);
      failure = new Failure(null, errorMessage, "1001", true, association);
    } else {
      failure = null;
    }
  }

  @Override
  public Failure getFailure() {
    return failure;
  }

  @Override
  public boolean isValid() {
    return failure == null;
  }

  @Override
  public boolean isRetryable() {
    // Retryable, since deliver has no side effects to repeat.
    return true;
  }

  @Override
  public boolean isAsync() {
    return false;
  }

  @Override
  public ConversionFormat[] getFormats() {
    return formats;
  }

  @Override
  public String getPath() {
    return null;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getKind() {
    return "stream";
  }

  @Override
  public Failure deliver(List<Attachment> attachments, RenderJob job,
      AccountEnvironment environment, List<StoredFile> storedList, HttpServletRequest request) {
    // Null means no failure; the attachments are not written anywhere by this method.
    return null;
  }

  @Override
  public List<StoredFile> getStoredResults() {
    return null;
  }

  @Override
  public boolean isStored() {
    // False because nothing is stored, matching the null from getStoredResults.
    return false;
  }

  @Override
  public RenderResponse.Result getRenderResponse() {
    return null;
  }

}
