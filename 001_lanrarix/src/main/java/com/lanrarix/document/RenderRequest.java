package com.lanrarix.document;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.NamedInputStream;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A class that encapsulates the request for DocumentProcessor.renderDoc.
 * This class may be initialised by any desired mixture of the fields, as its
 * main function is to be passed to renderDoc as an argument. All fields are
 * optional unless stated otherwise.
 * 
 */
public class RenderRequest {
	/** Provides images for the document being rendered */
    private ImageSupplier imageSupplier;

    /** Determines how images should be scaled by default. */
    private ImageScalingDefault imageScalingDefault;

	/** The template store in which the template may be found. If not set,
	 * the default store is used.
	 */
	private TemplateStore templateStore;

	/** The specification of the conversion to be applied to the results.
	 * If not set; a null instruction is used.
	 */
	private ConversionInstruction conversionInstruction;

	/** The data source for template population. */
	private DataProvider dataProvider;

	/** A flag which causes the processing to bail on any errors during the data
	 * population phase.
	 */
	private Boolean populationErrorsFatal;

	/** A flag which controls whether text styling, which is the parsing of
	 * text within template fields (both merge fields and choice menu fields)
	 * is on or off. Set to true if in-text styling should be on.
	 */
	private Boolean processTextStyles;

	/** The identifier of the template to use. Setting it clears any
	 * #templateFile or template stream.
	 */
	private TemplateIdentifier templateIdentifier;

	/** The template file to use. See #templateIdentifier. */
	private File templateFile;

    /**
     * A stream containing template data that will be stored in the template
     * store if necessary and have a name assigned to it.
     *
     * @see #deleteTemplateFromStoreAfterUse
     */
    private NamedInputStream templateStreamWithName;

    /** Indicates whether any template data in the default or application-specific template store will be removed after use (and only after the document has been rendered). */
    private boolean deleteTemplateFromStoreAfterUse;

    /**
     * The stream to write the resulting file into. Note that this parameter
     * must specify a stream if outputFile is null, otherwise it is optional.
     */
    private OutputStream streamTo;

	/** The file to write the resulting file into. */
	private File outputFile;
    
	/** Sets the image supplier for the document being rendered */
    public RenderRequest setImageSupplier(final ImageSupplier imageSupplier) {
        // Every setter returns this so calls can be chained. Fields left unset stay null or false.
        this.imageSupplier = imageSupplier;
        return this;
    }
    
    /** @return the image supplier for the document being rendered */
    public ImageSupplier getImageSupplier() {
        return imageSupplier;
    }

    /** Sets the default scaling for any images which will be inserted */
	public RenderRequest setImageScalingDefault(final ImageScalingDefault imageScalingDefault) {
		this.imageScalingDefault = imageScalingDefault;
		return this;
	}

	/** @return the default scaling for any images which will be inserted */
    public ImageScalingDefault getImageScalingDefault() {
        return imageScalingDefault;
    }

    /**
     * The template store in which the template may be found. If not set,
     * the default store is used.
     */
	public RenderRequest setTemplateStore(final TemplateStore templateStore) {
		this.templateStore = templateStore;
		return this;
	}
	
	/** @return the template store to be used. If this is not set then
	 * return the default store.
	 */
    public TemplateStore getTemplateStore() {
    	// When no store is set, the factory is asked on every call and nothing is cached, so the
    	// answer follows whatever the factory returns at that time.
    	if (null == templateStore) {
    		return TemplateStoreFactory.getStore();
    	} else {
    		return templateStore;
    	}
    }
    
	/** Sets the specification of the conversion to be applied to the results */
    public RenderRequest setConversionInstruction(final ConversionInstruction conversionInstruction) {
        this.conversionInstruction = conversionInstruction;
        return this;
    }
    
    /** @return the specification of the conversion to be applied to the results */
    public ConversionInstruction getConversionInstruction() {
        return conversionInstruction;
    }

	/** @return the identifier of the template to use */
    public TemplateIdentifier getTemplateIdentifier() {
        return templateIdentifier;
    }

	/** Sets the identifier of the template to use */
    public RenderRequest setTemplateIdentifier(final TemplateIdentifier templateIdentifier) {
        // Identifier, file and stream are mutually exclusive: each setter clears the other two, so
        // the last call wins. Passing null leaves no template source at all.
        this.templateIdentifier = templateIdentifier;
        this.templateFile = null;
        this.templateStreamWithName = null;
        return this;
    }

    /**
     * Sets the template file to use.
     * @see #setTemplateStream(InputStream, String, boolean).
     */
    public RenderRequest setTemplateFile(final File templateFile) {
        // Clears the identifier and stream, as setTemplateIdentifier does for the other two.
        this.templateFile = templateFile;
        this.templateIdentifier = null;
        this.templateStreamWithName = null;
		return this;
	}

    /**
     * Provides a stream containing template data that will be stored in the
     * template store.  This prevents the need to do this manually prior to
     * rendering.
     *
     * @param templateStream the stream containing the template data.
     * @param name the name of the template to use when storing the data.
     * @param removeTemplateAfterUse whether the template stored from the
     *     stream should be deleted after use.
     */
    public RenderRequest setTemplateStream(final InputStream templateStream, final String name, final boolean removeTemplateAfterUse) {
        // The removal flag set here is not cleared when setTemplateIdentifier or setTemplateFile
        // is called later, so an earlier true stays in effect for those sources.
        this.templateStreamWithName = new NamedInputStream(templateStream, name);
        setRemoveTemplateAfterUse(removeTemplateAfterUse);
        this.templateFile = null;
        this.templateIdentifier = null;
        return this;
    }

    /**
     * @return a stream containing template data
     * @see #setTemplateStream(InputStream, String, boolean)
     */
    public NamedInputStream getTemplateStream() {
        return templateStreamWithName;
    }

    /**
     * Instructs that any template stored in the default or templatePreparer
     * template storage will be removed (and only after the document has been
     * rendered).
     */
    public RenderRequest setRemoveTemplateAfterUse(final boolean deleteTemplateFromStoreAfterUse) {
        // This flag is independent of which template source is set and can be changed at any time
        // before rendering.
        this.deleteTemplateFromStoreAfterUse = deleteTemplateFromStoreAfterUse;
        return this;
    }

    /** @return true if the template should be deleted after use */
    public boolean getRemoveTemplateAfterUse() {
        return deleteTemplateFromStoreAfterUse;
    }

    /** @return the template file to use */
    public File getTemplateFile() {
        return templateFile;
    }

	/** Sets the data source to use */
    public RenderRequest setDataProvider(final DataProvider dataProvider) {
		this.dataProvider = dataProvider;
		return this;
	}

    /** @return the data source to use */
    public DataProvider getDataProvider() {
        return dataProvider;
    }

	/**
	 * sets a flag which causes the processing to bail on any errors during the
	 * data population phase.
	 */
	public RenderRequest setPopulationErrorsFatal(final Boolean populationErrorsFatal) {
		// A Boolean rather than a boolean, so null means "not specified" as distinct from false,
		// and readers must allow for null.
		this.populationErrorsFatal = populationErrorsFatal;
		return this;
	}

    /**
     * @return a flag which causes the processing to bail on any errors during
     * the data population phase
     */
    public Boolean getPopulationErrorsFatal() {
        return populationErrorsFatal;
    }

	/**
	 * Set to true if in-text styling should be on.
	 * @see #processTextStyles
	 */
	public RenderRequest setProcessStylesInText(final Boolean processTextStyles) {
		// Same three-state rule as populationErrorsFatal: null means not specified.
		this.processTextStyles = processTextStyles;
		return this;
	}

	/**
	 * @return true if text within a field should be parsed for styling info
	 * @see #processTextStyles
	 */
	public Boolean getProcessStylesInText() {
		return processTextStyles;
	}

    /** Sets the stream in which to write the resulting file */
	public RenderRequest setOutputStream(final OutputStream streamTo) {
		// The output stream and output file are independent; setting one does not clear the other.
		this.streamTo = streamTo;
		return this;
	}

	/** @return the stream in which to write the resulting file */
    public OutputStream getOutputStream() {
        return streamTo;
    }

    /** Sets the file to which the resulting file is written */
	public RenderRequest setOutputFile(final File outputFile) {
		// Does not clear any stream set through setOutputStream.
		this.outputFile = outputFile;
		return this;
	}

	/** @return the file to which the resulting file is written */
    public File getOutputFile() {
        return outputFile;
    }

	/**
	 * Package-private and never called here; it exists only to show typical use.
	 */
	static void exampleCodeForJavaDoc() throws Exception {

		// ------------------------------------------------------------
		// example code: use a template file and an in memory DataProvider,
		// merge and store in myResult.pdf
		RenderRequest rr = new RenderRequest();
		rr.setTemplateFile(new File("myTemplate.doc"));
		rr.setOutputFile(new File("myResult.pdf"));
		// The builder has no data added, so the provider it returns starts empty.
		DataProviderBuilder dpb = new DataProviderBuilder();
		rr.setDataProvider(dpb.getDataProvider());


		DocumentProcessor.renderDoc(rr);


		// ------------------------------------------------------------
		// example code: using the default store and converting the result to
		// pdf and word
		RenderRequest rr1 = new RenderRequest();
		rr1.setTemplateIdentifier(new TemplateIdentifier("myTemplate.doc"));
		ConversionInstruction ci = new ConversionInstruction();
		// The output name has no extension, while the output file itself is named with .zip.
		ci.setOutputFileName("myResult");
		ci.setConversionFormats(new ConversionFormat[]{ConversionFormat.FORMAT_PDF, ConversionFormat.FORMAT_WORD});
		rr1.setConversionInstruction(ci);
      rr1.setOutputFile(new File("myResult.zip"));
      DataProviderBuilder dpb1 = new DataProviderBuilder();
      rr1.setDataProvider(dpb1.getDataProvider());


		DocumentProcessor.renderDoc(rr1);
	}
}
