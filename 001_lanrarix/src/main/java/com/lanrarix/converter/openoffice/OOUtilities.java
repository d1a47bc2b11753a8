package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.util.BootstrapUtilities;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.sun.star.beans.Property;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.NoSuchElementException;
import com.sun.star.container.XContentEnumerationAccess;
import com.sun.star.container.XEnumeration;
import com.sun.star.container.XEnumerationAccess;
import com.sun.star.container.XIndexAccess;
import com.sun.star.container.XNameAccess;
import com.sun.star.container.XNameContainer;
import com.sun.star.document.XDocumentInsertable;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XController;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.io.IOException;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.lang.XTypeProvider;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.sheet.XSpreadsheets;
import com.sun.star.sheet.XUsedAreaCursor;
import com.sun.star.style.XStyle;
import com.sun.star.style.XStyleFamiliesSupplier;
import com.sun.star.table.XCell;
import com.sun.star.table.XColumnRowRange;
import com.sun.star.task.ErrorCodeIOException;
import com.sun.star.text.XBookmarksSupplier;
import com.sun.star.text.XDocumentIndex;
import com.sun.star.text.XDocumentIndexesSupplier;
import com.sun.star.text.XText;
import com.sun.star.text.XTextContent;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextFieldsSupplier;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextRangeCompare;
import com.sun.star.text.XTextTable;
import com.sun.star.uno.Any;
import com.sun.star.uno.Type;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.CloseVetoException;
import com.sun.star.util.XCloseable;
import com.sun.star.util.XRefreshable;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Useful office document related routines
 */
public class OOUtilities {

	private static final Logger log = LogManager
			.getLogger(OOUtilities.class);

	/**
	 * The static settings here are read once when the class is loaded. Later property changes do
	 * not affect them.
	 */
	private static final boolean HTML_INJECT_REMOVE_TRAILING_EMPTY_PARA = DMProperties
			.getBoolean(
					"lanrarix.populator.html.injection.stripTrailingPara",
					true);

	private static final boolean REFRESH_ON_LOAD = DMProperties.getBoolean(
			"lanrarix.converter.file.load.autorefresh", true);
	private static final boolean EVENTS_REFRESH_ON_LOAD_AWAIT_EVENTS = DMProperties
			.getBoolean(
					"lanrarix.converter.events.load.autorefresh.events.awaitEvents",
					true);
	private static final long EVENTS_REFRESH_ON_LOAD_AWAIT_CHECK_DELAY_MS = DMProperties
			.getLong(
					"lanrarix.converter.events.load.autorefresh.events.checkDelayMs",
					30);
	private static final long EVENTS_REFRESH_ON_LOAD_AWAIT_MAXWAIT_MS = DMProperties
			.getLong(
					"lanrarix.converter.events.load.autorefresh.events.maxWaitMs",
					2000);

	private static final boolean EVENTS_LOAD_AWAIT_EVENTS = DMProperties
			.getBoolean(
					"lanrarix.converter.events.load.events.awaitEvents", true);
	private static final long EVENTS_LOAD_AWAIT_CHECK_DELAY_MS = DMProperties
			.getLong("lanrarix.converter.events.load.events.checkDelayMs", 30);
	private static final long EVENTS_LOAD_AWAIT_MAXWAIT_MS = DMProperties
			.getLong("lanrarix.converter.events.load.events.maxWaitMs", 2000);

	private static final boolean REFRESH_FIELDS_WITH_TOC = DMProperties
			.getBoolean("lanrarix.converter.updateFields", true);

	private static final String INSERT_DOC_REPAIR_SEQUENCE_CHARS = DMProperties
			.getString(
					"lanrarix.converter.file.insert.repairSequence.chars",
					"repair2\n");
	private static final boolean INSERT_DOC_REPAIR_SEQUENCE_NUMBERED_LISTS = DMProperties
			.getBoolean(
					"lanrarix.converter.file.insert.repairNumbered.enabled",
					true);
	private static final String PROPERTY_NAME_RUN_INSERT_EVENTS_ENGINE_MIN_VERSION = "lanrarix.converter.file.insert.events.minEngineVersion";
	/**
	 * This value is null when the property is unset, and awaitInsertEvents decides how to
	 * interpret it.
	 */
	private static final String PROPERTY_RUN_INSERT_EVENTS_ENGINE_MIN_VERSION = DMProperties
			.getString(PROPERTY_NAME_RUN_INSERT_EVENTS_ENGINE_MIN_VERSION);
	private static final long EVENTS_INSERT_AWAIT_CHECK_DELAY_MS = DMProperties
			.getLong("lanrarix.converter.file.insert.events.checkDelayMs", 30);
	private static final long EVENTS_INSERT_AWAIT_MAXWAIT_MS = DMProperties
			.getLong("lanrarix.converter.file.insert.events.maxWaitMs", 2000);

	private static final String PROPERTY_TEXT_OUTPUT_ENCODED_SETTINGS = "lanrarix.converter.format.txt.encoded.settings";
	private static final String PROPERTY_TEXT_OUTPUT_STRIP_BOM = "lanrarix.converter.format.txt.encoded.stripBOM";

	/** load a document but with default load properties */
	public static XComponent loadDoc(XComponentLoader xComponentLoader,
			String loadUrl) throws ServiceUnavailableException,
			BadDocumentException, BadDocumentLocationException {
		return loadDoc(xComponentLoader, loadUrl, null);
	}

	/** load a document but with specific load properties */
	public static XComponent loadDoc(XComponentLoader xComponentLoader,
			String loadUrl, Map loadProperties)
			throws ServiceUnavailableException, BadDocumentException,
			BadDocumentLocationException {
		// These switches are read on every call, unlike the static settings above, which are fixed
		// when the class loads.
		boolean autoRepair = DMProperties.getBoolean(
				"lanrarix.converter.file.load.autorepair");
		boolean loadReadOnly = DMProperties.getBoolean(
				"lanrarix.converter.file.load.readOnly");
		boolean disableMacros = DMProperties.getBoolean(
				"lanrarix.converter.file.load.disableMacros");

		boolean workVisibly = DMProperties.getBoolean(
				"lanrarix.converter.file.load.workVisibly", false);

		// UNO errors are mapped by type. IOException becomes BadDocumentLocationException,
		// IllegalArgumentException becomes BadDocumentException, and any UNO RuntimeException
		// becomes ServiceUnavailableException.
		XComponent doc = null;
		try {
			ArrayList loadPropsList = new ArrayList();
			PropertyValue pv = new PropertyValue();
			pv.Name = "Hidden";
			pv.Value = workVisibly ? Boolean.FALSE : Boolean.TRUE;
			loadPropsList.add(pv);
			if (loadReadOnly) {
				pv = new PropertyValue();
				pv.Name = "ReadOnly";
				pv.Value = Boolean.TRUE;
				loadPropsList.add(pv);
			}
			if (autoRepair) {
				pv = new PropertyValue();
				pv.Name = "RepairPackage";
				pv.Value = Boolean.TRUE;
				loadPropsList.add(pv);
			}
			if (disableMacros) {
				pv = new PropertyValue();
				pv.Name = "MacroExecutionMode";
				pv.Value = new Short((short) 0);
				loadPropsList.add(pv);
			}
			// Caller properties are appended after the built-in ones, in the map's key order.
			// Their keys must be Strings.
			if (loadProperties != null) {
				addProperties(loadPropsList,
						loadProperties);
			}
			PropertyValue[] loadProps = new PropertyValue[loadPropsList.size()];
			loadPropsList.toArray(loadProps);

			doc = xComponentLoader.loadComponentFromURL(loadUrl,
					"_blank", 0, loadProps);

			// Load waiting and refresh waiting have separate switches and timings. Each listener
			// is cleaned up before the next step starts.
			if (EVENTS_LOAD_AWAIT_EVENTS) {
				LanrarixDocumentEventListener ddel = null;
				try {
					ddel = new LanrarixDocumentEventListener("loadDoc1",
							EVENTS_LOAD_AWAIT_CHECK_DELAY_MS,
							EVENTS_LOAD_AWAIT_MAXWAIT_MS, doc);
					LanrarixDocumentEventListener.awaitLayout(ddel);
				} finally {
					LanrarixDocumentEventListener.cleanup(ddel);
				}
			}

			if (REFRESH_ON_LOAD) {
				// refresh all fields
				XRefreshable refr = (XRefreshable) UnoRuntime.queryInterface(
						XRefreshable.class, doc);
				if (refr != null) { // will fail on spreadsheets
					// ddel stays null when refresh waiting is off, and awaitRefresh and cleanup
					// are still called with that null.
					LanrarixDocumentEventListener ddel = null;
					try {
						if (EVENTS_REFRESH_ON_LOAD_AWAIT_EVENTS) {
							ddel = new LanrarixDocumentEventListener(
									"refresh1",
									EVENTS_REFRESH_ON_LOAD_AWAIT_CHECK_DELAY_MS,
									EVENTS_REFRESH_ON_LOAD_AWAIT_MAXWAIT_MS,
									doc);
						}

						refr.refresh();

						LanrarixDocumentEventListener.awaitRefresh(ddel);

					} finally {
						LanrarixDocumentEventListener.cleanup(ddel);
					}
				}
			}
			return doc;
		} catch (com.sun.star.io.IOException e) {
			// A URL does not appear to reference an existing resource
			// (or that resource is corrupt or not recognized)
			throw new BadDocumentLocationException(
					"Unexpected error from Open Office", e);
		} catch (com.sun.star.lang.IllegalArgumentException e) {
			// Unrecognized or faulty document
			throw new BadDocumentException(
					"Unexpected error from Open Office", e);
		} catch (com.sun.star.uno.RuntimeException e) { // includes
														// com.sun.star.lang.DisposedException
			if (doc != null) {
				try {
					closeDoc(doc);
				} catch (ServiceUnavailableException e2) {
					log.warn("Unable to close document after load error", e2);
				}
			}
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		}

	}

	/** store a document */
	public static void storeDocComponent(XComponent xDoc, String storeUrl,
			ConversionFormat format) throws ServiceUnavailableException,
			BadFormatException {
		storeDocComponent(xDoc, storeUrl, format, null);
	}

	/** store a document with specific properties */
	public static void storeDocComponent(XComponent xDoc, String storeUrl,
			ConversionFormat format, Map conversionProperties)
			throws ServiceUnavailableException, BadFormatException {

		XStorable xStorable = (XStorable) UnoRuntime.queryInterface(
				XStorable.class, xDoc);
		// BOM stripping applies only to encoded text output. It defaults to on when the configured
		// encoding starts with "UTF8", and the strip property can override that either way.
		boolean stripBOM = false;

		ArrayList props = new ArrayList();
		PropertyValue storeProp = new PropertyValue();
		storeProp.Name = "Overwrite";
		storeProp.Value = Boolean.TRUE;
		props.add(storeProp);
		storeProp = new PropertyValue();
		storeProp.Name = "FilterName";
		storeProp.Value = FormatStrings.getFormatString(format);
		props.add(storeProp);

		if (format.equals(ConversionFormat.FORMAT_TEXT)
				&& FormatStrings.outputEncodedText()) {
			String encoding = DMProperties
					.getString(PROPERTY_TEXT_OUTPUT_ENCODED_SETTINGS);
			// An empty encoding setting adds no FilterOptions and leaves stripBOM false.
			if (!StringUtilities.isEmpty(encoding)) {
				storeProp = new PropertyValue();
				storeProp.Name = "FilterOptions";
				storeProp.Value = encoding;
				boolean stripEnabled = DMProperties.getBoolean(
						PROPERTY_TEXT_OUTPUT_STRIP_BOM,
						encoding.startsWith("UTF8"));
				if (stripEnabled) {
					stripBOM = true;
				}
				props.add(storeProp);
			}
		}

		// Conversion properties are used only for PDF, as a nested FilterData array, and for Word,
		// as top-level store properties. Other formats ignore them.
		if (conversionProperties != null) {
			if (format.equals(ConversionFormat.FORMAT_PDF)) {
				storeProp = new PropertyValue();
				storeProp.Name = "FilterData";
				storeProp.Value = getFilterDataProperties(format,
						conversionProperties);
				props.add(storeProp);
			}
			else if (format.equals(ConversionFormat.FORMAT_WORD)) {
				addProperties(props, conversionProperties);
			}
		}
		PropertyValue[] storeProps = new PropertyValue[props.size()];
		props.toArray(storeProps);

		// A component that cannot be stored fails with ServiceUnavailableException naming the URL.
		if (xStorable != null) {
			try {
				xStorable.storeToURL(storeUrl, storeProps);
				if (stripBOM) {

					// The BOM is stripped from the stored file afterwards, using the path part of
					// storeUrl with its escaped spaces restored (StringUtilities.fileToURLString escapes
					// only spaces). A failure here surfaces as java.io.IOException after the document
					// has already been written.
					FileUtilities.stripByteOrderMark(new File(new URL(storeUrl)
							.getFile().replace("%20", " ")));
				}
			} catch (ErrorCodeIOException e) {
				// Error code 2074 is reported as BadFormatException. Every other code becomes
				// ServiceUnavailableException, with the code included in the message.
				if (2074 == e.ErrCode) {
					throw new BadFormatException(
							"Error saving: format not supported:"
									+ format.getFormatName(), e);
				} else {
					throw new ServiceUnavailableException(
							"Error saving " + format.getFormatName() + " ["
									+ e.ErrCode + "]", e);
				}
			} catch (com.sun.star.io.IOException e) {
				throw new ServiceUnavailableException(
						"Error storing document", e);
			} catch (java.io.IOException e) {
				throw new ServiceUnavailableException(
						"Error storing document", e);
			}

		} else {
			throw new ServiceUnavailableException("Error storing document: "
					+ storeUrl);
		}
	}

	/**
	 * Appends one PropertyValue for each map entry, in key iteration order. Keys must be Strings,
	 * and a null map adds nothing.
	 */
	private static void addProperties(List existingProperties,
			Map newProperties) {
		if (newProperties != null) {
			Iterator iterator = newProperties.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				PropertyValue prop = new PropertyValue();
				prop.Name = key;
				prop.Value = newProperties.get(key);
				existingProperties.add(prop);
			}
		}
	}

	/**
	 * Returns null for a null map. Otherwise it returns an array sized to the map and filled in
	 * key iteration order.
	 */
	private static PropertyValue[] getFilterDataProperties(
			ConversionFormat format, Map conversionProperties) {

		PropertyValue[] filterData = null;
		if (conversionProperties != null) {
			filterData = new PropertyValue[conversionProperties.size()];
			Iterator iterator = conversionProperties.keySet().iterator();
			int index = 0;
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				filterData[index] = new PropertyValue();
				filterData[index].Name = key;
				filterData[index].Value = conversionProperties.get(key);
				index++;
			}
		}
		return filterData;
	}

	/**
	 * update all TOCs in the document and refresh all fields
	 */
	public static void updateTOC(XComponent doc)
			throws ServiceUnavailableException {
		// Refresh sequence fields (including TOC sequences)
		if (REFRESH_FIELDS_WITH_TOC) {

			// Text fields are refreshed before the indexes so that index entries see current field
			// values.
			XTextFieldsSupplier xTextFieldsSupplier = (XTextFieldsSupplier) UnoRuntime
					.queryInterface(XTextFieldsSupplier.class, doc);
			if (xTextFieldsSupplier != null) {
				XEnumerationAccess xEnumerationAccess = xTextFieldsSupplier
						.getTextFields();
				if (xEnumerationAccess != null) {
					XRefreshable xRefreshable = (XRefreshable) UnoRuntime
							.queryInterface(XRefreshable.class,
									xEnumerationAccess);
					if (xRefreshable != null) {
						xRefreshable.refresh();
					}
				}
			}
		}
		XDocumentIndexesSupplier supplier = null;
		XIndexAccess indexAccess = null;
		try {
			supplier = (XDocumentIndexesSupplier) UnoRuntime.queryInterface(
					XDocumentIndexesSupplier.class, doc);
			// Components that do not supply document indexes return here, after the field refresh
			// above has already run.
			if (supplier == null) {
				return;
			}
			indexAccess = supplier.getDocumentIndexes();
			// update every index twice
			for (int j = 0; j < 2; ++j) {
				// The count is read again on each pass. Every index update is followed by a
				// refresh of the whole document, so the second pass works on the document as
				// changed by the first.
				int count = indexAccess.getCount();
				if (count > 0) {
					for (int i = 0; i < count; ++i) {
						Object objectIndex = indexAccess.getByIndex(i);
						if (objectIndex != null) {
							XDocumentIndex index = (XDocumentIndex) UnoRuntime
									.queryInterface(XDocumentIndex.class,
											objectIndex);
							index.update();
							((XRefreshable) UnoRuntime.queryInterface(
									XRefreshable.class, doc)).refresh();
						}
					}
				}
			}
		} catch (com.sun.star.lang.WrappedTargetException e) {
			throw new ServiceUnavailableException("Error updating TOC", e);

		} catch (com.sun.star.lang.IndexOutOfBoundsException e) {
			throw new ServiceUnavailableException("Error updating TOC", e);

		} catch (com.sun.star.uno.RuntimeException e) { // includes
														// com.sun.star.lang.DisposedException
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		}
	}

	/** Close the doc and its containing frame. */
	public static void closeDoc(XComponent doc)
			throws ServiceUnavailableException {

		XModel xModel = (XModel) UnoRuntime.queryInterface(XModel.class, doc);
		try {
			if (xModel != null) {
				XCloseable xCloseable = (XCloseable) UnoRuntime
						.queryInterface(XCloseable.class, xModel);
				if (xCloseable != null) {
					try {
						// A veto is only logged, so the document may still be open when this
						// returns.
						xCloseable.close(false);
					} catch (CloseVetoException e) {
						log.warn("Document close was vetoed", e);
					}
				} else {
					// A model without XCloseable is disposed directly. A component that is not an
					// XModel is left untouched.
					XComponent xDisposeable = (XComponent) UnoRuntime
							.queryInterface(XComponent.class, xModel);
					xDisposeable.dispose();
				}
			}
		} catch (com.sun.star.uno.RuntimeException e) { // includes
														// com.sun.star.lang.DisposedException
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		}
	}

	/** spit out the plain text in this document */
	public static String getPlainText(XComponent doc)
			throws ServiceUnavailableException {
		try {
			XTextDocument xTextDocument = (XTextDocument) UnoRuntime
					.queryInterface(XTextDocument.class, doc);
			XText xText = xTextDocument.getText();

			// Selecting from the start to the end of the main text returns the body only. Header
			// and footer text is not part of this XText.
			XTextCursor cursor = xText.createTextCursor();
			cursor.gotoStart(false); // go to beginning of document
			cursor.gotoEnd(true); // select all text
			return cursor.getString();
		} catch (com.sun.star.uno.RuntimeException e) { // includes
														// com.sun.star.lang.DisposedException
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		}
	}

	/**
	 * Debug helper that prints each UNO type the object reports to standard output. Objects
	 * without XTypeProvider print nothing.
	 */
	static void dumpOOTypeInterfaces(Object o) {
		Object o2 = UnoRuntime.queryInterface(XTypeProvider.class, o);
		if (o2 != null) {
			Type[] types = ((XTypeProvider) o2).getTypes();
			for (int j = 0; j < types.length; j++) {
				System.out.println("SUPPORTS:" + types[j].getTypeName());
			}
		}
	}

	static void dumpOOProperties(Object o) {
		XPropertySet set = (XPropertySet) UnoRuntime.queryInterface(
				XPropertySet.class, o);
		if (set != null) {
			Property[] props = set.getPropertySetInfo().getProperties();
			if (props != null) {
				for (int i = 0; i < props.length; i++) {
					System.out.println("Property:" + props[i].Name);
				}
			}
		}
	}

	/**
	 * dump out the names of the services supported by the given component
	 */
	public static void dumpSupportedServices(Object comp) {
		XServiceInfo xsi = (XServiceInfo) UnoRuntime.queryInterface(
				XServiceInfo.class, comp);
		if (xsi == null) {
			System.out.println("NO SERVICES");
		} else {
			String[] names = xsi.getSupportedServiceNames();
			System.out.println(xsi.getImplementationName() + "supports:");
			for (int i = 0; i < names.length; i++) {
				System.out.println("  " + names[i]);
			}
		}
	}

	/**
	 * Walks the configuration tree from path, starting at the root when path is null. It prints
	 * leaf values whose names contain any of searchForKeys and whose values contain any of
	 * searchForVals, both compared case-insensitively. A null filter matches everything. Non-leaf
	 * nodes are recursed into whatever their names, since only leaves are filtered.
	 */
	public static void dumpConfigurationSettings(XComponentContext xcc,
			String path, String[] searchForKeys, String[] searchForVals)
			throws Exception {
		String configProviderClass = "com.sun.star.configuration.ConfigurationProvider";
		XMultiServiceFactory xmsFactory = (XMultiServiceFactory) UnoRuntime
				.queryInterface(
						XMultiServiceFactory.class,
						xcc.getServiceManager().createInstanceWithContext(
								configProviderClass, xcc));
		if (xmsFactory != null) {
			String configAccessClass = "com.sun.star.configuration.ConfigurationAccess";
			PropertyValue[] properties = new PropertyValue[1];
			properties[0] = new PropertyValue();
			properties[0].Name = "nodepath";
			properties[0].Value = (path == null ? "/" : path);
			try {
				Object configReadAccessObject = xmsFactory
						.createInstanceWithArguments(configAccessClass,
								properties);
				XNameAccess xConfigNameAccess = (XNameAccess) UnoRuntime
						.queryInterface(XNameAccess.class,
								configReadAccessObject);

				String[] configNames = xConfigNameAccess.getElementNames();
				for (int i = 0; i < configNames.length; i++) {
					Object element = xConfigNameAccess.getByName(configNames[i]);

					boolean nameMatchesFilter = true;
					if (searchForKeys != null) {
						nameMatchesFilter = false;
						String lowerCaseName = configNames[i].toLowerCase();
						for (int j = 0; j < searchForKeys.length; j++) {
							if (lowerCaseName.indexOf(searchForKeys[j]
									.toLowerCase()) != -1) {
								nameMatchesFilter = true;
								break;
							}
						}
					}

					if (element instanceof String || element instanceof Boolean
							|| element instanceof Number
							|| element instanceof Character
							|| element instanceof CharSequence) {
						if (nameMatchesFilter) {
							String value = String.valueOf(element);
							boolean valueMatchesFilter = true;
							if (searchForVals != null) {
								valueMatchesFilter = false;
								String lowerCaseVal = value.toLowerCase();
								for (int j = 0; j < searchForVals.length; j++) {
									if (lowerCaseVal.indexOf(searchForVals[j]
											.toLowerCase()) != -1) {
										valueMatchesFilter = true;
										break;
									}
								}
							}
							if (valueMatchesFilter) {
								System.out.println(path + "/" + configNames[i]
										+ ": " + element);
							}
						}
					} else if (element instanceof String[]) {
						if (nameMatchesFilter) {
							String value = Arrays.asList(
									(String[]) (String[]) element).toString();
							boolean valueMatchesFilter = true;
							if (searchForVals != null) {
								valueMatchesFilter = false;
								String lowerCaseVal = value.toLowerCase();
								for (int j = 0; j < searchForVals.length; j++) {
									if (lowerCaseVal.indexOf(searchForVals[j]
											.toLowerCase()) != -1) {
										valueMatchesFilter = true;
										break;
									}
								}
							}
							if (valueMatchesFilter) {
								System.out.println(path + "/" + configNames[i]
										+ ": " + value);
							}
						}
					} else if (element instanceof Any) {
						// not supported
					} else {
						// With a null path, the child path is just the node name.
						dumpConfigurationSettings(xcc, (path == null ? ""
								: path + "/")
								+ configNames[i], searchForKeys, searchForVals);
					}
				}

			} catch (com.sun.star.uno.Exception e) {
				// Errors carrying the leaf-value or "cannot find" messages end this node quietly.
				// Any other error is rethrown.
				if (e.getMessage() == null
						|| e.getMessage().indexOf(
								"there is a leaf value at nodepath") == -1) {
                    throw e;
                }
			} catch (com.sun.star.uno.RuntimeException e) {
				if (e.getMessage() == null
						|| e.getMessage().indexOf("cannot find") == -1) {
                    throw e;
                }
			}
		}

	}

	/**
	 * @param xcc
	 *            XComponentContext
	 * @param settings
	 *            String[] containing full paths to settings (e.g.
	 *            /org.openoffice.Office.Common/Help/StartCenter/ShowIntro)
	 * @return List containing found values where possible.
	 * @throws com.sun.star.uno.Exception
	 *             if the engine does not support configuration queries
	 */
	@SuppressWarnings("unchecked")
	public static List getConfigurationSettings(XComponentContext xcc,
			String[] settings) throws com.sun.star.uno.Exception {
		List configParamValues = new ArrayList();
		if (settings == null || settings.length == 0) {
			return configParamValues;
		}

		String configProviderClass = "com.sun.star.configuration.ConfigurationProvider";
		XMultiServiceFactory xmsFactory = (XMultiServiceFactory) UnoRuntime
				.queryInterface(
						XMultiServiceFactory.class,
						xcc.getServiceManager().createInstanceWithContext(
								configProviderClass, xcc));
		if (xmsFactory == null) {
			throw new com.sun.star.uno.Exception(
					"Engine does not support the configuration query");
		}
		String configAccessClass = "com.sun.star.configuration.ConfigurationAccess";
		// The single nodepath argument array is reused, with its value reset for each setting.
		PropertyValue[] properties = new PropertyValue[1];
		properties[0] = new PropertyValue();
		properties[0].Name = "nodepath";

		// Each setting is split at its last slash, so "/a/b/Name" reads item "Name" under node
		// "/a/b". A setting with no slash uses the whole string as the node and an empty item
		// name.
		for (int i = 0; i < settings.length; i++) {
			int lastSlashIdx = settings[i].lastIndexOf("/");
			String path;
			String item;
			if (lastSlashIdx == -1) {
				path = settings[i];
				item = "";
			} else {
				path = settings[i].substring(0, lastSlashIdx);
				item = settings[i].substring(lastSlashIdx + 1);
			}
			properties[0].Value = path;
			try {
				Object configReadAccessObject = xmsFactory
						.createInstanceWithArguments(configAccessClass,
								properties);
				XNameAccess xConfigNameAccess = (XNameAccess) UnoRuntime
						.queryInterface(XNameAccess.class,
								configReadAccessObject);

				Object element = xConfigNameAccess.getByName(item);

				// Null values and unknown types add null, while values of type Any add no entry.
				if (element == null) {
					configParamValues.add(null);
				} else if (element instanceof String || element instanceof Boolean
						|| element instanceof Number
						|| element instanceof Character
						|| element instanceof CharSequence) {
					configParamValues.add(String.valueOf(element));
				} else if (element instanceof String[]) {
					configParamValues.add(Arrays.asList(
							(String[]) (String[]) element).toString());
				} else if (element instanceof Any) {
					// not supported
				} else {
					log
							.warn("Unknown result type for config param ["
									+ path + "] :"
									+ element.getClass().getName());
					configParamValues.add(null);
				}
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.warn("can't read office engine configuration setting:"
							+ path + "/" + item);
				}
				// A read failure adds null instead of stopping the loop. The warning is written
				// only when debug logging is on.
				configParamValues.add(null);
			}
		}

		return configParamValues;
	}

	/** query a doc and return its page count. Zero if not found */
	public static int getPageCount(XComponent doc)
			throws ServiceUnavailableException {

		// Text documents use the controller's PageCount and spreadsheets use the sheet count.
		// Drawings use the draw page count, or 1 when no page collection is returned. Anything
		// else gives 0.
		int count = 0;

		// try as a TEXT doc first
		XTextDocument xTextDocument = (XTextDocument) UnoRuntime
				.queryInterface(XTextDocument.class, doc);
		if (xTextDocument != null) {
			count = getPageCountDocument(xTextDocument);
		} else { // not a text doc so try others...
			XSpreadsheetDocument xSheetDoc = (XSpreadsheetDocument) UnoRuntime
					.queryInterface(XSpreadsheetDocument.class, doc);
			if (xSheetDoc != null) {
				count = getPageCountSpreadsheet(xSheetDoc);
			} else {
				XDrawPagesSupplier xDrawPagesSupplier = (XDrawPagesSupplier) UnoRuntime
						.queryInterface(XDrawPagesSupplier.class, doc);
				if (xDrawPagesSupplier != null) {
					count = xDrawPagesSupplier.getDrawPages() == null ? 1
							: xDrawPagesSupplier.getDrawPages().getCount();
				}
			}
		}
		if (count < 0) {
			count = 0;
		}
		return count;
	}

	@SuppressWarnings("unused")
	public static int getPageCountDocument(XTextDocument xTextDocument)
			throws ServiceUnavailableException {
		try {
			XController xController = xTextDocument.getCurrentController();

			XPropertySet xPropertySet = (XPropertySet) UnoRuntime
					.queryInterface(XPropertySet.class, xController);
			long start = System.currentTimeMillis();
			// PageCount comes from the current controller, so it reflects the layout at the time
			// of the call. It goes through String.valueOf so that any numeric wrapper parses, and
			// a non-numeric value gives 0 instead of an exception.
			String pageCountString = String.valueOf(xPropertySet
					.getPropertyValue("PageCount"));
			if (log.isDebugEnabled()) {
				log.debug("Get page count took:"
						+ (System.currentTimeMillis() - start));
			}
			int pageCount = Integer.parseInt(pageCountString);
			return pageCount;
		} catch (NumberFormatException e) {
			log.error("Unable to get page count", e);
			return 0;
		} catch (com.sun.star.uno.RuntimeException e) {
			// includes com.sun.star.lang.DisposedException
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		} catch (com.sun.star.beans.UnknownPropertyException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		} catch (com.sun.star.lang.WrappedTargetException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		}
	}

	/** get a page count from a spreadsheet. Not very good :-\ */
	public static int getPageCountSpreadsheet(XSpreadsheetDocument doc)
			throws ServiceUnavailableException {
		// This counts sheets with content, not printed pages. A sheet counts when its used area is
		// larger than one cell, or when A1 has a non-empty formula.
		int count = 0;
		try {
			if (doc != null) {
				XSpreadsheet firstSheet = null;
				XSpreadsheets sheets = doc.getSheets();
				String[] tabNames = sheets == null ? null : sheets
						.getElementNames();
				if (tabNames != null) {
					for (int i = 0; i < tabNames.length; i++) {
						XSpreadsheet xs = (XSpreadsheet) UnoRuntime
								.queryInterface(XSpreadsheet.class, sheets
										.getByName(tabNames[i]));

						if (xs != null) {
							// firstSheet is set only when the sheet at index 0 is an XSpreadsheet.
							// Otherwise no blank cell is injected.
							if (i == 0) {
								firstSheet = xs;
							}
							XUsedAreaCursor xuac = (XUsedAreaCursor) UnoRuntime
									.queryInterface(XUsedAreaCursor.class, xs
											.createCursor());
							xuac.gotoEndOfUsedArea(true);
							XColumnRowRange xcrr = (XColumnRowRange) UnoRuntime
									.queryInterface(XColumnRowRange.class, xuac);
							int cols = xcrr.getColumns().getCount();
							int rows = xcrr.getRows().getCount();

							// Forget about sheets with only one cell in them
							// unless they have
							// some text in the cell.
							if (cols > 1 || rows > 1) {
								++count;
							} else { // there's one cell, just check it quickly
								XCell cell = null;
								try {
									cell = xs.getCellByPosition(0, 0);
									if (cell != null
											&& !StringUtilities
													.isEmpty(cell.getFormula())) {
										++count;
									}
								} catch (com.sun.star.lang.IndexOutOfBoundsException e1) {
									// shouldn't happen but...
								}
							}
						}
					}
				}
				// a blank spreadsheet gets a blank cell injected
				if (count == 0
						&& firstSheet != null
						&& DMProperties
								.getBoolean(
										"lanrarix.converter.sheets.repair.injectBlankCellInBlankDocument",
										true)) {
					// When no sheet counted, a single space is written to A1 of the first sheet
					// unless the property turns this off. This method therefore changes the
					// document as well as measuring it.
					XCell cell;
					try {
						cell = firstSheet.getCellByPosition(0, 0);
						if (cell != null) {
							cell.setFormula(" ");
						}
					} catch (com.sun.star.lang.IndexOutOfBoundsException e) {
						// shouldn't happen
					}

				}
			}
		} catch (com.sun.star.container.NoSuchElementException e) {
			// shouldn't happen
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		} catch (com.sun.star.lang.WrappedTargetException e) {
			// shouldn't happen
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		}

		// The result is never below 1, even for a workbook with no sheets.
		return count == 0 ? 1 : count;
	}

	/**
	 * This method will find header and footer text and also table text and
	 * delimit it.
	 *
	 * @param doc
	 *            a Document component upon which to operate.
	 * @param tableCellDelim
	 *            tab or | to delimit table cell text. This must be specified
	 *            because this method has no knowledge if it is writing this out
	 *            as a csv (tab) or tagged format (|)
	 * @param includeHeaderFooterText
	 *            should this method also search for text in headers and
	 *            footers?
	 * @return The text associated with a document
	 * @exception ServiceUnavailableException
	 *                indicates an internal error.
	 */
	public static String getStructuredText(XComponent doc,
			String tableCellDelim, boolean includeHeaderFooterText)
			throws ServiceUnavailableException {
		// Header and footer lines come first, once for each page style in use, as "header=..." and
		// "footer=...". A style with no header or footer text shows the literal "null".
		try {

			StringBuffer sb = new StringBuffer();

			// get the header / footer stuff...
			if (includeHeaderFooterText) {
				XStyleFamiliesSupplier styleSupplier = (XStyleFamiliesSupplier) UnoRuntime
						.queryInterface(XStyleFamiliesSupplier.class, doc);

				com.sun.star.container.XNameAccess xna = styleSupplier
						.getStyleFamilies();
				XNameContainer xFamily = (XNameContainer) UnoRuntime
						.queryInterface(XNameContainer.class, xna
								.getByName("PageStyles"));
				if (xFamily != null) {
					String[] xFamilyNames = xFamily.getElementNames();
					for (int i = 0; i < xFamilyNames.length; i++) {
						XStyle xStyle = (XStyle) UnoRuntime.queryInterface(
								XStyle.class, xFamily.getByName(xFamilyNames[i]));
						XPropertySet xStyleProps = (XPropertySet) UnoRuntime
								.queryInterface(XPropertySet.class, xStyle);

						if (xStyle.isInUse()) {
							XText xHeaderText = (XText) UnoRuntime
									.queryInterface(XText.class, xStyleProps
											.getPropertyValue("HeaderText"));
							String header = xHeaderText == null ? "null"
									: xHeaderText.getString();
							sb.append("header=" + header).append('\n');
							XText xFooterText = (XText) UnoRuntime
									.queryInterface(XText.class, xStyleProps
											.getPropertyValue("FooterText"));
							String footer = xFooterText == null ? "null"
									: xFooterText.getString();
							sb.append("footer=" + footer).append('\n');
						}
					}
				}
			}

			// now get the main body text
			XTextDocument xTextDocument = (XTextDocument) UnoRuntime
					.queryInterface(XTextDocument.class, doc);
			XText xText = xTextDocument.getText();
			getStructuredTextBody(xText, tableCellDelim, sb);
			return sb.toString();
		} catch (com.sun.star.uno.RuntimeException e) { // includes
														// com.sun.star.lang.DisposedException
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		} catch (com.sun.star.container.NoSuchElementException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		} catch (com.sun.star.lang.WrappedTargetException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		} catch (UnknownPropertyException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		}
	}

	/**
	 * This method does all the recursive work of getStructuredText()
	 *
	 * @param obj
	 *            The object which must support XEnumerationAccess
	 * @param tableCellDelim
	 *            what do we delimit table cells by?
	 * @param sbAppendTo
	 *            the String Buffer to append to
	 */
	public static void getStructuredTextBody(Object obj,
			String tableCellDelim, StringBuffer sbAppendTo)
			throws com.sun.star.container.NoSuchElementException,
			com.sun.star.lang.WrappedTargetException {

		// cast Object "obj" to XEnumerationAccess
		XEnumerationAccess xEnumerationAccess = (XEnumerationAccess) UnoRuntime
				.queryInterface(XEnumerationAccess.class, obj);

		// make sure we have one
		if (xEnumerationAccess == null) {
			// Objects without an enumeration contribute nothing. The recursion below relies on
			// this for anchored content that has no paragraphs.
			return;
		}

		// get an enumeration of paragraphs
		XEnumeration xParagraphEnumeration = xEnumerationAccess
				.createEnumeration();

		// loop through the paragraphs and print their contents
		while (xParagraphEnumeration.hasMoreElements()) {
			XTextContent xTextElement;

			// get the next text element, which may be a paragraph, a TextTable,
			// a TextFrame or something else
			xTextElement = (XTextContent) UnoRuntime.queryInterface(
					XTextContent.class, xParagraphEnumeration.nextElement());

			// detect implementation of TextTable and other interfaces
			XServiceInfo xServiceInfo = (XServiceInfo) UnoRuntime
					.queryInterface(XServiceInfo.class, xTextElement);

			// Tables are written row by row. With delimiter "|", a table with A1="a", B1="b",
			// A2="c", B2="d" becomes "|a|b|\n|c|d|\n". Elements that are neither tables nor
			// paragraphs add nothing.
			if (xServiceInfo.supportsService("com.sun.star.text.TextTable")) {
				// get TextTable interface
				XTextTable table = (XTextTable) UnoRuntime.queryInterface(
						XTextTable.class, xTextElement);

				// get all(!) cell names
				String[] cellNames = table.getCellNames();

				// print entries
				String currentRowRef = null;

				// Loop through each cell

				for (int i = 0; i < cellNames.length; i++) {
					String cellName = cellNames[i];
					// get a text item from each cell
					XCell cell = table.getCellByName(cellName);

					// Row changes are detected from the digits of the cell name ("B12" gives row
					// "12"), so this relies on getCellNames listing cells row by row. The first
					// cell of a new row closes the previous row with "|\n".
					if (!splitCellName(cellName).row.equals(currentRowRef)) {
						if (currentRowRef != null) {
							sbAppendTo.append("|\n");
                        }
						currentRowRef = splitCellName(cellName).row;
					}

					XText text = (XText) UnoRuntime.queryInterface(XText.class,
							cell);
					XEnumerationAccess textEnum = (XEnumerationAccess) UnoRuntime
							.queryInterface(XEnumerationAccess.class, text);

					// Get an enumeration of Text Paragraphs (inside the
					// tables!!!
					XEnumeration xTableParEnum = textEnum.createEnumeration();

					// The delimiter is written only when the cell yields its first paragraph, so a
					// cell with no paragraphs adds nothing at all. Paragraphs after the first are
					// joined with "[CR]".
					boolean openCellDelimWritten = false;
					XTextRange xTextPortion;
					boolean first = true;

					// Loop through each paragraph.
					while (xTableParEnum.hasMoreElements()) {
						// get the first/next text element, standard
						// introspection via UNO
						xTextPortion = (XTextRange) UnoRuntime.queryInterface(
								XTextRange.class, xTableParEnum.nextElement());

						if (!openCellDelimWritten) {
							openCellDelimWritten = true;
							sbAppendTo.append(tableCellDelim);
						}

						// mark the paragraph end in OOo as a CR
						if (!first) {
							sbAppendTo.append("[CR]");
                        }
						if (xTextPortion != null) {
							sbAppendTo.append(xTextPortion.getString());
                        }
						first = false;
					}

				}
				// This closes the last row. A table with no cells still writes this single "|\n".
				sbAppendTo.append("|\n");
			} else if (xServiceInfo
					.supportsService("com.sun.star.text.Paragraph")) {
				// cast this generic text element to XEnumerationAccess (it must
				// be that!)
				XEnumerationAccess xParaEnumerationAccess = (XEnumerationAccess) UnoRuntime
						.queryInterface(XEnumerationAccess.class, xTextElement);

				XEnumeration xTextPortionEnum = xParaEnumerationAccess
						.createEnumeration();
				// loop through all character regions of this paragraph
				while (xTextPortionEnum.hasMoreElements()) {
					XTextRange xTextPortion;
					// get the first/next text portion from the enumeration,
					// standard introspection via UNO
					xTextPortion = (XTextRange) UnoRuntime.queryInterface(
							XTextRange.class, xTextPortionEnum.nextElement());

					// append the text portion
					sbAppendTo.append(xTextPortion.getString());
				}
				// Text content anchored in the paragraph is walked recursively, after the
				// paragraph's own text and its line break.
				sbAppendTo.append('\n');

				// double loop for catching embedded objects
				XContentEnumerationAccess xcen = (XContentEnumerationAccess) UnoRuntime
						.queryInterface(XContentEnumerationAccess.class,
								xTextElement);
				if (xcen != null) {
					String[] avail = xcen.getAvailableServiceNames();
					for (int i = 0; i < avail.length; i++) {
						if ("com.sun.star.text.TextContent".equals(avail[i])) {
							XEnumeration en = xcen
									.createContentEnumeration("com.sun.star.text.TextContent");
							while (en.hasMoreElements()) {
								Object o2 = en.nextElement();
								getStructuredTextBody(o2, tableCellDelim,
										sbAppendTo);

							}
						}

					}

				}

			}
		}
	}

	/**
	 * @param doc
	 * @param bookmarkName
	 *            for example "dmSubT1" (case sensitive?). Be very wary of case.
	 *            A non existing bookmark name will result in an exception.
	 * @param deleteBookmark
	 *            whether to remove the bookmark from the file
	 * @return an <code>XTextCursor</code> as a result of the bookmark
	 *         location.
	 * @throws ServiceUnavailableException
	 */
	public static XTextCursor navigateToBookmark(XComponent doc,
			String bookmarkName, boolean deleteBookmark)
			throws ServiceUnavailableException {
		try {
			XBookmarksSupplier xBookmarksSupplier = (XBookmarksSupplier) UnoRuntime
					.queryInterface(XBookmarksSupplier.class, doc);
			XNameAccess xNamedBookmarks = xBookmarksSupplier.getBookmarks();

			// get the specific bookmark and then get hold of one of its
			// behavioural aspects
			// via XTextContent.
			Object foundBookmark;
			// An unknown name throws NoSuchElementException, which is reported below with the
			// bookmark name.
			foundBookmark = xNamedBookmarks.getByName(bookmarkName);
			XTextContent xFoundBookmark = (XTextContent) UnoRuntime
					.queryInterface(XTextContent.class, foundBookmark);

			// Use TextRange to get a Cursor which can be set to the given
			// position
			// XTextRange to set the cursor
			XTextRange xTextRange = xFoundBookmark.getAnchor();

			// XText to get a cursor
			XText xText = xTextRange.getText();

			// Create the cursor for the given text range
			XTextCursor xTextCursor = xText.createTextCursorByRange(xTextRange);

			// remove the bookmark
			if (deleteBookmark) {
				// The cursor was created from the anchor before this removal, so it still marks
				// the position once the bookmark is gone.
				xText.removeTextContent(xFoundBookmark);
			}

			return xTextCursor;
		} catch (com.sun.star.container.NoSuchElementException e) {
			throw new ServiceUnavailableException(
					"Unable to navigate to bookmark \"" + bookmarkName + "\".",
					e);
		} catch (com.sun.star.lang.WrappedTargetException e) {
			// shouldn't happen
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		}
	}

	/**
	 * Reports whether some bookmark named with the prefix "dmSubT" lies within the cursor's range.
	 * A document with no such bookmark, or whose main text cannot be compared, gives false.
	 */
	private static boolean containsDmBookmark(XComponent doc,
			XTextCursor cursor) throws ServiceUnavailableException {
		boolean found = false;
		String bookmarkName = "??";
		try {
			XBookmarksSupplier xBookmarksSupplier = (XBookmarksSupplier) UnoRuntime
					.queryInterface(XBookmarksSupplier.class, doc);
			XNameAccess xNamedBookmarks = xBookmarksSupplier.getBookmarks();

			// look for a subtemplate bookmark whose anchor encloses the cursor
			for (String bn : xNamedBookmarks.getElementNames()) {
				bookmarkName = bn;
				if (bookmarkName.startsWith("dmSubT")) {
					Object bm = xNamedBookmarks.getByName(bookmarkName);
					XTextContent bmContent = (XTextContent) UnoRuntime
							.queryInterface(XTextContent.class, bm);

					XTextDocument xtd = (XTextDocument) UnoRuntime
							.queryInterface(XTextDocument.class, doc);
					XTextRangeCompare xtr = (XTextRangeCompare) UnoRuntime
							.queryInterface(XTextRangeCompare.class, xtd
									.getText());
					if (xtr != null) {
						try {
							// The compare calls throw IllegalArgumentException for ranges that are
							// not both in the main text, such as a bookmark in a header or a
							// frame. Such bookmarks are skipped.
							XTextRange bmAnchor = bmContent.getAnchor();
							int startCmp = xtr.compareRegionStarts(cursor,
									bmAnchor);
							int endCmp = xtr.compareRegionEnds(cursor,
									bmAnchor);
							// compareRegionStarts and compareRegionEnds return 1 when the first
							// range starts or ends earlier. So this holds when the cursor starts
							// at or before the bookmark anchor and ends at or after it, meaning
							// the cursor covers the anchor.
							if (startCmp >= 0 && endCmp <= 0) {
								found = true;
								break;
							}
						} catch (com.sun.star.lang.IllegalArgumentException e) {
							// missing part of the bookmark - not
							// interested
						}
					}

				}

			}

			return found;
		} catch (com.sun.star.container.NoSuchElementException e) {
			throw new ServiceUnavailableException(
					"Unable to navigate to bookmark \"XXX\".", e);
		} catch (com.sun.star.lang.WrappedTargetException e) {
			// shouldn't happen
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		}
	}

	/**
	 * Inserts a document at the current cursor position, and leaves the cursor
	 * in that position (searchable with xSearchable).
	 *
	 * @param doc
	 *            the document to be modified
	 * @param myTextCursor
	 *            the cursor positioned at the insertion point
	 * @param documentUrl
	 *            the url of the document to be inserted
	 * @param removeMagicSpace
	 *            whether this insertion process should check for and remove a
	 *            space in front of the insertion point
	 * @param markerLineToRemove
	 *            this line will be removed if it appears at the insertion point
	 * @throws ServiceUnavailableException
	 */
	public static void insertDocument(
			XComponent doc,
			XTextCursor myTextCursor,
			String documentUrl,
			boolean removeMagicSpace,
			String markerLineToRemove,
			boolean runInsertRepairSequence,
			boolean removeLeadingPara,
			boolean removeTrailingPara,
			BootstrapUtilities.EngineVersion engineVersion)
			throws ServiceUnavailableException {
		LanrarixDocumentEventListener ddel = null;
		try {
			// ddel stays null when awaiting is off for this engine version, and every reset, await
			// and cleanup below is still called with that null. The listener is created before the
			// first edit so that it can see events from all of them.
			if (OOUtilities.awaitInsertEvents(engineVersion)) {
				ddel = new LanrarixDocumentEventListener(
						"insertDoc1",
						EVENTS_INSERT_AWAIT_CHECK_DELAY_MS,
						EVENTS_INSERT_AWAIT_MAXWAIT_MS,
						doc);
			}

			// if the insertion point is within a List/numbered paragraph, some
			// documents take on the list styling. This may be unwanted
			boolean insertNumberingDefence = INSERT_DOC_REPAIR_SEQUENCE_NUMBERED_LISTS
					&& isAtNumberedParagraph(myTextCursor);
			XTextCursor numberParaIntroCursor = null;
			if (insertNumberingDefence) {
				// The marker text goes in front of the insertion point, so the inserted document
				// lands in a paragraph of its own. setString leaves this cursor covering the
				// marker, and the marker's end sits in the paragraph that will receive the
				// document.
				numberParaIntroCursor = myTextCursor.getText()
						.createTextCursorByRange(myTextCursor.getStart());
				numberParaIntroCursor.isCollapsed();
				numberParaIntroCursor.setString("repair\r" + "\r" + "repair");
				try {
					XTextCursor removeNumCsr = myTextCursor.getText()
							.createTextCursorByRange(
									numberParaIntroCursor.getEnd());
					// Clearing NumberingStyleName on the paragraph after the marker stops that
					// paragraph, and so the inserted content, from taking on the surrounding list
					// numbering. A failure here is only logged.
					removeNumCsr.collapseToEnd();
					((XPropertySet) UnoRuntime.queryInterface(
							XPropertySet.class, removeNumCsr))
							.setPropertyValue("NumberingStyleName", "");
				} catch (Exception e) {
					log
							.warn("Unable to check remove numbering property from paragraph",
									e);
				}
				LanrarixDocumentEventListener.reset(ddel);
				// Collapsing to the marker's start lets the marker be found again after the insert
				// by selecting rightwards.
				numberParaIntroCursor.collapseToStart();
				LanrarixDocumentEventListener.awaitLayout(ddel);
			}

			XDocumentInsertable xDocumentInsertable = (XDocumentInsertable) UnoRuntime
					.queryInterface(XDocumentInsertable.class, myTextCursor);
			PropertyValue[] insertProps = new PropertyValue[0]; // none for now

			boolean refreshOnInsert = DMProperties.getBoolean(
					"lanrarix.converter.file.insert.runAutoRefresh", true);

			// do all this in a try so we can always clean up the listener
			try {
				// Each edit below is bracketed by reset and awaitLayout on the listener. Any new
				// edit needs the same pair around it.
				LanrarixDocumentEventListener.reset(ddel);
				// After this call the code treats myTextCursor as spanning the inserted content.
				// The steps below use its start and end as the bounds of the insertion.
				xDocumentInsertable.insertDocumentFromURL(documentUrl,
						insertProps);
				LanrarixDocumentEventListener.awaitLayout(ddel);

				// RHS. Deal with a dangling blank paragraph appearing *below*
				// the inserted subdoc
				if (removeTrailingPara) {
					// Only content that is more than a bare line break is trimmed. An insert that
					// produced nothing, or a single break, is left alone.
					String ttt = myTextCursor.getString();
					if (!(StringUtilities.isEmpty(ttt) || "\r\n".equals(ttt) || "\n"
							.equals(ttt))) {
						XTextCursor cloner = myTextCursor.getText()
								.createTextCursor();
						cloner.gotoRange(myTextCursor.getStart(), false);
						cloner.gotoRange(myTextCursor.getEnd(), true);
						cloner.collapseToEnd();
						// This selects the last character of the inserted range. A one-character
						// selection over a paragraph break reads as "\r\n" or "\n", so both are
						// accepted here and in the steps below.
						cloner.goLeft((short) 1, true);
						String cText = cloner.getString();
						if ("\r\n".equals(cText) || "\n".equals(cText)) {
							// A break whose selection covers a dmSubT bookmark is kept, so that
							// bookmark survives for a later insertion.
							if (!containsDmBookmark(doc, cloner)) {
								LanrarixDocumentEventListener.reset(ddel);
								cloner.setString("");
								LanrarixDocumentEventListener.awaitLayout(ddel);
							}
						}
					}
				}

				// replace number paragraph intro chars now
				if (numberParaIntroCursor != null) {
					// The marker written earlier is "repair", two paragraph breaks, then "repair".
					// That is 12 letters plus breaks that read as one or two characters each.
					// Jumping 12 characters and then stepping one at a time matches after 14
					// characters when each break reads as one character, or after 16 for CRLF. The
					// search gives up after 112 characters.
					boolean found = false;
					numberParaIntroCursor.goRight(
							(short) (("repair".length()) * 2), true);
					for (int i = 0; i < 100; ++i) {
						numberParaIntroCursor.goRight((short) 1, true);
						if (numberParaIntroCursor.getString().equals(
								"repair\r\rrepair")
								|| numberParaIntroCursor.getString().equals(
										"repair\n\nrepair")
								|| numberParaIntroCursor.getString().equals(
										"repair\r\n\r\nrepair")) {
							found = true;
							break;
						}
					}
					// Failing to find the marker throws an unchecked RuntimeException. The catch
					// clauses at the end do not map it to ServiceUnavailableException, but the
					// finally block still cleans up the listener.
					if (!found) {
						String msg = "Unable to recover from repairing numbered paragraph";
						log.error(msg);
						throw new RuntimeException(msg);
					}

					numberParaIntroCursor.setString("");
				}

				// refresh the document before injecting the repair sequence
				// chars at the cursor range
				if (refreshOnInsert) {
					// Fields are refreshed after the numbering marker has been removed and before
					// the repair characters go in.
					XRefreshable refr = (XRefreshable) UnoRuntime
							.queryInterface(XRefreshable.class, doc);
					if (refr != null) {
						LanrarixDocumentEventListener.reset(ddel);
						refr.refresh();
						LanrarixDocumentEventListener.awaitRefresh(ddel);
					}
				}

				// now we have the opportunity to insert the "repair" sequence,
				// strip it, then
				// be a bit more certain all paragraphs belong to the outer
				// document
				if (runInsertRepairSequence) {
					// Adding some extra chars at the start of the inserted
					// range and removing them again lets the last inserted
					// paragraph take on the style of the current paragraph.
					log.trace("running repair2 sequence on inserted content");
					XTextCursor cloner = myTextCursor.getText()
							.createTextCursor();
					// The repair text goes in at the start of the inserted range and is then
					// removed again. setString leaves the cloner covering exactly the text it
					// wrote, so the following setString("") deletes only those characters. The
					// default "repair2\n" is eight characters, one of them a paragraph break.
					cloner.gotoRange(myTextCursor.getStart(), false);
					cloner.gotoRange(myTextCursor.getEnd(), true);
					cloner.collapseToStart();

					LanrarixDocumentEventListener.reset(ddel);
					cloner.setString(INSERT_DOC_REPAIR_SEQUENCE_CHARS);
					LanrarixDocumentEventListener.awaitLayout(ddel);

					LanrarixDocumentEventListener.reset(ddel);
					cloner.setString("");
					LanrarixDocumentEventListener.awaitLayout(ddel);

				}

				// Make sure this happens *after* the repair sequence
				if (markerLineToRemove != null
						&& HTML_INJECT_REMOVE_TRAILING_EMPTY_PARA) {
					// remove a trailing line break at the end of the inserted
					// content. It will cause problems if you put
					// inserted HTML in the
					// middle of a paragraph and the document injects a
					// linebreak in to the fragment
					XTextCursor cloner = myTextCursor.getText()
							.createTextCursor();
					// This is the same last-character test as the trailing-paragraph step. It has
					// no bookmark check and runs only when a marker line was given.
					cloner.gotoRange(myTextCursor.getStart(), false);
					cloner.gotoRange(myTextCursor.getEnd(), true);
					cloner.collapseToEnd();
					cloner.goLeft((short) 1, true);
					String lastChar = cloner.getString();
					if ("\r\n".equals(lastChar) || "\n".equals(lastChar)) {
						LanrarixDocumentEventListener.reset(ddel);
						cloner.setString("");
						LanrarixDocumentEventListener.awaitLayout(ddel);
					}
				}

				// make sure we have a range after the insertion using this
				// neat trick:
				// at the start, move left 1, if you don't see " " then move
				// right once
				if (removeMagicSpace) {
					// When this step runs, myTextCursor ends up collapsed at the start of the
					// insertion. Either the space before it is deleted, or the cursor steps back
					// right over the character that was not a space.
					myTextCursor.collapseToStart();
					myTextCursor.goLeft((short) 1, true);
					if (" ".equals(myTextCursor.getString())) {
						LanrarixDocumentEventListener.reset(ddel);
						myTextCursor.setString("");
						LanrarixDocumentEventListener.awaitLayout(ddel);
					} else {
						myTextCursor.goRight((short) 1, false);
					}
				}

				// LHS. Deal with a dangling blank paragraph appearing *above*
				// the inserted subdoc
				if (removeLeadingPara) {
					// This selects one character to the right of the cursor, and deletes it only
					// if it is a paragraph break.
					myTextCursor.goRight((short) 1, true);
					String cText = myTextCursor.getString();
					if ("\r\n".equals(cText) || "\n".equals(cText)) {
						LanrarixDocumentEventListener.reset(ddel);
						myTextCursor.setString("");
						LanrarixDocumentEventListener.awaitLayout(ddel);
					}
				}

				// there was a markerLine of text - remove it!
				if (markerLineToRemove != null) {
					// LHS removal - we definitely have a dm line on the LHS but
					// I still don't know how much of it we are getting in the
					// selection if
					// we include the one char to the lhs - so go 4 possibilities:
					// 1) we get the line with CRLF on the end (which needs zapping)
					// 2) we get the line -1chars with a CRLF on the end (so go left 1 and check)
					// 3) we get no chars before but we do get the line (so no CRLF so zap it)
					// 4) some other combination (don't touch it)

					if (myTextCursor.goRight(
							(short) (markerLineToRemove.length() + 1), true)) {
						// For a marker "dmX" the selection is four characters. The marker followed
						// by a paragraph break reads as "dmX\r\n" or "dmX\n", and either is
						// deleted.
						String aboutToRemove = myTextCursor.getString();
						if ((markerLineToRemove + "\r\n").equals(aboutToRemove)
								||
								(markerLineToRemove + "\n").equals(aboutToRemove)) {
							LanrarixDocumentEventListener.reset(ddel);
							myTextCursor.setString("");
							LanrarixDocumentEventListener.awaitLayout(ddel);
						} else { // look for line-1 and a CRLF
							// Shrinking the selection by one character tests case 2: the selection
							// is then exactly the marker, with no break after it.
							myTextCursor.goLeft((short) 1, true);
							String aboutToRemoveSansNewLine = myTextCursor.getString();
							if (markerLineToRemove.equals(aboutToRemoveSansNewLine)) {
								LanrarixDocumentEventListener.reset(ddel);
								myTextCursor.setString("");
								LanrarixDocumentEventListener.awaitLayout(ddel);
							} else {
								// Nothing matched, so the cursor goes back left with no selection
								// and the document is unchanged.
								myTextCursor.goLeft((short) markerLineToRemove
										.length(), false);
							}
						}

					} else if (myTextCursor.goRight((short) markerLineToRemove
							.length(), true)) {
						String aboutToRemove = myTextCursor.getString();
						if (markerLineToRemove.equals(aboutToRemove)) {
							LanrarixDocumentEventListener.reset(ddel);
							myTextCursor.setString("");
							LanrarixDocumentEventListener.awaitLayout(ddel);
						} else {
							myTextCursor.goLeft((short) markerLineToRemove
									.length(), false);
						}

					} else { // couldn't go right, must be at end of
						// document - make sure we scrub that text!
						String aboutToRemove = myTextCursor.getString();
						if (markerLineToRemove.equals(aboutToRemove)) {
							LanrarixDocumentEventListener.reset(ddel);
							myTextCursor.setString("");
							LanrarixDocumentEventListener.awaitLayout(ddel);
						}
					}
				}
			} finally {
				LanrarixDocumentEventListener.cleanup(ddel);
			}
		} catch (com.sun.star.io.IOException e) {
			// not too much is possible to clean up here since the cursor may or
			// may not be at a point where an insertion is going to work, the
			// document may or may not be complete, an attempt at zapping the
			// named subtemplate may or may not have occurred
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		} catch (com.sun.star.lang.IllegalArgumentException e) {
			// not too much is possible to clean up here since the cursor may or
			// may not be at a point where an insertion is going to work, the
			// document may or may not be complete, an attempt at zapping the
			// named subtemplate may or may not have occurred
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		}
	}

	/**
	 * A paragraph counts as numbered when its NumberingStyleName is a non-empty String. Any
	 * failure reading it, including a value that is not a String, is logged and treated as not
	 * numbered.
	 */
	private static boolean isAtNumberedParagraph(XTextCursor cursor) {
		boolean numbered = false;
		try {
			XPropertySet props = (XPropertySet) UnoRuntime.queryInterface(
					XPropertySet.class, cursor);
			if (props != null) {
				Object numberStyleName = props
						.getPropertyValue("NumberingStyleName");
				numbered = numberStyleName != null
						&& !StringUtilities.isEmpty((String) numberStyleName);
			}
		} catch (Exception e) {
			// The paragraph property may not be available - not interested
			log.warn("Unable to check cursor paragraph properties", e);
		}
		return numbered;
	}

	/**
	 * Waiting is on unless the awaitEvents property is false. An unset minimum version, or the
	 * exact text "-1.", means always wait. Otherwise a value such as "4.1" parses to 4.1f, and
	 * waiting happens only on engines of at least that version. An unparsable value logs an error
	 * and waits.
	 */
	private static boolean awaitInsertEvents(BootstrapUtilities.EngineVersion version) {
		boolean awaitInsertEvents = DMProperties
				.getBoolean("lanrarix.converter.file.insert.events.awaitEvents",
						true);
		if (!awaitInsertEvents) {
			return false;
		}

		if (PROPERTY_RUN_INSERT_EVENTS_ENGINE_MIN_VERSION != null
				&& !("-1.".equals(PROPERTY_RUN_INSERT_EVENTS_ENGINE_MIN_VERSION
						.trim()))) {
			try {
				float minVersion = Float
						.valueOf(PROPERTY_RUN_INSERT_EVENTS_ENGINE_MIN_VERSION);
				return version.isVersionAtLeast(null, minVersion);
			} catch (NumberFormatException e) {
				log
						.error("Bad value for property \""
								+ PROPERTY_NAME_RUN_INSERT_EVENTS_ENGINE_MIN_VERSION
								+ "\" value="
								+ PROPERTY_RUN_INSERT_EVENTS_ENGINE_MIN_VERSION);
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * This method does the job of getting an <code>XTextCursor</code> at a
	 * bookmark and inserting a document at that point, optionally removing the
	 * bookmark from this component.
	 *
	 * @param doc
	 *            the document to be modified
	 * @param bookmarkName
	 *            the name of the bookmark placeholder for the insert
	 * @param documentUrl
	 *            the url of the document to be inserted
	 * @throws ServiceUnavailableException
	 */
	public static void insertDocumentAtBookmark(
			XComponent doc,
			String bookmarkName,
			String documentUrl,
			boolean removeMagicSpace,
			boolean deleteBookmark,
			String markerLineToRemove,
			boolean runInsertRepairSequence,
			boolean removeLeadingPara,
			boolean removeTrailingPara,
			BootstrapUtilities.EngineVersion engineVersion)
			throws ServiceUnavailableException {
		// The cursor is taken from the bookmark before insertion, so with deleteBookmark the
		// bookmark is already gone when the document goes in. A missing bookmark fails here,
		// before anything is changed.
		XTextCursor xTextCursor = navigateToBookmark(doc, bookmarkName,
				deleteBookmark);
		OOUtilities.insertDocument(
				doc,
				xTextCursor,
				documentUrl,
				removeMagicSpace,
				markerLineToRemove,
				runInsertRepairSequence,
				removeLeadingPara,
				removeTrailingPara,
				engineVersion);
	}

	/**
	 * Only the row part is kept. The column argument is accepted and dropped.
	 */
	private static class CellRef {
		String row;

		public CellRef(String col, String row) {
			this.row = row;
		}
	}

	/**
	 * Splits the name at its first digit: "B12" gives column "B" and row "12", and "AA3" gives
	 * "AA" and "3". A name with no digit gives "?" for both parts, so all such cells share one
	 * row.
	 */
	private static CellRef splitCellName(String name) {
		for (int i = 0; i < name.length(); ++i) {
			if (Character.isDigit(name.charAt(i))) {
				return new CellRef(name.substring(0, i), name.substring(i));
			}
		}
		return new CellRef("?", "?");
	}
}
