package com.lanrarix.template.population;

import com.lanrarix.document.ImageScalingDefault;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.template.Template;
import com.lanrarix.template.population.render.RendererRegistry;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.pipeline.impl.BasicStreamDataTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/** 
 * This is the data object used on the document population pipeline task.
 */
@SuppressWarnings("unused")
public class PopulationTask extends BasicStreamDataTask
{
	/**
	 * The context class is loaded by name at run time, so this package needs no compile-time
	 * reference to it. The class must have a public constructor taking (DataProvider, Map).
	 */
	private static final String POPULATION_CONTEXT_IMPL_CLASS =
		"com.lanrarix.template.population.openoffice.PopulationContext";
	
	private final Template template;
	
	private final DataProvider dataProvider;
	
	private final RendererRegistry rendererRegistry;
	
	/**
	 * This is the only mutable field. It starts false and is set through
	 * setErrorsDetectedInDocument while population runs.
	 */
	private boolean errorsDetectedInDocument;
	
	private final PopulatedFilesCollection populatedFilesCollection;
	
	private final String bookmarkName;
	
	private final TemplateMergeCoordinate templateMergeCoordinates;
	
	private final Object populationContext;
	
	private final boolean populationErrorsFatal;
	
	private final TemplateStore templateStore;
	
	private final ImageSupplier imageSupplier;
	
	private final ImageScalingDefault imageScalingDefault;
	
	/** 
	 * user requested formats
	 */
	private final ConversionFormat[] requestedFormats;
	
	private final boolean processStringMarkup;
	
	/**
	 * Tracks the lists that have been rendered during population.
	 */
	private final RenderedListTracker renderedListIds;
	
	/**
	 * Holds the list reset information for this population.
	 */
	private final PopulationListResetInfo listResetInfo; 
	
	/** 
	 * Constructor used for normal population tasks.
	 */
	public PopulationTask(InputStream in, OutputStream out, Template template,
			DataProvider dp, RendererRegistry rendererRegistry,
			boolean populationErrorsFatal,
			TemplateStore templateStore,
			ImageSupplier imageSupplier,
			ImageScalingDefault imageScalingDefault,
			ConversionFormat[] requestedFormats,
			boolean processStringMarkup)
	{
		// A root task has no files collection yet (the full constructor creates an empty one), no
		// bookmark and no rendered-list tracker. It gets a coordinate for the template itself, a
		// fresh population context and a fresh list reset info. The template and its analysis must
		// be non-null, or building the coordinate throws before the task exists.
		this (in, out, template, dp, rendererRegistry, null, null, 
				getRootTemplateCoordinate(template), getInitialPopulationContextInstance(dp), 
				populationErrorsFatal, templateStore, imageSupplier, imageScalingDefault,
				requestedFormats, processStringMarkup, null, new PopulationListResetInfo());
	}

	/** Full contructor. */
	public PopulationTask(InputStream in, OutputStream out, Template template,
			DataProvider dp, RendererRegistry rendererRegistry,
			PopulatedFilesCollection populatedFilesCollection, String bookmarkName,
			TemplateMergeCoordinate templateMergeCoordinates, Object populationContext,
			boolean populationErrorsFatal, 
			TemplateStore templateStore,
			ImageSupplier imageSupplier, 
			ImageScalingDefault imageScalingDefault,
			ConversionFormat[] requestedFormats,
			boolean processStringMarkup,
			RenderedListTracker renderedListIds,
			PopulationListResetInfo listResetInfo)
	{
		super(in, out);
		this.template = template;
		this.dataProvider = dp;
		this.rendererRegistry = rendererRegistry;
		
		// A null collection is replaced with an empty one, so getPopulatedFilesCollection never
		// returns null. The other references are stored as given and may be null.
		if (populatedFilesCollection == null)
			this.populatedFilesCollection = new PopulatedFilesCollection();
		else
			this.populatedFilesCollection = populatedFilesCollection;
		
		this.bookmarkName = bookmarkName;
		this.templateMergeCoordinates = templateMergeCoordinates;
		this.populationContext = populationContext;
		this.populationErrorsFatal = populationErrorsFatal;
		this.templateStore = templateStore;
		this.imageSupplier = imageSupplier;
		this.imageScalingDefault = imageScalingDefault;
		this.requestedFormats = requestedFormats;
		this.processStringMarkup = processStringMarkup;
		this.renderedListIds = renderedListIds;
		this.listResetInfo = listResetInfo;
	}
	
	/**
	 * Returns the template.
	 * 
	 * @return Template
	 */
	public Template getTemplate()
	{
		return template;
	}

	/**
	 * Returns the dataProvider.
	 * 
	 * @return DataProvider
	 */
	public DataProvider getDataProvider()
	{
		return dataProvider;
	}

	/**
	 * Returns the rendererRegistry.
	 * 
	 * @return RendererRegistry
	 */
	public RendererRegistry getRendererRegistry()
	{
		return rendererRegistry;
	}
	
	/** Returns the populatedFilesCollection */
	public PopulatedFilesCollection getPopulatedFilesCollection()
	{
		return populatedFilesCollection;
	}
	
	/** Returns the bookmarkName. */
	public String getBookmarkName()
	{
		return bookmarkName;
	}
	
	/** Returns the templateMergeCoordinates */
	public TemplateMergeCoordinate getTemplateMergeCoordinates()
	{
		return templateMergeCoordinates;
	}
	
	/** Returns the populationContext */
	public Object getPopulationContext()
	{
		return populationContext;
	}
	
	/** Returns the populationErrorsFatal. */
	public boolean populationErrorsFatal()
	{
		return populationErrorsFatal;
	}
	
	/** Returns the templateStore */
	public TemplateStore getTemplateStore()
	{
		return templateStore;
	}
	
	/** Returns the imageSupplier */
	public ImageSupplier getImageSupplier()
	{
		return imageSupplier;
	}
	
	/**
	 * Returns the imageScalingDefault.
	 * 
	 * @return ImageScalingDefault
	 */
	public ImageScalingDefault getImageScalingDefault()
	{
		return imageScalingDefault;
	}
	
	/** 
	 * Indicates whether RTF generation has been requested. We check for the
	 * presence of the RTF format in the requestedFormats.
	 */
	public boolean isRtfFormatBeingGenerated()
	{
		// The result is false when requestedFormats is null or does not contain FORMAT_RTF.
		return includesFormat(ConversionFormat.FORMAT_RTF);
	}
	
	/**
	 * Returns the array of requested output formats.
	 * 
	 * @return ConversionFormat[]
	 */
	public ConversionFormat[] getRequestedFormats()
	{
		return requestedFormats;
	}
	
	/** Indicates whether we should extract content markup from Strings. */
	public boolean isProcessStringMarkup()
	{
		return processStringMarkup;
	}
	
	/**
	 * Returns the renderedListIds tracker. 
	 */
	public RenderedListTracker getRenderedListIds()
	{
		return renderedListIds;
	}
	
	public PopulationListResetInfo getListResetInfo()
	{
		return listResetInfo;
	}
	
	/** 
	 * Checks whether the user has requested generation in a particular format.
	 * Uses equals() on the requested formats for matching.
	 */
	private boolean includesFormat(ConversionFormat format)
	{
		// A null array means no formats were requested, so every format check is false. The given
		// format must be non-null, because equals is called on it.
		if (requestedFormats != null)
		{
			for (int i = 0; i < requestedFormats.length; i++)
			{
				if (format.equals(requestedFormats[i]))
				{
					return true;
				}
					
			}
		}
		return false;
	}
	
	public boolean isErrorsDetectedInDocument()
	{
		return this.errorsDetectedInDocument;
	}
	
	public void setErrorsDetectedInDocument(boolean errorsDetectedInDocument )
	{
		this.errorsDetectedInDocument = errorsDetectedInDocument;
	}
	
	/** 
	 * We construct an instance to use for the population context here using
	 * the given implementation class name. We do so by constructing an instance
	 * of the named population class using a reflected constructor. This keeps
	 * us free of any direct reference to the population context class.
	 */
	private static Object getInitialPopulationContextInstance(DataProvider dp)
	{
		Object instance = null;
		// Each task gets its own empty map, so variables held there are never shared between root
		// tasks.
		Map superVarMap = new HashMap();
		
		try
		{
			Class c = Class.forName(POPULATION_CONTEXT_IMPL_CLASS);
			instance = c.getConstructor(new Class[]{DataProvider.class, Map.class})
								.newInstance(new Object[]{dp, superVarMap});
		}
		catch (Exception e)
		{
			// Any reflective failure, such as a missing class, a missing constructor or an
			// exception thrown by the constructor, is wrapped here. The task constructor then
			// fails with an unchecked exception.
			throw new IllegalStateException("Cannot instantiate populator", e);
		}

		return instance;
	}
	
	/** 
	 * Builds the TemplateMergeCoordinate for the root template, holding its
	 * templateId and whether it is a coordinator template.
	 * 
	 * We get the required data from the Template object.
	 */
	private static TemplateMergeCoordinate getRootTemplateCoordinate(Template template)
	{
		// This coordinate marks the top of the merge, identified by the template's id, and records
		// whether that template coordinates others.
		TemplateMergeCoordinate rootCoord = new TemplateMergeCoordinate(template.getId());
		rootCoord.setCoordinatorTemplate(template.getAnalysis().isCoordinatorTemplate());
		return rootCoord;
	}
}
