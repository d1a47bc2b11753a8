package com.lanrarix.util.image;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Determines whether the supplied value is a SVG. Accepts an
 * {@link ImageInfoProvider} as a delegate to call if the format is not found.
 * It sniffs the beginning of the stream to look for typical SVG header. The
 * SVG is parsed with DOM to find its size. Where no size is found it defaults
 * to 1 x 1.
 *
 * @see ImageInfoProvider
 *
 */
public class SvgAwareImageInfo implements ImageInfoProvider {
    private static final Logger log = LogManager.getLogger(SvgAwareImageInfo.class);

    private ImageInfoProvider delegate;

    private boolean isSvg;

    private InputStream in;

    private int width;

    private int height;

    /**
     * Creates a new instance, delegating requests for image data to the supplied
     * delegate.
     *
     * @param delegate
     */
    public SvgAwareImageInfo(ImageInfoProvider delegate) {
        this.delegate = delegate;
    }

    /**
     * Sets the input stream to use for calls to {@link #check()}. It sniffs to see
     * if it looks like a SVG
     *
     * @param in InputStream
     */
    public void setInput(InputStream in) {
        if (in != null) {
            BufferedInputStream peekable = new BufferedInputStream(in);
            try {
                char[] buffer = new char[1024];
                // Rewinding to this mark means readSvg parses the document from its start.
                peekable.mark(buffer.length);
                // The reader stays open because closing it would close the stream that is kept or
                // passed on.
                @SuppressWarnings("resource")
                InputStreamReader reader = new InputStreamReader(peekable, "UTF-8");
                int len = reader.read(buffer);
                peekable.reset();
                if (len > 0) {
                    isSvg = looksLikeSvg(new String(buffer, 0, len));
                } else {
                    isSvg = false;
                }
                if (isSvg) {
                    this.in = peekable;
                } else {
                    delegate.setInput(peekable);
                }
            } catch (IOException e) {
                log.warn("Unable to restore image stream", e);
            }
        } else {
            isSvg = false;
        }
    }

    /**
     * If the input stream looks like a SVG it returns true, else it delegate
     * {@link ImageInfoProvider#check()}.
     *
     * @see ImageInfoProvider#check()
     * @return true if it is a image file, false otherwise
     */
    public boolean check() throws IOException {
        return isSvg ? readSvg() : delegate.check();
    }

    /**
     * Returns the delegate's {@link #getWidth()} method or our internal value
     * depending on whether the image is a SVG.
     *
     * @see ImageInfoProvider#getWidth()
     * @return the width
     */
    public int getWidth() {
        return isSvg ? width : delegate.getWidth();
    }

    /**
     * Returns the delegate's {@link #getHeight()} method or our internal value
     * depending on whether the image is a SVG.
     *
     * @see ImageInfoProvider#getHeight()
     * @return the height
     */
    public int getHeight() {
        return isSvg ? height : delegate.getHeight();
    }

    /**
     * Simple check whether the start of the stream contains an svg element.
     *
     * @param firstPartOfStream text
     *
     * @return true if looks like the text from the peek into the SVG input stream
     */
    private boolean looksLikeSvg(String firstPartOfStream) {
        // A trailing space is required, so "<svg>" with no attributes is not detected and goes to
        // the delegate.
        boolean isSvg = firstPartOfStream.toLowerCase().indexOf("<svg ") != -1;

        return isSvg;
    }

    /**
     * Reads the image dimensions from the width and height attributes of the svg
     * element, falling back to its viewBox, and defaulting to 1.
     *
     * @return true once the dimensions are set
     * @throws IOException if the svg cannot be parsed
     */
    private boolean readSvg() throws IOException {
        Integer w = null;
        Integer h = null;

        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

            // Blocking is on unless the property is set to false. Each external entity then
            // resolves to empty input, so the parser never fetches it.
            if (DMProperties.getBoolean("lanrarix.data.xml.blockExternalEntities", true)) {
                docBuilder.setEntityResolver(new NoExternalEntitiesAllowedResolver());
            }

            Document doc = docBuilder.parse(new InputSource(in));
            doc.getDocumentElement().normalize();

            // find the top level svg element
            NodeList children = doc.getChildNodes();
            int childCount = children.getLength();
            Node svgNode = null;
            // Only a root element named exactly "svg" counts. A prefixed name such as "svg:svg"
            // does not match, which leaves the 1 x 1 default.
            for (int i = 0; i < childCount; i++) {
                Node child = children.item(i);
                if (child.getNodeName().equals("svg")) {
                    svgNode = child;
                    break;
                }
            }
            if (svgNode != null && svgNode.getAttributes() != null) {

                // first look for width and height attributes because they take priority
                // over viewBox
                if (svgNode.getAttributes().getNamedItem("width") != null) {
                    String widthS = svgNode.getAttributes().getNamedItem("width").getNodeValue().toLowerCase().trim();
                    // for width we can have '88px'
                    if (widthS.endsWith("px")) {
                        widthS = widthS.substring(0, widthS.length() - 2);
                    }
                    try {
                        w = Double.valueOf(widthS).intValue();
                    } catch (NumberFormatException ignore) {
                        w = null;
                    }

                }
                if (svgNode.getAttributes().getNamedItem("height") != null) {
                    String heightS = svgNode.getAttributes().getNamedItem("height").getNodeValue().toLowerCase().trim();
                    if (heightS.endsWith("px")) {
                        heightS = heightS.substring(0, heightS.length() - 2);
                    }
                    try {
                        h = Double.valueOf(heightS).intValue();
                    } catch (NumberFormatException ignore) {
                        h = null;
                    }
                }

                // for everything else we use viewBox parameter
                if (w == null || h == null) {
                    String viewBoxS = null;
                    Node viewBoxNode = svgNode.getAttributes().getNamedItem("viewBox");
                    if (viewBoxNode != null) {
                        viewBoxS = viewBoxNode.getTextContent();
                    }
                    if (viewBoxS != null) {
                        // The split is on whitespace only. "0 0 120 80" gives 120 x 80, but
                        // comma-separated values or a leading space do not give exactly four parts
                        // and are ignored.
                        String splitS[] = viewBoxS.split("\\s+");
                        // of the four values, the third and fourth are taken as width and height
                        if (splitS.length == 4) {
                            if (w == null) {
                                String widthS = splitS[2].toLowerCase().trim();

                                if (widthS.endsWith("px")) {
                                    widthS = widthS.substring(0, widthS.length() - 2);
                                }
                                try {
                                    w = Double.valueOf(widthS).intValue();
                                } catch (NumberFormatException ignore) {
                                    w = null;
                                }
                            }
                            if (h == null) {
                                String heightS = splitS[3].toLowerCase().trim();

                                if (heightS.endsWith("px")) {
                                    heightS = heightS.substring(0, heightS.length() - 2);
                                }
                                try {
                                    h = Double.valueOf(heightS).intValue();
                                } catch (NumberFormatException ignore) {
                                    h = null;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Unable to read image details", e);
            // Any parse or DOM failure becomes an IOException from check() rather than a 1 x 1
            // default.
            throw new IOException("Error reading svg image:" + e.getMessage());
        }

        // A size that is missing or unparseable defaults to 1, each dimension on its own.
        if (w == null) {
            w = Integer.valueOf(1);
        }
        if (h == null) {
            h = Integer.valueOf(1);
        }

        width = w;
        height = h;

        return true;
    }

    private static class NoExternalEntitiesAllowedResolver implements EntityResolver {
        /**
         * Blocks the resolution of the entity, and logs a warning message.
         *
         * @param publicId id
         * @param systemId system id
         *
         * @return an empty Input source.
         */
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            log.warn("XML external entity resolution ignored:[" + publicId + "],[" + systemId + "]");

            // An empty source makes the entity expand to nothing instead of stopping the parse.
            InputSource is = new InputSource(new ByteArrayInputStream("".getBytes()));
            return is;
        }
    }
}
