package com.lanrarix.document.converter.pool;

import com.lanrarix.document.converter.DocumentFormatConverter;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.util.Configuration;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.PlatformUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.ssl.SSLClientSocketSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Lanrarix Conversion Pool:<br/>
 * Maintains the pool of converter groups and converters in those groups.<br />
 * This is used to run a series of conversion instances to handle incoming conversion requests. Each instance in the
 * pool is able to accept a further conversion request.<br/>
 * <p/>
 * Converter instances can be selected from various configured groups with a user-specified group or using the
 * default group.<br/>
 * Each group can be configured by either:
 * <ul>
 * <li>specifying the number of embedded instances, and the soffice/ooffice executable or
 * <li>specifying a remote converter
 * </ul>
 * The default group can be specified by name or is the <em>first group listed</em> in the config xml
 * file supplied via the
 * {@link #PROPERTY_POOL_CONFIG_RESOURCE lanrarix.document.converter.pool.config.resource} lanrarix property.<br />
 * Each group attempts to maintain the configured number of live converters and the pool watcher
 * thread will attempt to keep these converters going.<br/>
 * <p/>
 * {@link #initialise(int)}
 * initializes the maximum number of converters available to the pool.
 *
 */
public final class ConverterPool {

	private static final Logger LOG = LogManager.getLogger(ConverterPool.class);

	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_DESCRIPTION = "description";
	private static final String ATTRIBUTE_GROUP_ENABLE_SYS_PROP = "enableOnlyIfSysPropSet";
	private static final String ATTRIBUTE_CONVERTER_CLASS = "officeConverterClass";
	private static final String ATTRIBUTE_PATH = "path";
	private static final String ATTRIBUTE_HOST = "hostname";
	private static final String ATTRIBUTE_PORT = "port";
	private static final String ATTRIBUTE_SSL_PROTOCOL = "sslProtocol";
	private static final String ATTRIBUTE_SSL_TRUST_STORE = "sslTrustStore";
	private static final String ATTRIBUTE_SSL_TRUST_STORE_PW = "sslTrustStorePw";
	private static final String ATTRIBUTE_COUNT = "count";

	public static final String PROPERTY_POOL_CONFIG_RESOURCE = "lanrarix.document.converter.pool.config.resource";
	public static final String PROPERTY_POOL_CONFIG_OVERRIDE = Configuration.P_CONVERTER_POOL_CONFIG;

	private static final String DEFAULT_LOCAL_CONVERTER_SHORTNAME = "embedded";
	private static final String DEFAULT_REMOTE_CONVERTER_SHORTNAME = "remote";
	private static final String DEFAULT_LOCAL_CONVERTER_CLASS = "com.lanrarix.converter.openoffice.LocalOpenOfficeConverter";
	private static final String DEFAULT_REMOTE_CONVERTER_CLASS = "com.lanrarix.document.converter.RemoteConverterGateway";
    private static final String OVERRIDE_OPENOFFICE_CLASS_REMOTE = "com.lanrarix.document.converter.RemoteConverterGateway";
    private static final String OVERRIDE_OPENOFFICE_CLASS_LOCAL = "com.lanrarix.converter.openoffice.LocalOpenOfficeConverter";

    private static ConverterPool instance;

	public static final String MANUFACTURED_DEFAULT_GROUP_NAME = "default";

    // remote keep-alive management is enabled unless the property turns it off
    private final boolean remoteKeepAliveEnabled =
		    DMProperties.getBoolean( "lanrarix.converter.pool.remote.management.enabled", true );

	private String defaultGroupName = null;
	private String configSource = null;

	/** keeps all the groups running */
	private ConverterPoolWatcher poolWatcher;
    /**
     * Null when remote keep-alive management is disabled.
     */
    private ConverterPoolTyreKicker tyreKicker;

    /** collection of Converters Pool Groups keyed by the group name */
	private Map<String, ConverterPoolGroup> instanceGroups = null;
	/**
	 * Total instances created across all groups. It drives the maxConverters cap and the
	 * first-instance flag.
	 */
	private int converterTally = 0;

	public static void initialise( int maxConverters ) throws ConverterPoolException {

		String converterPoolOverride = DMProperties.getString( PROPERTY_POOL_CONFIG_OVERRIDE );
		String converterPoolConfig = DMProperties.getString( PROPERTY_POOL_CONFIG_RESOURCE );

		try {
			ConverterPoolConfigOverride overrideConfig =
				 StringUtilities.isEmpty( converterPoolOverride ) ? null : ConverterPoolConfigOverride
						.parse( converterPoolOverride );
			if ( overrideConfig != null && overrideConfig.isResourcePath() ) {
				if ( LOG.isDebugEnabled() )
					LOG.debug( "Override resource:" + converterPoolOverride );
				// An override that names a resource path replaces the XML resource property, and
				// no override group is built.
				converterPoolConfig = converterPoolOverride;
				converterPoolOverride = null;
				overrideConfig = null;
			}

			instance = new ConverterPool( converterPoolConfig, overrideConfig, maxConverters );

		} catch ( ConverterPoolException e ) {
			throw e;
		} catch ( RuntimeException e ) {
			// Covers the IllegalStateException and IllegalArgumentException thrown while loading
			// the configuration.
			throw new ConverterPoolException( "An error occurred initializing the converter pool:" + e.getMessage(), e );
		}

	}

	private ConverterPool( String configSource, ConverterPoolConfigOverride overrideValue, int maxConverters )
		 throws ConverterPoolException {
		super();

		this.configSource = configSource;

		ConverterPoolConfigInfo configInfo = null;
		boolean isOverriding = false;

		if ( overrideValue != null ) {
			try {

				LOG.debug( "Using overriding values for converter pool from property "
					 + PROPERTY_POOL_CONFIG_OVERRIDE + "=[" + overrideValue.getOriginalSpec() + "]" );
				configInfo = loadOverrideConfig( overrideValue, maxConverters );
				isOverriding = true;

			} catch ( ConverterPoolException cpe ) {
				LOG.error( "An error occurred using override values (property \""
					 + PROPERTY_POOL_CONFIG_OVERRIDE + "\" is not set properly).  Using XML file instead.", cpe );

			}
		}
		if ( !isOverriding ) {
			configInfo = loadXMLConfig( configSource );
		}

		// loadXMLConfig returns null when parsing failed or no group was enabled. This
		// IllegalArgumentException is wrapped by initialise.
		if ( configInfo == null || configInfo.groups.size() == 0 ) {
			throw new IllegalArgumentException( "Converter pool configuration is empty" );
		}

		defaultGroupName = configInfo.defaultGroupName;

		ArrayList<ConverterPoolGroup> converterGroups = configInfo.groups;
        instanceGroups = new HashMap<String, ConverterPoolGroup>();

		boolean defaultGroupFound = false;

		Iterator<ConverterPoolGroup> it = converterGroups.iterator();
		while ( it.hasNext() ) {
			ConverterPoolGroup group = it.next();
			if ( group.getGroupName().equals( defaultGroupName ) ) {
				defaultGroupFound = true;
			}
			instanceGroups.put( group.getGroupName(), group );
		}

		if ( !defaultGroupFound ) {
			// When the named default group is absent, the first group is also stored under the
			// default name, so one group can be reachable under two keys and shows up twice in the
			// map's values.
			instanceGroups.put( defaultGroupName, (ConverterPoolGroup) converterGroups.get( 0 ) );
			LOG.warn( "Your default group \"" + defaultGroupName + "\" for the converter pool is not configured/enabled.  "
				 + "Default group set to first active:" + instanceGroups.get( defaultGroupName ).getGroupName() );
		} else {
			LOG.debug( "Default converter group:" + instanceGroups.get( defaultGroupName ).getGroupName() );
		}

		poolWatcher = new ConverterPoolWatcher( instanceGroups );

        if ( remoteKeepAliveEnabled ) {
            tyreKicker = new ConverterPoolTyreKicker( instanceGroups );
        }

	}

	public static DocumentFormatConverter getConverter() throws ConverterPoolException {
		try {
			return getConverter( true );
		} catch ( NoConvertersRunningException ncre ) {
			throw new ConverterPoolException( ncre );
		}
	}

	public static DocumentFormatConverter getConverter( boolean allowWait ) throws ConverterPoolException,
		 NoConvertersRunningException {
		return getConverter( null, allowWait );
	}

	/**
	 * Returns the converter for specified group. If the group is null, then the default group is selected.
	 *
	 * @param groupName may be null for the default group.
	 * @return the group
	 * @throws ConverterPoolException if the pool is not initialized or the group is not known
	 */
	private static ConverterPoolGroup getGroup( String groupName ) throws ConverterPoolException {
		if ( instance == null ) {
			throw new ConverterPoolException( "Pool failed to initialize" );
		}

		// A null name selects the default group.
		ConverterPoolGroup cpg = (ConverterPoolGroup) instance.instanceGroups.get( groupName == null ? instance.defaultGroupName
			 : groupName );
		if ( cpg == null ) {
			String msg;
			if ( groupName == null ) {
				msg = "No default group has been specified";
			} else {
				msg = "Specified group is not known:" + groupName;
			}
			throw new ConverterPoolException( msg );
		}
		return cpg;
	}

	/**
	 * Returns a converter for the specified group, waiting for one if none is available.
	 *
	 * @param groupName may be null for the default group
	 * @return the selected converter
	 * @throws ConverterPoolException if the pool is not initialized or the group is not known
	 */
	public static DocumentFormatConverter getConverter( String groupName ) throws ConverterPoolException {
		try {
			return getConverter( groupName, true );
		} catch ( NoConvertersRunningException ncre ) {
			throw new ConverterPoolException( ncre );
		}
	}

	/**
	 * Returns a converter for the named group or for the default group if no name is specified.
	 *
	 * @param groupName the name of the group or null for the default group.
	 * @param allowWait if no functioning converters are present:
	 *                  <ul>
	 *                  <li>if set to true, the call to getConverter will wait for a converter to load
	 *                  <li>otherwise an exception is thrown
	 *                  </ul>
	 * @return the selected converter - which must be returned to the pool when it is no longer required
	 * @throws ConverterPoolException        if the pool has not been initialized or the group is not known
	 * @throws NoConvertersRunningException  if no functioning converter is available and allowWait is false
	 */
	public static DocumentFormatConverter getConverter( String groupName, boolean allowWait )
		 throws ConverterPoolException, NoConvertersRunningException {

		if ( instance == null ) {
			throw new ConverterPoolException( "Pool failed to initialize" );
		}

		ConverterPoolGroup group = getGroup( groupName );
		// not waiting - no converters running - exit now
		if ( !allowWait && !group.hasOnlineConverters() ) {
			throw new NoConvertersRunningException( "No functioning converters present for group: "
				 + ( groupName == null ? instance.defaultGroupName : groupName ) + " and allowWait is false." );
		}
		// otherwise wait for a converter
		return group.getConverterFromPool();

	}

	/** Returns a converter to the pool */
	private void returnConverterToPool( DocumentFormatConverter converter, boolean broken ) {
		if ( converter == null ) {
			return;
		}

		// Only a ConverterInstance knows its pool group. Anything else is logged and dropped.
		if ( !( converter instanceof ConverterInstance ) ) {
			LOG.warn( "Unknown converter returned to pool.  Ignored" );
		} else {
			// Per-borrow timing is cleared before the converter goes back to its group.
			converter.setModuleTiming( null );
			ConverterPoolGroup cpg = ( (ConverterInstance) converter ).getPoolGroup();
			cpg.returnConverterToPool( converter, broken );
		}
	}

	/** Returns a converter to the pool - wraps the local instance */
	public static void returnConverter( DocumentFormatConverter converter, boolean broken ) {
		if ( instance != null )
			instance.returnConverterToPool( converter, broken );
	}

	/** Indicates whether the default group has online converters */
	public static boolean hasOnlineConverters() throws ConverterPoolException {
		// Returns false when uninitialised, whereas the group-specific methods throw
		// ConverterPoolException.
		return instance == null ? false : hasOnlineConverters( instance.defaultGroupName );
	}

	public static boolean hasOnlineConverters( String groupName ) throws ConverterPoolException {
		return getOnlineConverterCount( groupName ) > 0;
	}

	/**
	 * Returns the number of active converters.
	 *
	 * @return the number of running converters
	 */
	public static int getOnlineConverterCount() throws ConverterPoolException {
		return getOnlineConverterCount( null );
	}

	public static int getOnlineConverterCount( String groupName ) throws ConverterPoolException {
		return getGroup( groupName ).getOnlineConverterCount();
	}

	public static ConverterPoolGroupStatus getGroupStatus() throws ConverterPoolException {
		return getGroupStatus( null );
	}

	public static ConverterPoolGroupStatus getGroupStatus( String groupName ) throws ConverterPoolException {
		return getGroup( groupName ).getGroupStatus();
	}

	/**
	 * Any Converters that are active in the pool are destroyed and released.
	 */
	public static void release() {
		if ( instance != null ) {
			instance.shutdownInstance();
			instance = null;
		}
	}

    public static int getConverterCount(){
        // -1 means the pool has not been initialised.
        return instance == null ? -1 : instance.converterTally;
    }

    public void shutdownInstance() {

		if ( instanceGroups == null ) {
			return;
		}

		// The watcher threads hold this same map, so it is copied before clearing. Once cleared,
		// later sweeps find no groups while the copy is used to shut each one down.
		HashMap<String, ConverterPoolGroup> groupsToShutdown = new HashMap<String, ConverterPoolGroup>( instanceGroups );
		instanceGroups.clear();
		instanceGroups = null;

		Iterator<ConverterPoolGroup> it = groupsToShutdown.values().iterator();
		while ( it.hasNext() ) {
			it.next().shutdown();
		}

		if ( poolWatcher != null ) {
			poolWatcher.shutdown();
			poolWatcher = null;
		}

        if (tyreKicker != null) {
            tyreKicker.shutdown();
            tyreKicker = null;
        }

    }

	private ConverterPoolConfigInfo loadOverrideConfig( ConverterPoolConfigOverride overrideConfig, int maxConverters )
		 throws ConverterPoolException {

		ConverterPoolGroup cpg = new ConverterPoolGroup( MANUFACTURED_DEFAULT_GROUP_NAME,
			 "Single overriding group." );

		if ( overrideConfig.isEmbeddedCount() ) {
			int n = overrideConfig.getEmbeddedCount();
			// Zero is rejected. The constructor catches this and falls back to the XML
			// configuration.
			if ( n == 0 ) {
				throw new ConverterPoolException( "Override configuration is not valid: maxConverters ==0" );
			}

			// A negative count means "as many as allowed". For example, count -1 with
			// maxConverters 4 launches 4 instances, and the cap is 99.
			if ( n < 1 ) {
				n = maxConverters > -1 ? Math.min( maxConverters, 99 ) : 99;
			}

			boolean isWindows = PlatformUtilities.isWindows();
			// The bare executable name is used, with ".exe" added on Windows.
			String ooPath = isWindows ? "soffice.exe" : "soffice";

			for ( int i = 0; i < n; i++ ) {
				// A maxConverters of -1 means no cap. converterTally counts instances across the
				// whole pool, and this cap is applied only in the override path.
				if ( maxConverters > -1 && converterTally >= maxConverters ) {
					LOG.info( "Maximum converters launched:" + converterTally );
					break;
				}
				ConverterInstance converterInstance = new ConverterInstance( new ConverterPoolProperties(
					 ooPath, OVERRIDE_OPENOFFICE_CLASS_LOCAL, null ), i == 0 );
				plugConverterInstance( converterInstance, cpg );
				converterTally++;
			}

		} else {
			// remote settings
			ConverterPoolConfigOverride.RemoteSpec[] remotes = overrideConfig.getRemoteSpec();
			// One instance per remote spec. maxConverters is not applied here.
			for ( int i = 0; i < remotes.length; i++ ) {
				ConverterInstance converterInstance = new ConverterInstance( new ConverterPoolProperties(
					 remotes[i].getHost(), remotes[i].getPort(), remotes[i].getSslSettings(),
					 OVERRIDE_OPENOFFICE_CLASS_REMOTE, null ), i == 0 );
				plugConverterInstance( converterInstance, cpg );
				converterTally++;
			}
		}

		ConverterPoolConfigInfo info = new ConverterPoolConfigInfo();
		info.defaultGroupName = MANUFACTURED_DEFAULT_GROUP_NAME;
		info.groups = new ArrayList<ConverterPoolGroup>( 1 );
		info.groups.add( cpg );

		LOG.debug( "Launched converter pool group with " + converterTally + " instances of a total allowed:"
			 + ( maxConverters < 1 ? "unlimited" : String.valueOf( maxConverters ) ) );

		return info;
	}

	/**
	 * Loads a config from an xml file specified by the "config" file
	 *
	 * @param config the source for the config file
	 * @return an object containing the data to setup the converter pool
	 */
	private ConverterPoolConfigInfo loadXMLConfig( String config ) {

		ArrayList<ConverterPoolGroup> converterPoolGroups = null;
		String defaultGroupName = null;

		if ( config == null ) {
			throw new IllegalStateException(
				 "There is no converter pool configuration specified.  Make sure your lanrarix.properties (or System properties) specifies \""
					  + PROPERTY_POOL_CONFIG_RESOURCE + "\"" );
		}

		InputStream in = getClass().getClassLoader().getResourceAsStream( config );
		if ( in == null ) {
			throw new IllegalStateException( "Unable to load resource config: " + config );
		}

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating( false );
			// do not resolve external entities or DTDs
			try {
				// If the parser rejects any of these features, the failure is logged at debug
				// level and parsing continues with its defaults.
				factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
				factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			} catch ( ParserConfigurationException e ) {
				LOG.debug( "XML parser does not support disabling external entities" );
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse( in );

			NodeList rootList = document.getElementsByTagName( "converter-pool" );
			// Only the first converter-pool element is used. If there is none, root is null and
			// getAttribute throws a RuntimeException, which initialise wraps.
			org.w3c.dom.Node root = rootList.item( 0 );

			defaultGroupName = getAttribute( root, "defaultGroup" );

			ConverterPoolProperties rootConfig = new ConverterPoolProperties();
			String defaultGroupConverterClass = getConverterClassFor( getAttribute( root, ATTRIBUTE_CONVERTER_CLASS ) );

			rootConfig.setOfficeConverterClass( defaultGroupConverterClass );

			if ( !StringUtilities.isEmpty( getAttribute( root, ATTRIBUTE_SSL_PROTOCOL ) ) ) {
				File trustStoreFile = StringUtilities.isEmpty( getAttribute( root, ATTRIBUTE_SSL_TRUST_STORE ) ) ? null : new File(
					 getAttribute( root, ATTRIBUTE_SSL_TRUST_STORE ) );
				char[] trustStorePw = StringUtilities.isEmpty( getAttribute( root, ATTRIBUTE_SSL_TRUST_STORE_PW ) ) ? null
					 : getAttribute( root, ATTRIBUTE_SSL_TRUST_STORE_PW ).toCharArray();
				rootConfig.setSslSettings( new SSLClientSocketSettings( getAttribute( root, ATTRIBUTE_SSL_PROTOCOL ), null,
					 0, null, null, null, null, trustStoreFile, trustStorePw, null, null ) );
			}

			// Matches group elements anywhere in the document, in document order. That order
			// decides which group becomes the fallback default.
			NodeList groups = document.getElementsByTagName( "group" );

			// blank SSL description to stop groups using defaults from root
			SSLClientSocketSettings blankSSLSettings = SSLClientSocketSettings.nonSecure();

			for ( int i = 0; i < groups.getLength(); i++ ) {
				org.w3c.dom.Node group = groups.item( i );
				String groupName = getAttribute( group, ATTRIBUTE_NAME );
				String groupDescription = getAttribute( group, ATTRIBUTE_DESCRIPTION );

				// check system property string
				String initOnlyIfSysPropSet = getAttribute( group, ATTRIBUTE_GROUP_ENABLE_SYS_PROP );
				boolean initConditional = false;
				boolean initSysPropSaysYes = false;
				if ( initOnlyIfSysPropSet != null && !"".equals( initOnlyIfSysPropSet.trim() ) ) {
					initConditional = true;

					// Splits on "=", so "key=value" gives two tokens. "a=b=c" compares against "b"
					// only. "key=" and "=value" each yield a single token, which disables the
					// group with an error.
					StringTokenizer st = new StringTokenizer( initOnlyIfSysPropSet.trim(), "=" );
					String sysProp = st.nextToken();
					if ( st.hasMoreTokens() ) {
						String actualVal = System.getProperty( sysProp );
						// An unset system property leaves the group disabled without logging an
						// error.
						if ( actualVal != null ) {
							String expectedVal = null;
							expectedVal = st.nextToken();
							initSysPropSaysYes = Equivalence.equivalentObjects( actualVal, expectedVal );
						}
					} else {
						LOG.error( "Group \""
							 + groupName
							 + "\" specifies an invalid value for "
							 + "\""
							 + ATTRIBUTE_GROUP_ENABLE_SYS_PROP
							 + "\" "
							 + "(expected value of form key=value).  GROUP DISABLED" );
					}
				}

				if ( initConditional ) {
					LOG.info( "Converter Pool Group " + groupName + " is conditional (" + initOnlyIfSysPropSet.trim()
						 + "). Enabled ? " + initSysPropSaysYes );
				}

				// check initialization condition - do not bother initializing anything if we are not initialising
				if ( !initConditional || initSysPropSaysYes ) {

					// Starts from a copy of the root settings, so the group's setters do not
					// change the root.
					ConverterPoolProperties groupConfig = new ConverterPoolProperties( rootConfig );
					String groupHostname = getAttribute( group, ATTRIBUTE_HOST );

					groupConfig.setOfficeConverterClass( getConverterClassFor( getAttribute( group, ATTRIBUTE_CONVERTER_CLASS ) ) );
					groupConfig.setHostname( groupHostname );

					groupConfig.setPort( getIntAttribute( group, ATTRIBUTE_PORT ) );

					// An empty sslProtocol forces a non-secure connection for the group. An absent
					// attribute derives from the root SSL settings instead.
					if ( "".equals( getAttribute( group, ATTRIBUTE_SSL_PROTOCOL ) ) ) {
						groupConfig.setSslSettings( blankSSLSettings );
					} else {
						// Only a missing attribute gives no trust store here. An empty trust store
						// value still builds a File.
						File trustStoreFileGroup = getAttribute( group, ATTRIBUTE_SSL_TRUST_STORE ) == null ? null
							 : new File( getAttribute( group, ATTRIBUTE_SSL_TRUST_STORE ) );
						char[] trustStorePwGroup = StringUtilities.isEmpty( getAttribute( group, ATTRIBUTE_SSL_TRUST_STORE_PW ) ) ? null
							 : getAttribute( group, ATTRIBUTE_SSL_TRUST_STORE_PW ).toCharArray();
						groupConfig.setSslSettings( SSLClientSocketSettings.derive( rootConfig.getSslSettings(),
							 getAttribute( group, ATTRIBUTE_SSL_PROTOCOL ), null, null, null, null, null, null,
							 trustStoreFileGroup, trustStorePwGroup, null, null ) );
					}

					groupConfig.setPath( getAttribute( group, ATTRIBUTE_PATH ) );

					// With no defaultGroup attribute, the first enabled group becomes the default.
					if ( defaultGroupName == null ) {
						LOG.debug( "Default converter group defaulted to:" + groupName );
						defaultGroupName = groupName;
					}

					// create an instance
					ConverterPoolGroup cpg = new ConverterPoolGroup( groupName, groupDescription );
					// The list is created only when at least one group is enabled. With no enabled
					// group this method returns null, and the constructor rejects that as an empty
					// configuration.
					if ( converterPoolGroups == null ) {
						converterPoolGroups = new ArrayList<ConverterPoolGroup>();
					}
					converterPoolGroups.add( cpg );

					// process the converter instances within this group
					NodeList instances = group.getChildNodes();
					for ( int j = 0; j < instances.getLength(); j++ ) {
						org.w3c.dom.Node instance = instances.item( j );

						// Skips whitespace text and comment nodes between the instance elements.
						if ( instance.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE ) {
							continue;
						}
						//
						// process the instance definition
						//
						String countStr = getAttribute( instance, ATTRIBUTE_COUNT );
						if ( countStr != null ) {
							try {
								// parseInt takes decimal only. A negative count runs the loop zero
								// times and creates no instance for this element.
								int count = Integer.parseInt( countStr );

								String path = PlatformUtilities.getExeName( "soffice" );
								for ( int iIdx = 0; iIdx < count; iIdx++ ) {
									// The last argument is true only for the very first instance
									// created across all groups in this load.
									ConverterInstance converterInstance = new ConverterInstance(
										 new ConverterPoolProperties( path, getConverterClassFor( getAttribute(
											  instance, ATTRIBUTE_CONVERTER_CLASS ) ), groupConfig ),
										 converterTally == 0 );
									plugConverterInstance( converterInstance, cpg );
									converterTally++;
								}
							} catch ( NumberFormatException e ) {
								throw new IllegalStateException( "Group \""
									 + groupName
									 + "\" specifies an invalid value for "
									 + "\""
									 + ATTRIBUTE_COUNT
									 + "\" "
									 + "which may be -1, 1, 2,..." );
							}

						} else {
							//
							// process instance URL
							//
							ConverterInstance converterInstance;
							String path = getAttribute( instance, ATTRIBUTE_PATH );
							// A path makes a local instance. Otherwise the instance is remote,
							// described by hostname and port.
							if ( path != null ) {
								converterInstance = new ConverterInstance( new ConverterPoolProperties( path,
									 getConverterClassFor( getAttribute( instance, ATTRIBUTE_CONVERTER_CLASS ) ),
									 groupConfig ), converterTally == 0 );
							} else {
								String hostname = getAttribute( instance, ATTRIBUTE_HOST );
								Integer portnum = getIntAttribute( instance, ATTRIBUTE_PORT );
								SSLClientSocketSettings instanceSSLSettings;
								// Same rule as for groups: "" forces non-secure, while absent or
								// non-empty derives from the group's settings.
								if ( "".equals( getAttribute( instance, ATTRIBUTE_SSL_PROTOCOL ) ) ) {
									instanceSSLSettings = blankSSLSettings;
								} else {
									String sslProtocolInstance = getAttribute( instance, ATTRIBUTE_SSL_PROTOCOL ) == null ? null
										 : getAttribute( instance, ATTRIBUTE_SSL_PROTOCOL );
									File trustStoreFileInstance = getAttribute( instance, ATTRIBUTE_SSL_TRUST_STORE ) == null ? null
										 : new File( getAttribute( instance, ATTRIBUTE_SSL_TRUST_STORE ) );
									char[] trustStorePwInstance = StringUtilities.isEmpty( getAttribute( instance,
										 ATTRIBUTE_SSL_TRUST_STORE_PW ) ) ? null
										 : getAttribute( instance, ATTRIBUTE_SSL_TRUST_STORE_PW ).toCharArray();
									instanceSSLSettings = SSLClientSocketSettings.derive( groupConfig.getSslSettings(),
										 sslProtocolInstance, hostname, portnum, null, null, null, null,
										 trustStoreFileInstance, trustStorePwInstance, null, null );
									// A FileNotFoundException here is an IOException, so it ends
									// parsing through the catch below. Groups already built are
									// still returned to the constructor.
									validateInstanceSSLSettings( instanceSSLSettings );
								}
								converterInstance = new ConverterInstance( new ConverterPoolProperties( hostname,
									 portnum, instanceSSLSettings, getConverterClassFor( getAttribute( instance,
										  ATTRIBUTE_CONVERTER_CLASS ) ), groupConfig ), converterTally == 0 );
							}
							plugConverterInstance( converterInstance, cpg );
							converterTally++;
						}
					}
				}
			}

		} catch ( SAXException sxe ) {
			// A SAXException may wrap the underlying cause. The cause is logged instead when
			// present.
			Exception x = sxe;
			if ( sxe.getException() != null ) {
				x = sxe.getException();
			}
			LOG.fatal( "Unable to load config file:" + config, x );
		} catch ( ParserConfigurationException pce ) {
			LOG.fatal( "Unable to load config file:" + config, pce );
		} catch ( IOException ioe ) {
			LOG.fatal( "Unable to load config file:" + config, ioe );
		} finally {
			try {
				if ( in != null )
					in.close();
			} catch ( IOException e ) {
				LOG.warn( "Warning: unable to close the config file:" + config, e );
			}
		}

		ConverterPoolConfigInfo info = null;
		if ( converterPoolGroups != null ) {
			info = new ConverterPoolConfigInfo();
			info.defaultGroupName = defaultGroupName;
			info.groups = converterPoolGroups;
		}

		return info;
	}

	private static void validateInstanceSSLSettings( SSLClientSocketSettings settings ) throws IOException {
		if ( settings.getTrustStoreFile() != null && !settings.getTrustStoreFile().canRead() ) {
			throw new FileNotFoundException( "Cannot find trust store at \""
				 + settings.getTrustStoreFile().getCanonicalPath() + "\"" );
		}
	}

	private static void plugConverterInstance( ConverterInstance instance, ConverterPoolGroup cpg ) {
		// The group is set before initialize. The instance joins the group only after initialize
		// returns, so if initialize throws it is never added.
		instance.setPoolGroup( cpg );
		instance.dump();
		instance.initialize();

		// finally add instance to group
		cpg.addInstance( instance );
	}

	private static String getConverterClassFor( String name ) {
		String className;
		// Empty gives null. "embedded" and "remote" are matched case-insensitively, for example
		// "Remote" maps to the gateway class. Any other value is taken as a class name.
		if ( StringUtilities.isEmpty( name ) ) {
			className = null;
		} else if ( DEFAULT_LOCAL_CONVERTER_SHORTNAME.equals( name.toLowerCase() ) ) {
			className = DEFAULT_LOCAL_CONVERTER_CLASS;
		} else if ( DEFAULT_REMOTE_CONVERTER_SHORTNAME.equals( name.toLowerCase() ) ) {
			className = DEFAULT_REMOTE_CONVERTER_CLASS;
		} else { // assume classname
			className = name;
		}
		return className;
	}

	private String getAttribute( org.w3c.dom.Node node, String name ) {
		org.w3c.dom.Node attr = node.getAttributes().getNamedItem( name );
		if ( attr != null ) {
			return attr.getNodeValue();
		} else {
			return null;
		}
	}

	private Integer getIntAttribute( org.w3c.dom.Node node, String name ) {
		org.w3c.dom.Node attr = node.getAttributes().getNamedItem( name );
		if ( attr != null ) {
			try {
				// Integer.decode accepts hex and octal forms: "0x1F" gives 31 and "010" gives 8.
				// An unparsable port is logged and treated as absent.
				return Integer.decode( attr.getNodeValue() );
			} catch ( NumberFormatException e ) {
				LOG.warn( "Invalid configured value for port (" + attr.getNodeValue() + ") in config:"
					 + configSource );
				return null;
			}
		} else {
			return null;
		}
	}

	private static class ConverterPoolConfigInfo {
		private String defaultGroupName;
		private ArrayList<ConverterPoolGroup> groups;
	}

	/**
	 * Maintains the converter pool. It is started when the converter pool is initialized and
	 * periodically asks every group to repair its broken instances.
	 * The sleep between sweeps is the configured interval, but never less than 5 seconds.
	 */
	private static class ConverterPoolWatcher implements Runnable {

		private static final long CHECK_INTERVAL = DMProperties
			.getInt( "lanrarix.converter.pool.sweepInterval" );

		private final Map<String, ConverterPoolGroup> instanceGroups;
		private final Thread myThread;

		private boolean running = true;

		public ConverterPoolWatcher( Map<String, ConverterPoolGroup> instanceGroups ) {
			this.instanceGroups = instanceGroups;
			this.myThread = new Thread( this, "LanrarixConverterPoolManager" );
			// Daemon thread, so it does not keep the JVM running.
			myThread.setDaemon( true );
			myThread.start();
		}

		public void shutdown() {
			running = false;
			// The interrupt wakes the sleep, and the loop then sees running is false.
			myThread.interrupt();
		}

		public void run() {

			// Enforces a minimum sweep interval, so a setting of 2000 ms results in sleeps of 5000
			// ms.
			final long sleepPeriod = ( CHECK_INTERVAL > 5000 ) ? CHECK_INTERVAL : 5000;

			while ( running ) {
				try {
					Thread.sleep( sleepPeriod );

					Iterator<String> it = instanceGroups.keySet().iterator();
					while ( it.hasNext() ) {
						String groupName = it.next();
						ConverterPoolGroup group = (ConverterPoolGroup) instanceGroups.get( groupName );
						group.repairBrokenInstances();
					}

				} catch ( RuntimeException e ) {
					// One failing sweep is logged and the thread keeps running.
					LOG.warn( "Unexpected error when repairing instances", e );
				} catch ( InterruptedException ie ) {
					// do nothing
				}
			}
			LOG.debug( "Shutting down" );
		}
	}

    /**
     * Keeps remote connections alive by periodically kicking the tyres of every group.
     */
    private static class ConverterPoolTyreKicker implements Runnable {
		private static final long CHECK_INTERVAL = DMProperties
			.getInt( "lanrarix.converter.pool.remote.management.sweepInterval" );

		private final Map<String, ConverterPoolGroup> instanceGroups;
		private final Thread myThread;

		private boolean running = true;

		public ConverterPoolTyreKicker( Map<String, ConverterPoolGroup> instanceGroups ) {
			this.instanceGroups = instanceGroups;
			this.myThread = new Thread( this, "LanrarixConverterPoolKeepRemoteAlive" );
			myThread.setDaemon( true );
			myThread.start();
            if ( LOG.isInfoEnabled() ) {
                LOG.info( "Remote converter pool management enabled" );
            }
		}

		public void shutdown() {
			running = false;
			myThread.interrupt();
		}

		public void run() {

			// Same 5 second minimum as the pool watcher.
			final long sleepPeriod = ( CHECK_INTERVAL > 5000 ) ? CHECK_INTERVAL : 5000;

			while ( running ) {
				try {
					Thread.sleep( sleepPeriod );

					Iterator<String> it = instanceGroups.keySet().iterator();
					while ( it.hasNext() ) {
						String groupName = it.next();
						ConverterPoolGroup group = (ConverterPoolGroup) instanceGroups.get( groupName );
						group.kickTheTyres();
					}

				} catch ( InterruptedException ie ) {
					// do nothing
				}
			}
			LOG.debug( "Shutting down" );
		}
	}
}
