package com.lanrarix.document.converter;

import com.lanrarix.template.population.render.FieldRenderer;
import com.lanrarix.template.population.render.RendererRegistry;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Says which formats to produce, the output file name, the converter group, per-format engine
 * properties and field renderers. Every field except rendererRegistry takes part in equals and
 * hashCode.
 */
public class ConversionInstruction implements Serializable
{
	// Values for setPdfInitialView
	public static final int PDF_INITIAL_VIEW_DEFAULT = 0;
	public static final int PDF_INITIAL_VIEW_OUTLINE = 1;
	public static final int PDF_INITIAL_VIEW_THUMBNAIL = 2;
	
	// Values for setPdfRestrictPrinting
	public static final int PDF_RESTRICTED_PRINTING_CANNOT_BE_PRINTED = 0;
	public static final int PDF_RESTRICTED_PRINTING_LOW_RESOLUTION = 1;
	public static final int PDF_RESTRICTED_PRINTING_MAX_RESOLUTION = 2;
	
	// Values for setPdfRestrictEditing
	public static final int PDF_RESTRICTED_CHANGES_NO_CHANGES_ALLOWED = 0;
	public static final int PDF_RESTRICTED_CHANGES_INSERT_DELETE_ROTATE_PAGES = 1;
	public static final int PDF_RESTRICTED_CHANGES_FILLING_OF_FORM_FIELDS = 2;
	public static final int PDF_RESTRICTED_CHANGES_FILLING_OF_FORM_FIELDS_AND_COMMENTING = 3;
	public static final int PDF_RESTRICTED_CHANGES_PAGE_EXTRACTION_RESTRICTED = 4;
	
	/**
	 * Description of what File formats are required.
	 * <p>
	 * If none is provided, set or the set is empty / zero length then the
	 * {@link #outputFileName} is used to infer the output format required.
	 */
	private ConversionFormat[] conversionFormats;
	
	/**
	 * Name of output file.
	 */
	private String outputFileName;
	
	/**
	 * Derived from the outputFileName.
	 * <p>
	 * Output file name may indicate that the desired conversion is inferred
	 * without explicitly having {@link #conversionFormats} set / populated.
	 * <p>
	 * If file name provided has a 'well known' extension (such as .pdf /pdfa
	 * .doc etc) then an initial implied format is added here.
	 * <p>
	 * This is not settable, rather calling {@link #setOutputFileName(String)}
	 * will set this as well.
	 */
	private ConversionFormat[] outputFileNameImpliedFormat;
	
	/**
	 * The name of the converter that is to be used to compile the document.
	 * Must match a named converter group
	 */
	private String converterGroupName;
	
	/**
	 * When true the output is zipped even when only one format is produced.
	 */
	private boolean compressingSingleDocument;
	
	// Convert options for formats.
	private Map officeEngineConversionProperties;
	
	// If true, will perform cleanup on the data provider 
	private boolean cleanupDataProvider = true;
	
	// If true, this populate request is for conversion only 
	private boolean convertOnly;
	
	/**
	 * Transient, so it is not serialized and is null after deserialization until setRenderer is
	 * called. It is also left out of equals and hashCode, so instances that differ only in
	 * renderers compare equal.
	 */
	private transient RendererRegistry rendererRegistry;
	
	/**
	 * Create a new conversion 
	 */
	public ConversionInstruction()
	{
		super();
	}
	
	/**
	 * Copy constructor 
	 */
	public ConversionInstruction( ConversionInstruction cloneFrom )
	{
		// The array copy is shallow. The new array holds the same ConversionFormat
		// objects. The new outer map holds copies of the per-format maps, so adding a property
		// through either instance is not seen by the other.
		this.compressingSingleDocument = cloneFrom.compressingSingleDocument;
		
		if( cloneFrom.conversionFormats != null )
		{
			this.conversionFormats = new ConversionFormat[ cloneFrom.conversionFormats.length ];
			System.arraycopy( cloneFrom.conversionFormats, 0, this.conversionFormats, 0, this.conversionFormats.length );
		}
		
		if( cloneFrom.officeEngineConversionProperties != null )
		{
			this.officeEngineConversionProperties = new HashMap();
			for( Iterator it = cloneFrom.officeEngineConversionProperties.entrySet().iterator(); it.hasNext(); )
			{
				Map.Entry entry = (Map.Entry) it.next();
				this.officeEngineConversionProperties.put( entry.getKey(), new HashMap( (Map) entry.getValue() ) );
			}
		}
		
		this.setOutputFileName( cloneFrom.outputFileName ); // Setter sets outputFileNameImpliedFormat
		
		this.converterGroupName = cloneFrom.converterGroupName;
		this.cleanupDataProvider = cloneFrom.cleanupDataProvider;
		this.convertOnly = cloneFrom.convertOnly;
		
		// A null registry stays null; otherwise the registry's own copy constructor is used.
		if( cloneFrom.rendererRegistry != null )
			this.rendererRegistry = new RendererRegistry( cloneFrom.rendererRegistry );
	}
	
	
	/**
	 * @return the outputFileName
	 */
	public String getOutputFileName()
	{
		return outputFileName;
	}

	/**
	 * Returns the output file name possibly with correct extension (if it
	 * already exists, its left alone)
	 * 
	 * @see #getOutputFileName()
	 * @see #getConversionFormats()
	 */
	public String getOutputFileNameWithFormats()
	{
		// Zip and single-format checks look only at the explicit conversionFormats, never at the
		// format implied by the name. For example "report" with compressing set becomes
		// "report.zip", while "REPORT.ZIP" is unchanged because the check ignores case. "report"
		// with one explicit format gets that format's getExtension() appended.
		String rValue = outputFileName;
		
		if( producesZippedDocument() )
		{
			if( ! rValue.toLowerCase().endsWith( ".zip" ) )
				rValue += ".zip";
		}
		else
		{		
			if( conversionFormats != null && conversionFormats.length == 1 )
			{
				// only do this if exactly 1, otherwise the extensions will collide anyway
				if( ! ConversionFormat.fileNameMatchesFormat( rValue, conversionFormats[0] ) )
					rValue += conversionFormats[ 0 ].getExtension();
			}
		}
		
		return rValue;
	}
	

	/**
	 * @param outputFileName
	 *            the outputFileName to set
	 */
	public ConversionInstruction setOutputFileName( String outputFileName )
	{
		// Recomputed on every call, so renaming also changes the fallback format. A name without a
		// recognised format leaves no implied format.
		this.outputFileName = outputFileName;
		
		// Derive the implied conversion format from the file name.
		ConversionFormat cf = ConversionFormat.getFormatForFileName( outputFileName );
		if( cf == null)
			outputFileNameImpliedFormat = null;
		else
			outputFileNameImpliedFormat = new ConversionFormat[]{ cf };
		
		return this;
	}
	
	/**
	 * @return the compressingSingleDocument
	 */
	public boolean isCompressingSingleDocument()
	{
		return compressingSingleDocument;
	}

	/**
	 * @return the conversionFormats or the derived conversion formats for implied
	 *         behaviour if no formats are explicitly requested.
	 */
	public ConversionFormat[] getConversionFormats()
	{
		// Explicit formats win when non-empty; otherwise the name-implied format is used, which
		// may be null. The internal array itself is returned, not a copy.
		if( conversionFormats == null || conversionFormats.length == 0 )
			return outputFileNameImpliedFormat;
		else
			return conversionFormats;
	}
	

	//*****************************************************************************
	// Utility methods for setting commonly used conversion properties.
	//*****************************************************************************
	
	/**
	 * Convenience method to set the password required to open the converted
	 * Word document.
	 * 
	 * @param password
	 *            the password to restrict file access to.
	 * @return This ConversionInstruction instance.
	 */
	public ConversionInstruction setWordPasswordProtect( String password )
	{
		addConversionProperty( ConversionFormat.FORMAT_WORD, 
			OfficeEngineProperties.PASSWORD, password );
		return this;
	}
	
	/**
	 * Convenience method for setting the user password required to open the
	 * converted PDF document.
	 * 
	 * @param password
	 *            the password to restrict file access to.
	 * @return This ConversionInstruction instance.
	 */
	public ConversionInstruction setPdfPasswordProtect( String password )
	{
		// The encryption flag follows the password, so passing null stores false and a null
		// password entry.
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.ENCRYPT_FILE, (password != null) );
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.DOCUMENT_OPEN_PASSWORD, password );
		
		return this;
	}
	
	/**
	 * Convenience method for setting the magnification of the opened document.
	 * 
	 * @param magnification
	 *            the initial page magnification used to display the
	 *            document.<br>
	 *            <table>
	 *            <tr>
	 *            <td>0</td>
	 *            <td>the page is displayed at the default magnification for the
	 *            viewer.</td>
	 *            </tr>
	 *            <tr>
	 *            <td>1</td>
	 *            <td>fit page.</td>
	 *            </tr>
	 *            <tr>
	 *            <td>2</td>
	 *            <td>fit width.</td>
	 *            </tr>
	 *            <tr>
	 *            <td>3</td>
	 *            <td>fit height.</td>
	 *            </tr>
	 *            <tr>
	 *            <td>4</td>
	 *            <td>fit bounding box.</td>
	 *            </tr>
	 *            </table>
	 * @param zoom
	 *            the initial page scaling to use, in percent, if magnification
	 *            is set to 0.
	 * @return This ConversionInstruction instance.
	 * @throws IllegalArgumentException
	 *             If magnification parameter is some other value than 0-4
	 *             inclusive.
	 */
	public ConversionInstruction setPdfMagnification( int magnification, 
		int zoom ) throws IllegalArgumentException
	{
		// Validation runs before any put, so a rejected value leaves the properties unchanged.
		// Zoom has no range check.
		validateParameterRange( OfficeEngineProperties.MAGNIFICATION, magnification, 0, 4 );
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.MAGNIFICATION, magnification );
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.ZOOM, zoom );
		
		return this;
	}
	
	/**
	 * Convenience method for turning PDF archive mode on or off.
	 * 
	 * @param archiveMode
	 *            true to save file in PDF/A-1 format
	 * @return This ConversionInstruction instance.
	 */
	public ConversionInstruction setPdfArchiveMode( boolean archiveMode ) 
		throws IllegalArgumentException
	{
		// Stores 1 for PDF/A-1a or 0 for PDF 1.4, as listed at SELECT_PDF_VERSION.
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.SELECT_PDF_VERSION, ( archiveMode ? 1 : 0 ) );
		return this;
	}
	
	/**
	 * Convenience method for setting PDF image compression quality.
	 * 
	 * @param quality
	 *            If lossless conversion is turned off, this value will
	 *            determine PDF image compression information in the range of
	 *            1..100 inclusive.
	 * @return This ConversionInstruction instance.
	 * @throws IllegalArgumentException
	 *             If quality parameter is some other value
	 */
	public ConversionInstruction setPdfImageCompressionQuality( int quality ) 
		throws IllegalArgumentException
	{
		validateParameterRange( OfficeEngineProperties.QUALITY, quality, 1, 100 );
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.QUALITY, quality );
		return this;
	}
	
	/**
	 * Convenience method for initial PDF view.
	 * 
	 * @param view
	 *            The initial appearance of the document in Adobe Acrobat
	 *            Reader<br>
	 *            <table>
	 *            <tr>
	 *            <td>0</td>
	 *            <td>show pages panel</td>
	 *            </tr>
	 *            <tr>
	 *            <td>1</td>
	 *            <td>show bookmarks panel</td>
	 *            </tr>
	 *            <tr>
	 *            <td>2</td>
	 *            <td>show thumbnail pages panel</td>
	 *            </tr>
	 *            </table>
	 * @return This ConversionInstruction instance.
	 * @throws IllegalArgumentException
	 *             If view parameter is some other value than 0-2 inclusive.
	 */
	public ConversionInstruction setPdfInitialView( int view ) 
		throws IllegalArgumentException
	{
		// The range 0..2 matches the PDF_INITIAL_VIEW_* constants.
		validateParameterRange( OfficeEngineProperties.INITIAL_VIEW, view, 0, 2 );
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.INITIAL_VIEW, view );
		return this;
	}
	
	/**
	 * Convenience method for setting lossless image compression.
	 * 
	 * @param lossless
	 *            true uses lossless image compression, false uses JPEG
	 *            compression.
	 * @return This ConversionInstruction instance.
	 */
	public ConversionInstruction setPdfLosslessConversion( boolean lossless ) 
	{
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.USE_LOSSLESS_COMPRESSION, lossless );
		return this;
	}
	
	/**
	 * Convenience method for setting embedding of standard fonts.
	 * 
	 * @param embed
	 *            true to embed all standard fonts, false to embed only 11 fonts
	 * @return This ConversionInstruction instance.
	 */
	public ConversionInstruction setPdfEmbedStandardFonts( boolean embed ) 
	{
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.EMBED_STANDARD_FONTS, embed );
		return this;
	}
	
	/**
	 * Convenience method for setting watermarking.
	 * 
	 * @param watermark
	 *            a string to be shown on the background. If empty string no
	 *            watermark
	 * @return This ConversionInstruction instance.
	 */
	public ConversionInstruction setPdfWatermark( String watermark ) 
	{
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.WATERMARK, watermark );
		return this;
	}
	
	/**
	 * Convenience method for setting open in full screen mode.
	 * 
	 * @param fullScreen
	 *            true to open in full screen mode, when false, normal mode
	 * @return This ConversionInstruction instance.
	 */
	public ConversionInstruction setPdfOpenInFullScreen( boolean fullScreen ) 
	{
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.OPEN_IN_FULL_SCREEN_MODE, fullScreen );
		return this;
	}
	
	/**
	 * Convenience method for setting display title.
	 * 
	 * @param title
	 *            true to display the title of the PDF document, false to not
	 * @return This ConversionInstruction instance.
	 */
	public ConversionInstruction setPdfDisplayTitle( boolean title ) 
	{
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.DISPLAY_PDF_DOCUMENT_TITLE, title );
		return this;
	}
	
	/**
	 * Convenience method for setting hide viewer menubar.
	 * 
	 * @param hide
	 *            true to hide the menu bar of the PDF viewer, false to not
	 * @return This ConversionInstruction instance.
	 */
	public ConversionInstruction setPdfHideViewerMenubar( boolean hide ) 
	{
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.HIDE_VIEWER_MENUBAR, hide );
		return this;
	}

	/**
	 * Convenience method for setting hide viewer toolbar.
	 * 
	 * @param hide
	 *            true to hide the tool bar of the PDF viewer, false to not
	 * @return This ConversionInstruction instance.
	 */
	public ConversionInstruction setPdfHideViewerToolbar( boolean hide ) 
	{
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.HIDE_VIEWER_TOOLBAR, hide );
		return this;
	}
	
	/**
	 * Convenience method for setting the hiding of window controls.
	 * 
	 * @param hide
	 *            true to hide the window controls of the PDF viewer, false to
	 *            not
	 * @return This ConversionInstruction instance.
	 */
	public ConversionInstruction setPdfHideViewerWindowControls( boolean hide ) 
	{
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.HIDE_VIEWER_WINDOW_CONTROLS, hide );
		return this;
	}
	
	/**
	 * Convenience method for using tagged PDF.
	 * 
	 * @param tagged
	 *            true to use tagged PDF, false for default of false
	 * @return This ConversionInstruction instance.
	 */
	public ConversionInstruction setPdfTagged( boolean tagged ) 
	{
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.TAGGED_PDF, tagged );
		return this;
	}

	/**
	 * Convenience method for setting up permission options.
	 * 
	 * @param password
	 *            the restricted password. If non-null, restrictions are
	 *            enforced
	 * @return This ConversionInstruction instance.
	 */
	public ConversionInstruction setPdfRestrictPassword( String password ) 
	{
		// Permissions are enforced only when a password is given. Null stores false and a null
		// password entry.
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.RESTRICT_PERMISSIONS, (password != null) );
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.PERMISSION_PASSWORD, password );
		return this;
	}

	/**
	 * Convenience method for restricting printing.
	 * 
	 * 
	 * @param printing
	 *            <table>
	 *            <tr>
	 *            <td>0</td>
	 *            <td>Printing is not allowed.</td>
	 *            </tr>
	 *            <tr>
	 *            <td>1</td>
	 *            <td>Printing is allowed at a low resolution.</td>
	 *            </tr>
	 *            <tr>
	 *            <td>2</td>
	 *            <td>Printing is allowed at maximum resolution.</td>
	 *            </tr>
	 *            </table>
	 * @return This ConversionInstruction instance.
	 */
	public ConversionInstruction setPdfRestrictPrinting( int printing ) 
		throws IllegalArgumentException
	{
		
		// The range 0..2 matches the PDF_RESTRICTED_PRINTING_* constants.
		validateParameterRange( OfficeEngineProperties.PRINTING, printing, 0, 2 );
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.PRINTING, printing );
		return this;
	}
	
	/**
	 * Convenience method for restricting editing.
	 * 
	 * @param changes
	 *            <table>
	 *            <tr>
	 *            <td>0</td>
	 *            <td>Not allowed to perform any changes to the document apart
	 *            from those allowed by 'PrintingType'.</td>
	 *            </tr>
	 *            <tr>
	 *            <td>1</td>
	 *            <td>Allows inserting, deleting and rotating of pages.</td>
	 *            </tr>
	 *            <tr>
	 *            <td>2</td>
	 *            <td>Allow filling in of form fields.</td>
	 *            </tr>
	 *            <tr>
	 *            <td>3</td>
	 *            <td>Allow filling in of form fields and commenting.</td>
	 *            </tr>
	 *            <tr>
	 *            <td>4</td>
	 *            <td>All changes are allowed except page extraction.</td>
	 *            </tr>
	 *            </table>
	 * @return This ConversionInstruction instance.
	 */
	public ConversionInstruction setPdfRestrictEditing( int changes ) 
		throws IllegalArgumentException
	{
		
		// The range 0..4 matches the PDF_RESTRICTED_CHANGES_* constants.
		validateParameterRange( OfficeEngineProperties.CHANGES, changes, 0, 4 );
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.CHANGES, changes );
		return this;
	}
	
	/**
	 * Convenience method for restricting copying of document content.
	 * 
	 * @param restrictCopy
	 *            If true, prevent the copying of document contents.
	 * @return This ConversionInstruction instance.
	 */
	public ConversionInstruction setPdfRestrictCopy( boolean restrictCopy ) 
	{
		// The engine property enables copying, so restricting stores the inverse: true here
		// becomes false.
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.ENABLE_COPYING_OF_CONTENT, !restrictCopy );
		return this;
	}
	
	/**
	 * Convenience method for restricting text access to document content for
	 * accessibility tools.
	 * 
	 * @param restrictAllowAccessibility
	 *            If true, disables text access for accessibility tools.
	 * @return This ConversionInstruction instance.
	 */
	public ConversionInstruction setPdfRestrictAllowAccessibilty( boolean restrictAllowAccessibility ) 
	{
		// Inverted like setPdfRestrictCopy: restricting stores false for the enabling property.
		addConversionProperty( ConversionFormat.FORMAT_PDF, 
			OfficeEngineProperties.ENABLE_TEXT_ACCESS_FOR_ACCESSIBILITY_TOOLS, 
			!restrictAllowAccessibility );
		return this;
	}
	
	/**
	 * Validates that a parameter value is within range (inclusive)
	 * @param paramName the name of the parameter 
	 * @param paramValue The value of the parameter being tested 
	 * @param minValue
	 * @param maxValue
	 * @throws IllegalArgumentException If paramValue is < minValue or > maxValue 
	 */
	private void validateParameterRange( String paramName, int paramValue, 
		int minValue, int maxValue ) throws IllegalArgumentException
	{
		// Both bounds are inclusive. For example quality 0 against 1..100 throws "The 'Quality'
		// parameter must be between 1 and 100 inclusive."
		if( minValue > paramValue || paramValue > maxValue )
		{
			throw new IllegalArgumentException( "The '" + paramName 
				+ "' parameter must be between " + minValue + " and " 
				+ maxValue + " inclusive." ); 
		}
	}
	
	/**
	 * Add an office engine format conversion property.
	 * @param format the format to add the property to.
	 * @param key the name of the property
	 * @param value the value of the property.
	 */
	private void addConversionProperty( ConversionFormat format, String key, String value )
	{
		// The outer map and the per-format map are created lazily. The ConversionFormat is the
		// key, so its equals and hashCode decide which map is found. Putting props back is needed
		// only when the per-format map is new. A repeated key overwrites the earlier value.
		if( officeEngineConversionProperties == null )
			officeEngineConversionProperties = new HashMap();
		
		Map props = (Map) officeEngineConversionProperties.get( format );
		if( props == null )
			props = new HashMap();
		
		props.put( key, value );
		officeEngineConversionProperties.put( format, props );
	}
		
	/**
	 * Add an office engine format conversion property.
	 * @param format the format to add the property to.
	 * @param key the name of the property
	 * @param value the value of the property.
	 */
	private void addConversionProperty( ConversionFormat format, String key, int value )
	{
		if( officeEngineConversionProperties == null )
			officeEngineConversionProperties = new HashMap();
		
		Map props = (Map) officeEngineConversionProperties.get( format );
		if( props == null )
			props = new HashMap();
		
		// Boxed so getConversionProperties callers find Integer values, as its documentation says.
		props.put( key, new Integer( value ) );
		officeEngineConversionProperties.put( format, props );
	}

	/**
	 * Add an office engine format conversion property.
	 * @param format the format to add the property to.
	 * @param key the name of the property
	 * @param value the value of the property.
	 */
	private void addConversionProperty( ConversionFormat format, String key, boolean value )
	{
		if( officeEngineConversionProperties == null )
			officeEngineConversionProperties = new HashMap();
		
		Map props = (Map) officeEngineConversionProperties.get( format );
		if( props == null )
			props = new HashMap();
		
		// Boxed so callers find Boolean values.
		props.put( key, new Boolean( value ) );
		officeEngineConversionProperties.put( format, props );
	}
	
	
	
	/**
	 * The set of configuration items that can be used to control how OpenOffice
	 * renders to an indicated file format.
	 * <p>
	 * Access from documentation is via the utility setX methods of the main
	 * {@link ConversionInstruction} class. Access for conversion code uses
	 * {@link ConversionInstruction#getConversionProperties(ConversionFormat)}
	 * with the appropriate {@link ConversionFormat} instance.
	 * 
	 */
	public static class OfficeEngineProperties implements Serializable
	{
		// a collection of all officeEngineProperties for uniqueness assertion
		private static final Set UNIQ_SET = new HashSet();
		
		/**
		 * Runs during static initialisation, in textual order, so UNIQ_SET must stay declared
		 * above the constants or it is still null here. A repeated name throws, which makes the
		 * nested class fail to initialise.
		 */
		private static String register( String name )
		{
			if( UNIQ_SET.contains( name ) ) 
				throw new IllegalStateException( "Property is not unique:" + name );
			
			UNIQ_SET.add( name );
			return name;
		}
		
		/*
			DisplayPDFDocumentTitle (boolean)
				Display the document title in the title bar of the PDF viewer.
		*/
		public static final String DISPLAY_PDF_DOCUMENT_TITLE = 
			register( "DisplayPDFDocumentTitle" );
		
		/*
			EmbedStandardFonts (boolean)
				This property has two possible values: 
					true embed all standard fonts 
					false embed only 11 fonts 
					(Courier, Courier New, Helvetica, Helvetica Sans, Times,
					 Times New Roman, Symbol, ZapfDingbats, Wingdings, WingDings2, WingDings3). 
		*/
		public static final String EMBED_STANDARD_FONTS = register( "EmbedStandardFonts" );
		
		/*
			HideViewerMenubar (boolean)
				Hides the menubar of the PDF viewer application.
		*/
		public static final String HIDE_VIEWER_MENUBAR = register( "HideViewerMenubar" );
		
		/*
			HideViewerToolbar (boolean)
				Hides the toolbar of the PDF viewer application.
		*/
		public static final String HIDE_VIEWER_TOOLBAR = register( "HideViewerToolbar" );
		
		/*
			HideViewerWindowControls (boolean)
				Hides the user interface elements of the PDF viewer application.
		*/
		public static final String HIDE_VIEWER_WINDOW_CONTROLS = register( "HideViewerWindowControls" );
		
		/*
			InitialView (Int)
				The initial appearance of the document in Adobe® Acrobat® Reader: 
					0 - show page only 
					1 - show outline pages 
					2 - show thumbnail pages 
		*/
		public static final String INITIAL_VIEW = register( "InitialView" );
		
		/*
			OpenInFullScreenMode (boolean)
				Open the document in full-screen mode on the first screen of the PDF viewer
				application.
		*/
		public static final String OPEN_IN_FULL_SCREEN_MODE = 
			register( "OpenInFullScreenMode" );
		
		/*
			Quality (Int)
				If lossless conversion is turned off, this value will determine jpeg PDF image
				compression information in the range between 1 (low quality) and 100 (high quality).
				If lossless conversion is turned on, then this option is ignored.
		*/
		public static final String QUALITY = register( "Quality" );
		
		/*
			SelectPdfVersion (Int)
				0 PDF 1.4 
				1 PDF/A-1a 
		*/
		public static final String SELECT_PDF_VERSION = register( "SelectPdfVersion" );
		
		/*
			UseLosslessCompression (boolean)
				If you enable this option, lossless compression like zip will be applied for all images. If
				disable this option, jpg compression will be used.
		*/
		public static final String USE_LOSSLESS_COMPRESSION = 
			register( "UseLosslessCompression" );
		
		/*
			Watermark (String)
				A String value to be used as a Watermark to be shown on the background. 
		*/
		public static final String WATERMARK = register( "Watermark" );
		
		
		// **************** Initial Zoom and View ************************************
	
		/*
			Magnification (Int) 
				The initial page magnification to use when the document is opened:
				0 the page is displayed at the default magnification of the viewer 
				1 fit page 
				2 fit width 
				3 fit height 
				4 fit bounding box
		*/
		public static final String MAGNIFICATION = register( "Magnification" );
		
		/*
			Zoom (Int) 
				The initial page scaling to use, in percent, if Magnification has been set to 0.
		*/
		public static final String ZOOM = register( "Zoom" );
		
		
		// **************** Encryption Options ***************************************
		
		/*
			EncryptFile (boolean)
				Is the PDF document encrypted? If true, the User password must be provided to open
				the document.
		*/
		public static final String ENCRYPT_FILE = register( "EncryptFile" );
		
		/*
			DocumentOpenPassword (String)
				The open password specifies the user password. It is used to decrypt and display the document.
		*/
		public static final String DOCUMENT_OPEN_PASSWORD = register( "DocumentOpenPassword" );
		
		/*
			Password (String)
				The password required to open the converted Word document.
		*/
		public static final String PASSWORD = register( "Password" );
		
		
		// **************** Permission Options ***************************************
		
		/*
			UseTaggedPDF (boolean)
				Exports the document structure of the text document.
		*/
		public static final String TAGGED_PDF = register( "UseTaggedPDF" );
		
		/*
			RestrictPermissions (boolean)
				setting enforces the use of the following options.
		*/
		public static final String RESTRICT_PERMISSIONS = 
			register( "RestrictPermissions" );
		
		/*
			PermissionPassword (String)
				The permission password specifies the owner password. It allows unlimited access and control
				over the document.
		*/
		public static final String PERMISSION_PASSWORD = 
			register( "PermissionPassword" );
		
		/*
			Printing (Int)
				Number between 0 and 2 meaning 
				0 not printable 
				1 low-resolution printing
				2 printable 
		*/
		public static final String PRINTING = register( "Printing" );
		
		/*
			Changes (Int)
				Number between 0 and 4:
					0 no changes permitted 
					1 inserting/ deleting/ rotating pages 
					2 allows filling out forms 
					3 allows filling out forms and commenting 
					4 allow all changes except page extraction
		*/
		public static final String CHANGES = register( "Changes" );
		
		/*
			EnableCopyingOfContent (boolean)
				The user is enabled to duplicate the content of the document.
		*/
		public static final String ENABLE_COPYING_OF_CONTENT = 
			register( "EnableCopyingOfContent" );
		
		/*
			EnableTextAccessForAccessibilityTools (boolean)
				Setting this to true enables accessibility tools to access the text content
				of the PDF.
		*/
		public static final String ENABLE_TEXT_ACCESS_FOR_ACCESSIBILITY_TOOLS = 
			register( "EnableTextAccessForAccessibilityTools" );
	}

	/**
	 * @param groupName the name of the converter group to use.
	 */
	public ConversionInstruction setConverterGroupName( String groupName )
	{
		this.converterGroupName = groupName;
		return this;
	}
	
	/**
	 * Whether the data provider should be cleaned up.
	 */
	public boolean cleanupDataProvider()
	{
		return cleanupDataProvider;
	}
	
	public ConversionInstruction setCleanupDataProvider( boolean cleanup )
	{
		cleanupDataProvider = cleanup;
		return this;
	}

	/**
	 * @return whether this request is for conversion only
	 */
	public boolean isConvertOnly()
	{
		return convertOnly;
	}
	
	/**
	 * @see #isConvertOnly()
	 */
	public ConversionInstruction setConvertOnly( boolean convertOnly )
	{
		this.convertOnly = convertOnly;
		return this;
	}
	
	
	/**
	 * @return the converterGroupName
	 */
	public String getConverterGroupName()
	{
		return converterGroupName;
	}

	public ConversionInstruction setConversionFormats( ConversionFormat[] documentFormats )
	{
		this.conversionFormats = documentFormats;
		return this;
	}
	
	/**
	 * @param flag true if a user has requested a single document to be compressed.
	 */
	public ConversionInstruction setCompressingSingleDocument( boolean flag )
	{
		this.compressingSingleDocument = flag;
		return this;
		 
	}
	
	/**
	 * Returns the same flag as isCompressingSingleDocument.
	 */
	public boolean compressSingleDocument()
	{
		return compressingSingleDocument;
	}

	/**
	 * Sets the fields renderer. If the given field is found in the datasource
	 * then the renderer will be used to determine how it is interpreted.
	 * 
	 * @param field
	 *            The name of the field to render.
	 * @param renderer
	 *            The renderer to use when evaluating the value of the field.
	 * @return This ConversionInstruction instance.
	 */
	public ConversionInstruction setRenderer( String field, 
		FieldRenderer renderer )
	{
		// Created lazily, so getRendererRegistry stays null until a renderer is set.
		if( rendererRegistry == null )
		{
			rendererRegistry = new RendererRegistry();
		}
		rendererRegistry.setRendererByName( field, renderer );
		
		return this;
	}

	/**
	 * Sets the Class renderer. If any field of the given Class is found in the
	 * datasource then the renderer will be used to determine how it is
	 * interpreted.
	 * 
	 * @param forClass
	 *            The Class of the name of the field to render.
	 * @param renderer
	 *            The renderer to use when evaluating the value of the field.
	 * @return This ConversionInstruction instance.
	 */
	public ConversionInstruction setRenderer( Class forClass, 
		FieldRenderer renderer )
	{
		if( rendererRegistry == null )
		{
			rendererRegistry = new RendererRegistry();
		}
		rendererRegistry.setRendererByClass( forClass, renderer );
		
		return this;
	}
	
	/**
	 * @return The renderer registry to be used to populate the document.
	 */
	public RendererRegistry getRendererRegistry()
	{
		return rendererRegistry;
	}
	
	/**
	 * @return Whether this instruction has requested the given output format
	 * in the implicit or explicit conversionFormats
	 */
	public boolean includesFormat( ConversionFormat format )
	{
		// Uses the effective formats, so a format implied by the file name counts. A null format
		// throws NullPointerException once a format is present.
		ConversionFormat[] cfs = getConversionFormats();
		if( cfs != null )
		{
			for( int i = 0; i < cfs.length; i++ )
			{
				if( format.equals( cfs[ i ] ) )
					return true;
			}
		}
		return false;
	}

	/**
	 * Does this instruction declare that its output will be zipped, either
	 * because compression of a single document was requested or because more
	 * than one conversion format was requested.
	 */
	public boolean producesZippedDocument()
	{
		// Only explicit formats count, and one implied format never causes zipping. For example
		// formats {PDF, WORD} give true, and {PDF} gives false unless compressingSingleDocument is
		// set.
		return compressingSingleDocument || ( conversionFormats != null && conversionFormats.length > 1 );
	}
	
	/**
	 * Same result as Arrays.hashCode: a null array gives 0 and null elements add 0. This keeps it
	 * consistent with the Arrays.equals used in equals.
	 */
	private static int hashCode( final Object[] array )
	{
		if( array == null )
			return 0;
		final int prime = 31;
		int result = 1;
		for( int i = 0; i < array.length; i++ )
			result = prime
				* result
				+ ( ( array[ i ] == null ) ? 0 : array[ i ].hashCode() );
		return result;
	}

	public int hashCode()
	{
		final int prime = 31;
		int result = 1;

		// 1231 and 1237 are the values Boolean.hashCode returns for true and false.
		result = prime * result + ( ( cleanupDataProvider ) ? 1231 : 1237 );
		
		result = prime * result + ( ( compressingSingleDocument ) ? 1231 : 1237 );

		result = prime * result + hashCode( conversionFormats );
		
		result = prime * result + ( ( convertOnly ) ? 1231 : 1237 );
		
		result = prime * result + ( ( converterGroupName == null ) ? 0 : converterGroupName.hashCode() );
		
		// The map hash includes the nested per-format maps, so instances with equal properties
		// hash alike.
		result = prime * result + ( ( officeEngineConversionProperties == null ) ? 0
			: officeEngineConversionProperties.hashCode() );

		result = prime * result + ( ( outputFileName == null ) ? 0 : outputFileName.hashCode() );
		
		result = prime * result + hashCode( outputFileNameImpliedFormat );

		return result;
	}

	public boolean equals( Object obj )
	{
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		// An exact class match is required, so a subclass instance never equals a base instance.
		if( getClass() != obj.getClass() )
			return false;
		ConversionInstruction other = ( ConversionInstruction ) obj;

		if( cleanupDataProvider != other.cleanupDataProvider )
			return false;
		
		if( compressingSingleDocument != other.compressingSingleDocument )
			return false;

		if( !Arrays.equals( conversionFormats, other.conversionFormats ) )
			return false;
		
		if( convertOnly != other.convertOnly )
			return false;
		
		if( converterGroupName == null )
		{
			if( other.converterGroupName != null )
				return false;
		}
		else if( !converterGroupName.equals( other.converterGroupName ) )
			return false;
		
		if( officeEngineConversionProperties == null )
		{
			if( other.officeEngineConversionProperties != null )
				return false;
		}
		else if( !officeEngineConversionProperties.equals( other.officeEngineConversionProperties ) )
			return false;
		
		if( outputFileName == null )
		{
			if( other.outputFileName != null )
				return false;
		}
		else if( !outputFileName.equals( other.outputFileName ) )
			return false;
		
		if( !Arrays.equals( outputFileNameImpliedFormat, other.outputFileNameImpliedFormat ) )
			return false;

		return true;
	}
	
	
	/**
	 * Get the conversion properties for the given output format.
	 * @return A Map of the office engine conversion properties for the given 
	 * output format.  
	 * ConversionFormat.FORMAT_PDF will return the PDF configuration options.
	 * The Map values are either String for Strings, or Integer for Int, or Boolean
	 * for boolean properties.  OfficeEngineProperties defines key names for the Map.
	 * Null is a valid return value.
	 */
	public Map getConversionProperties( ConversionFormat format )
	{
		// Null when no property was ever set, or none for this format. The live per-format map is
		// returned.
		if( officeEngineConversionProperties == null )
			return null;
		
		return (Map) officeEngineConversionProperties.get( format );
	}
}
