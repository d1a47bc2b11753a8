package com.lanrarix.web.service.util;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServiceProperties;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Http utilities
 */
public class HttpUtils {

    private static final Logger log = LogManager.getLogger(HttpUtils.class);

    /**
     * Services property determining whether filenames in Content-Disposition
     * response headers should be additionally encoded as utf-8
     * to support unicode characters in filenames
     */
    public static final String PROP_HTTP_RESPONSE_CONTENT_DISPOSITION_EXTEND_FILENAME
            = "http.response.contentDisposition.addEncodedFilename";

    public static String getAttachmentDispositionWithExtendableFilename(String filename) {
        // The extended filename is added unless this property is set to false.
        boolean extEnabled = ServiceProperties.getBoolean(PROP_HTTP_RESPONSE_CONTENT_DISPOSITION_EXTEND_FILENAME, true );
        return getAttachmentDispositionWithExtendableFilename(filename, extEnabled);
    }

    /**
     * Returns string for Content-Disposition response header using supplied filename as attachement name.
     * If extend is true, also add a filename*param with utf-8 indicator and encoded filename
     * to minimise filename issues, and following format
     * RFC5987 :  extended filename parameter 'filename*'  has format:
         value-chars = charset  "'" [ language ] "'" value-chars
     * And has some example encodings:
       The extended form, with reference to the Hebrew character set, using
          one of the values from the Character Set registry [RFC3621],
          might be:

          filename*=iso-8859-1'en'%A3%20rates

       Further combinations of character sets, languages, and language
       tagging could be:

          filename*=UTF-8''%c2%a3%20and%20%e2%82%ac%20rates
          filename*=ISO-8859-1
         '' %A3%20and%20%E2%82%AC%20rates
          filename*=''%A3%20rates

     * @param filename
     * @param extend - if true then will attach filename* and encoding indicator.
     * @return Content-Disposition header String value.
     */
    public static String getAttachmentDispositionWithExtendableFilename(String filename, boolean extend) {
        // default
        String contentDisposition = "attachment; filename=\""+filename+"\"";
        // 'extended' filename is allowed and enabled.
        if (extend) {
            try {
                String encodedName = URLEncoder.encode(filename, "utf-8").replace("+", "%20");
                contentDisposition = contentDisposition+"; filename*=utf-8''"+encodedName;
            } catch (UnsupportedEncodingException e) {
                // utf-8 is a charset every Java platform must support; if encoding still fails the
                // header keeps only the plain filename.
                if (log.isDebugEnabled()) {
                    log.debug("UnsupportedEncodingException encoding filename \""
                        +filename+"\" for Content-Disposition reponse header");
                }
            }
        }
        return contentDisposition;
    }

}
