/*
 * Maps each barcode type to a lazily created generator, registering types only for libraries found
 * on the classpath when the class loads. The static initializer probes one indicator class per
 * library, whose name comes from DMProperties with a default, records each result in a final flag
 * and fills GENERATORS from those flags. getGenerator checks the flags, looks the type up and asks
 * its DeferredInstance to build or return the cached generator, so all callers asking for one type
 * share a single instance.
 */
package com.lanrarix.template.analysis.barcode;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Factory for retrieving an instance of the specified barcode generator.
 */
public class BarcodeGeneratorFactory
{

    private static final Logger log = LogManager.getLogger(BarcodeGeneratorFactory.class);
    private static final String PROP_BARCODE4J_INDICATOR_CLASS = DMProperties.getString(
            "lanrarix.analyzer.field.barcode.barcode4j.detectClass", "org.krysalis.barcode4j.impl.AbstractBarcodeBean");
    private static final String PROP_ZXING_INDICATOR_CLASS = DMProperties.getString(
            "lanrarix.analyzer.field.barcode.zxing.detectClass", "com.google.zxing.WriterException");
    /**
     * Written only in the static block and afterwards only read.
     */
    private static final Map GENERATORS = new HashMap();
    private static final boolean BARCODE4J_DETECTED;
    private static final boolean ZXING_DETECTED;

    static
    {
        // Assigning the final flag in finally sets it exactly once, false on any caught failure; a
        // missing class is ignored silently, while a LinkageError is logged.
        boolean barcode4jDetected = false;
        try
        {
            Class.forName(PROP_BARCODE4J_INDICATOR_CLASS);
            barcode4jDetected = true;
        } catch (ClassNotFoundException ignored)
        {
            // swallow
        } catch (LinkageError e)
        {
            log.error("Unable to link the Barcode4j library", e);
        } finally
        {
            BARCODE4J_DETECTED = barcode4jDetected;
        }
        boolean zxingDetected = false;
        try
        {
            Class.forName(PROP_ZXING_INDICATOR_CLASS);
            zxingDetected = true;
        } catch (ClassNotFoundException ignored)
        {
            // swallow
        } catch (LinkageError e)
        {
            log.error("Unable to link the zxing library", e);
        } finally
        {
            ZXING_DETECTED = zxingDetected;
        }
        if (log.isInfoEnabled())
        {
            log.info("barcode4j      enabled:" + BARCODE4J_DETECTED);
            log.info("qrcode (zxing) enabled:" + ZXING_DETECTED);
        }

        // Only class names are stored here; the generator classes load on first request, so a
        // registered type can still fail later in DeferredInstance.get.
        if (BARCODE4J_DETECTED)
        {
            GENERATORS.put(BarcodeType.CODE_39,
                    new DeferredInstance("com.lanrarix.template.analysis.barcode.impl.BarcodeGeneratorCode39"));
            GENERATORS.put(BarcodeType.CODE_128,
                    new DeferredInstance("com.lanrarix.template.analysis.barcode.impl.BarcodeGeneratorCode128"));
            GENERATORS.put(BarcodeType.PDF_417,
                    new DeferredInstance("com.lanrarix.template.analysis.barcode.impl.BarcodeGeneratorPdf417"));
            GENERATORS.put(BarcodeType.ITF_14,
                    new DeferredInstance("com.lanrarix.template.analysis.barcode.impl.BarcodeGeneratorItf14"));
            GENERATORS.put(BarcodeType.IMb,
                    new DeferredInstance("com.lanrarix.template.analysis.barcode.impl.BarcodeGeneratorIMb"));
        }

        if (ZXING_DETECTED)
        {
            GENERATORS.put(BarcodeType.QR_CODE,
                    new DeferredInstance("com.lanrarix.template.analysis.barcode.impl.BarcodeGeneratorQR"));
        }
    }

    public static BarcodeGenerator getGenerator(BarcodeType type) throws BarcodeException
    {
        // The Barcode4j check comes first, so without it every type is refused, QR codes included;
        // with it present, a null type fails with a NullPointerException at isQRCode. An
        // unregistered type gets a suggestion listing the registered names.
        if (!BARCODE4J_DETECTED)
            throw new BarcodeException("Barcode4j has not been detected.  Barcode generation disabled.");
        else if (type.isQRCode() && !ZXING_DETECTED)
            throw new BarcodeException("ZXing has not been detected.  QR code generation disabled.");
        else
        {
            DeferredInstance gen = (DeferredInstance) GENERATORS.get(type);
            if (gen == null)
                throw new BarcodeException("Cannot find Barcode generator for type [" + type + "]",
                        new String[]{"Choose known type:" + getKnownTypes()});
            else return gen.get();
        }

    }

    /**
     * Delegates on info.getType(), so the same checks and errors apply.
     */
    public static BarcodeGenerator getGenerator(BarcodeInfo info) throws BarcodeException
    {
        return getGenerator(info.getType());
    }

    private static class DeferredInstance
    {

        private BarcodeGenerator instance;
        private final String className;

        public DeferredInstance(String className)
        {
            this.className = className;
        }

        /**
         * Synchronized so concurrent first requests create only one instance; it is cached after
         * success, while a failure leaves it null so the next call retries and logs again.
         * newInstance needs an accessible no-argument constructor, and a ClassCastException from
         * the cast is not wrapped.
         */
        private synchronized BarcodeGenerator get() throws BarcodeException
        {
            if (instance == null)
            {
                try
                {
                    instance = (BarcodeGenerator) Class.forName(className).newInstance();
                } catch (InstantiationException e)
                {
                    String msg = "Unable to instantiate barcode class:" + className;
                    log.error(msg, e);
                    throw new BarcodeException(msg, e, null);
                } catch (IllegalAccessException e)
                {
                    String msg = "Unable to instantiate barcode class:" + className;
                    log.error(msg, e);
                    throw new BarcodeException(msg, e, null);
                } catch (ClassNotFoundException e)
                {
                    String msg = "Unable to instantiate barcode class:" + className;
                    log.error(msg, e);
                    throw new BarcodeException(msg, e, null);
                }
            }
            return instance;
        }
    }

    /**
     * Comma-separated names in HashMap iteration order, which is unspecified; empty when neither
     * library was detected.
     */
    public static String getKnownTypes()
    {
        StringBuffer sb = new StringBuffer();
        Iterator it = GENERATORS.keySet().iterator();
        while (it.hasNext())
        {
            String name = ((BarcodeType) it.next()).getName();
            if (sb.length() > 0) sb.append(", ");
            sb.append(name);
        }
        return sb.toString();
    }

}
