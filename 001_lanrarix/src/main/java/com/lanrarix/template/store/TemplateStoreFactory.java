/*
 * Builds one shared, process-wide template store and hands out lightweight facades over it.
 * initialise finds the store location, or creates a temporary directory, and getStore(String)
 * builds a layered chain: a custom, database or file base store, optional compressing and caching
 * layers in a configured order, and last an analysing store loaded by reflection. Only a fully
 * built chain is kept in storeInstance. The public getStore overloads wrap that shared chain in a
 * PresetTemplateStore carrying analysis settings, and throw IllegalStateException until initialise
 * has succeeded. release drops the chain and stops the source monitor, so initialise must run
 * again before the store is used.
 */
package com.lanrarix.template.store;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.database.DatabaseTemplateStoreTableStructureException;
import com.lanrarix.template.store.database.OracleTemplateStore;
import com.lanrarix.template.store.database.PooledDataSource;
import com.lanrarix.template.store.file.FileTemplateStore;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.HashSet;

public class TemplateStoreFactory {

  static final Logger log = LogManager.getLogger(TemplateStoreFactory.class);

  /**
   * Property names for the analysis settings that getStore() and getStore(boolean) read on every
   * call through the static getters at the end of the class.
   */
  public static final String PROPERTY_PLAINTEXT_FIELD_PREFIX = "lanrarix.analyzer.field.plainText.prefix";
  public static final String PROPERTY_PLAINTEXT_FIELD_SUFFIX = "lanrarix.analyzer.field.plainText.suffix";
  public static final String PROPERTY_FIELD_ALLOW_PADDED = "lanrarix.analyzer.field.allowPadded";

  /**
   * Read by initialise and matched in this order: a value starting with custom: in any case, then
   * the exact string DATABASE, and otherwise a file system path; when unset, a temporary directory
   * is used.
   */
  public static final String PROPERTY_STORE_LOCATION = "lanrarix.template.store.location";
  /**
   * When set, initialise starts TemplateSourceMonitor on this path, handing it the shared chain.
   */
  static final String PROPERTY_TEMPLATE_MONITOR_SOURCE_PATH = "lanrarix.template.monitor.sourcepath";
  
  static final String PROPERTY_TEMPLATE_MONITOR_PERIOD = "lanrarix.template.monitor.period";
  
  /**
   * Matched case-insensitively against the location; the rest is the class name, optionally
   * followed by a colon and one String constructor argument.
   */
  private static final String CUSTOM_STORE_PREFIX = "custom:";

  /**
   * The fully built store chain that every facade delegates to; it is set only inside
   * getStore(String) and stays non-null from a successful initialise until release.
   */
  private static TemplateStore storeInstance = null;
  @SuppressWarnings("unchecked")
	private static final HashSet storeInstanceFacades = new HashSet();

  /**
   * @return the store
   */
  public static TemplateStore getStore()
  {
    // Checked here as well as in the overload called below, so the failure comes before any
    // settings are read from DMProperties.
    if (storeInstance == null)
    {
      throw new IllegalStateException("Store not available.  Initialize the factory first");
    }
    
    // Settings come from DMProperties at each call and are fixed in the facade, so a changed
    // property affects only facades created afterwards.
    return getStore(isTemplateErrorsFatal(), getPlainTextFieldPrefix(), getPlainTextFieldSuffix(), getAllowPaddedFields());
  }
  
  /**
   * @param templateErrorsFatal
   * @param fieldPrefix
   * @param fieldSuffix
   * @param allowPadded
   * @return the store
   */
  public static TemplateStore getStore(boolean templateErrorsFatal, String fieldPrefix, String fieldSuffix, boolean allowPadded) 
  { 
    if (storeInstance == null)
    {
      throw new IllegalStateException("Store not available.  Initialize the factory first");
    }
    
    // Each call returns a new facade, and facades with equal settings compare equal through
    // PresetTemplateStore.equals.
    return new PresetTemplateStore(storeInstance, templateErrorsFatal, fieldPrefix, fieldSuffix, allowPadded, null);
  }
  
  /**
   * @param templateErrorsFatal
   * @param fieldPrefix
   * @param fieldSuffix
   * @param allowPadded
   * @param propertiesProvider
   * @return the store
   */
  public static TemplateStore getStore(boolean templateErrorsFatal, String fieldPrefix, String fieldSuffix, boolean allowPadded, PropertiesProvider propertiesProvider) 
  { 
    if (storeInstance == null)
    {
      throw new IllegalStateException("Store not available.  Initialize the factory first");
    }
    
    // Same as the four-setting overload, but it also fixes the PropertiesProvider passed on every
    // storeTemplate call; the other overloads fix null there.
    return new PresetTemplateStore(storeInstance, templateErrorsFatal, fieldPrefix, fieldSuffix, allowPadded, propertiesProvider);
  }
  
  /**
   * @param templateErrorsFatal 
   * @return the store with the template errors fatal preset
   */
  public static TemplateStore getStore(boolean templateErrorsFatal) 
  { 
    if (storeInstance == null)
    {
      throw new IllegalStateException("Store not available.  Initialize the factory first");
    }
    
    // Only templateErrorsFatal comes from the caller; prefix, suffix and padding are read from
    // DMProperties as in getStore().
    return new PresetTemplateStore(storeInstance, templateErrorsFatal, getPlainTextFieldPrefix(), getPlainTextFieldSuffix(), getAllowPaddedFields(), null);
  }
  
  /**
   * @param location
   * @return the store
   */
  private static synchronized TemplateStore getStore(String location)
  {
    // Builds the chain only when none exists, so a later call returns the existing chain and
    // ignores location. Returns null when the base store cannot be made or the analysing layer
    // fails, and lets the IllegalArgumentException for a missing database property reach
    // initialise's caller.
    TemplateStore delegateStore = null;

    if (storeInstance == null)
    {
      // CREATE THE FIRST LAYER IMPLEMENTATION OF THE STORE (IE: CUSTOM, DATABASE OR FILE) 

      if (location.toLowerCase().startsWith(CUSTOM_STORE_PREFIX))
      {
        // ONLY A SINGLE STRING PARAMETER IS ALLOWED
        // ON THE CUSTOM FORMAT ( IE: CUSTOM:<CLASSNAME> OR CUSTOM:<CLASS NAME>:<PARAM>)
        String customStoreClassWithParam = location.substring(CUSTOM_STORE_PREFIX.length());

        // Only the first colon splits, so custom:a.b.Store:x:y gives the class a.b.Store and the
        // parameter x:y; the prefix is cut from the original string, so the class name keeps its
        // case.
        String customStoreClassName;
        String customStoreParam;
        int colonIdx = customStoreClassWithParam.indexOf(':');
        if (colonIdx == -1) {
          customStoreClassName = customStoreClassWithParam;
          customStoreParam = null;
        } else {
          customStoreClassName = customStoreClassWithParam.substring(0, colonIdx);
          customStoreParam = customStoreClassWithParam.substring(colonIdx + 1);
          
          // A trailing colon, as in custom:a.b.Store:, leaves an empty parameter, which is not
          // null and has length 0, so the String constructor is called with the empty string.
          if (customStoreParam != null && customStoreParam.length() == 1)
          {
            customStoreParam = null; // a single-character parameter is treated as no parameter
          }
        }

        log.info("Custom Template Store activating: class=[" + customStoreClassName + "] param=[" + customStoreParam + "]");

        // The class is resolved through this factory's class loader, and passing true to
        // Class.forName runs its static initialisers.
        ClassLoader loader = TemplateStoreFactory.class.getClassLoader();

        try
        {
          Class customStoreClass = Class.forName(customStoreClassName, true, loader);

          if (customStoreParam == null)
          {
            log.info("Invoking no-argument constructor for custom TemplateStore");
            // Needs an accessible no-argument constructor; Class.newInstance passes on any checked
            // exception the constructor throws without wrapping it.
            delegateStore = (TemplateStore)customStoreClass.newInstance();
          }
          else
          {
            log.info("Invoking constructor with single String param for custom TemplateStore");
            // Needs a public constructor taking exactly one String, because getConstructor finds
            // only public constructors.
            delegateStore = (TemplateStore)customStoreClass.getConstructor(new Class[]{String.class}).newInstance(new Object[]{customStoreParam});
          }
        }
        catch (ClassNotFoundException e)
        {
          log.fatal("Unable to instantiate custom Template Store", e);
        }
        catch (InstantiationException e)
        {
          log.fatal("Unable to instantiate custom Template Store", e);
        }
        catch (IllegalAccessException e)
        {
          log.fatal("Unable to instantiate custom Template Store", e);
        }
        catch (IllegalArgumentException e)
        {
          log.fatal("Unable to instantiate custom Template Store", e);
        }
        catch (SecurityException e)
        {
          log.fatal("Unable to instantiate custom Template Store", e);
        }
        catch (InvocationTargetException e)
        {
          log.fatal("Unable to instantiate custom Template Store", e);
        }
        catch (NoSuchMethodException e)
        {
          log.fatal("Unable to instantiate custom Template Store", e);
        }

        // Every failure is logged here. Returning null leaves storeInstance null, and initialise
        // then throws TemplateStoreException.
        if (delegateStore == null) {
        	return null;
        } else {
        	log.info("Custom template store activated.");
        }
      }
      else if ("DATABASE".equals(location))
      {
        // Reached only for exactly DATABASE; any other spelling, such as database, falls through
        // to the file store branch.
        log.info("Database Template Store activating");
        // get the database store
        delegateStore = getDatabaseStore();
        // A null from the database builder means the failure was already logged; returning null
        // here makes initialise throw.
        if (delegateStore == null) {
          return null;
        }
      }
      else
      {
        log.debug("File Template Store activating");
        // Used as the path exactly as given; a relative path resolves against the working
        // directory, as java.io.File does.
        delegateStore = new FileTemplateStore(new File(location));
      }

      // WRAP THE FIRST LAYER STORE IMPLEMENTATION (IE: CUSTOM, DATABASE OR FILE) WITH SOME HELPERS

      // PREPARE THE NEXT STORE LAYER, PROVISIONALLY WRAPPING THE FIRST LAYER STORE WITH
      // A WORKING STREAM COMPRESSION THAT OCCURS BEFORE THE WORKING STREAM IS CACHED
      boolean compressWorkingStream = DMProperties.getBoolean("lanrarix.store.workingstream.compress");

      // ADD THE CACHE IF ENABLED
      boolean storeCacheEnabled = DMProperties.getBoolean("lanrarix.store.cache.enabled");
      boolean storeCacheInflateBeforeCaching = DMProperties.getBoolean("lanrarix.store.cache.workingstream.inflateBeforeCaching");

      log.debug("compressing working stream:" + compressWorkingStream);
      log.debug("template ram cache:" + storeCacheEnabled);
      log.debug("inflate before cache:" + storeCacheInflateBeforeCaching);

      // Layers are applied innermost first. With compression and inflateBeforeCaching both on and
      // the cache enabled, the chain is analysing over caching over compressing over base. With
      // inflateBeforeCaching off it is analysing over compressing over caching over base. With
      // compression off, neither compressing branch runs.
      if (compressWorkingStream && storeCacheInflateBeforeCaching)
      {
        delegateStore = new CompressingTemplateStore(delegateStore);
      }

      if (storeCacheEnabled)
      {
        int maxTemplateSize = DMProperties.getInt("lanrarix.store.cache.maxTemplateSize", -1);
        int maxCacheSize = DMProperties.getInt("lanrarix.store.cache.maxSize", 5000000);

        delegateStore = new CachingTemplateStore(delegateStore, maxTemplateSize, maxCacheSize);
      }

      if (compressWorkingStream && !storeCacheInflateBeforeCaching)
      {
        delegateStore = new CompressingTemplateStore(delegateStore);
      }

      // WRAP ALL OF THE ABOVE (AND THE STORE IMPLEMENTATION) WITH A TEMPLATE ANALYSING STORE

      TemplateStore analysingStore;

			try {
				// Loaded by name through its public constructor taking one TemplateStore, so this
				// class needs the analysing class only at run time; the whole chain built above
				// becomes its delegate.
				analysingStore = (TemplateStore)Class.forName("com.lanrarix.template.store.openoffice.ODFAnalyzingStore").getConstructor(TemplateStore.class).newInstance(delegateStore);
	      // Assigned only after every layer exists, so callers never see a partly built chain. On
	      // any failure below storeInstance stays null, the error is logged and initialise throws.
	      storeInstance = analysingStore;

			} catch (InstantiationException e) {
				log.error("Unable to initialize the store", e);
			} catch (IllegalAccessException e) {
				log.error("Unable to initialize the store", e);
			} catch (ClassNotFoundException e) {
				log.error("Unable to initialize the store", e);
			} catch (IllegalArgumentException e) {
				log.error("Unable to initialize the store", e);
			} catch (SecurityException e) {
				log.error("Unable to initialize the store", e);
			} catch (InvocationTargetException e) {
				log.error("Unable to initialize the store", e);
			} catch (NoSuchMethodException e) {
				log.error("Unable to initialize the store", e);
			}
    }

    // Null here when the analysing layer failed; otherwise the shared chain, whether built now or
    // by an earlier call.
    return storeInstance;
  }

  /**
   * Requires the datasource property to be present and non-empty, else it throws
   * IllegalArgumentException. The store always comes from the locally pooled builder, and a null
   * from it is passed straight through.
   */
  private static synchronized TemplateStore getDatabaseStore() throws IllegalArgumentException {

    TemplateStore templateStore = null;

    // Get the configuration properties defining the data source to use.
    String dataSourceName = DMProperties.getString("lanrarix.database.template.store.datasource");
    if ((dataSourceName == null) || (dataSourceName.equals(""))) {
      throw new IllegalArgumentException("Property lanrarix.database.template.store.datasource not specified.");
    }

    // At the moment the only data source supported is one using a
    // locally pooled connection.
    templateStore = getDatabaseStoreWithLocallyPooledConnections();

    return templateStore;
  }

  /**
   * Reads all pool settings and validates them in a fixed order, throwing IllegalArgumentException
   * at the first problem, then builds an Oracle store over a PooledDataSource. Returns null after
   * logging when the vendor is not oracle, or when a driver, SQL or
   * DatabaseTemplateStoreTableStructureException failure occurs.
   */
  private static synchronized TemplateStore getDatabaseStoreWithLocallyPooledConnections() throws IllegalArgumentException {

    // Get the configuration properties defining the database to use.
    String vendor = DMProperties.getString("lanrarix.localpool.database.template.store.vendor");
    String type = DMProperties.getString("lanrarix.localpool.database.template.store.type");
    String host = DMProperties.getString("lanrarix.localpool.database.template.store.host");
    String port = DMProperties.getString("lanrarix.localpool.database.template.store.port");
    String dbname = DMProperties.getString("lanrarix.localpool.database.template.store.dbname");
    String username = DMProperties.getString("lanrarix.localpool.database.template.store.username");
    String password = DMProperties.getString("lanrarix.localpool.database.template.store.password");
    String maxConnectionsString = DMProperties.getString("lanrarix.localpool.database.template.store.max.connections");
    String loginTimeoutString = DMProperties.getString("lanrarix.localpool.database.template.store.login.timeout");
    String poolTimeoutString = DMProperties.getString("lanrarix.localpool.database.template.store.pool.timeout");

    // Verify some configuration values.
    if ((vendor == null) || (vendor.equals(""))) {
      throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.vendor not specified.");
    }
    if ((type == null) || (type.equals(""))) {
      throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.type not specified.");
    }
    if ((host == null) || (host.equals(""))) {
      throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.host not specified.");
    }
    if ((port == null) || (port.equals(""))) {
      throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.port not specified.");
    }
    if ((dbname == null) || (dbname.equals(""))) {
      throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.dbname not specified.");
    }
    if ((username == null) || (username.equals(""))) {
      throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.username not specified.");
    }
    if ((password == null) || (password.equals(""))) {
      throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.password not specified.");
    }

    // Verify the max connections is a numeric value.
    int maxConnections;
    // Must parse as an int and be at least 1, so 0 is rejected and 10 accepted; surrounding spaces
    // such as " 10" make the parse fail.
    if ((maxConnectionsString == null) || (maxConnectionsString.equals(""))) {
      throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.max.connections not specified.");
    } else {
      try {
        maxConnections = new Integer(maxConnectionsString).intValue();
      } catch (NumberFormatException nfe) {
        throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.max.connections must be numeric.");
      }
      if (maxConnections < 1) {
        throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.max.connections must be zero of greater.");
      }
    }

    // Verify the login timeout is a numeric value.
    int loginTimeout;
    // Both timeouts accept 0 and any positive int and reject negative values.
    if ((loginTimeoutString == null) || (loginTimeoutString.equals(""))) {
      throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.login.timeout not specified.");
    } else {
      try {
        loginTimeout = new Integer(loginTimeoutString).intValue();
      } catch (NumberFormatException nfe) {
        throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.login.timeout must be numeric.");
      }
      if (loginTimeout < 0) {
        throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.login.timeout must be greater than zero.");
      }
    }

    // Verify the pool timeout is a numeric value.
    int poolTimeout;
    if ((poolTimeoutString == null) || (poolTimeoutString.equals(""))) {
      throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.pool.timeout not specified.");
    } else {
      try {
        poolTimeout = new Integer(poolTimeoutString).intValue();
      } catch (NumberFormatException nfe) {
        throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.pool.timeout must be numeric.");
      }
      if (poolTimeout < 0) {
        throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.pool.timeout must be zero or greater.");
      }
    }

    // Create a string buffer to hold the JDBC URL.
    StringBuffer buffer = new StringBuffer("jdbc:oracle:");

    // Create a data source for the type of database server we are using.
    try {
      // Only the exact lowercase vendor oracle is supported; any other value is logged, and the
      // method ends by returning null.
      if ((vendor.equals("oracle"))) {

        // Load the Oracle JDBC driver.
        Class.forName("oracle.jdbc.driver.OracleDriver");

        // Construct the JDBC URL from the supplied configuration
        // parameters.
        buffer.append(type);
        // For example, type thin, host db1, port 1521 and dbname ORCL give
        // jdbc:oracle:thin:@db1:1521:ORCL.
        buffer.append(":@");
        buffer.append(host);
        buffer.append(":");
        buffer.append(port);
        buffer.append(":");
        buffer.append(dbname);

        // Create, configure and return the template store data source.
        return new OracleTemplateStore(new PooledDataSource(buffer.toString(), maxConnections, loginTimeout, poolTimeout, username, password));

      }

      else {
        log.error("Unknown database vendor: " + vendor);
      }

    } catch (ClassNotFoundException cnfe) {
      log.error("An error occurred creating the Oracle template store.", cnfe);
    } catch (SQLException se) {
      // The message includes the URL built so far, which never contains the user name or password.
      log.error("An error occurred creating the Oracle template store.  JDBC connection is: " + buffer.toString(), se);
    } catch (DatabaseTemplateStoreTableStructureException dtstse) {
      log.error("An error occurred creating the Oracle template store.", dtstse);
    }

    // Log a warning and return a null data source.
    log.warn("Database store vendor unknown: " + vendor);
    // Reached for an unknown vendor and after every caught failure; success returns from inside
    // the try.
    return null;
  }

  /**
   * Method that performs all necessary initialisation of the store
   * @throws TemplateStoreException
   */
  public static synchronized void initialise() throws TemplateStoreException
  {
    String location = DMProperties.getString(PROPERTY_STORE_LOCATION);

    // With no configured location, a fresh temporary directory becomes a file store, and a
    // shutdown hook deletes it at normal JVM exit, so templates stored there are lost on restart.
    if (location == null)
    {
      if (log.isDebugEnabled()) {
        log.debug("\"" + PROPERTY_STORE_LOCATION + "\" not set - using a temp area");
      }

      try
      {
        final File tempDir = FileUtilities.createTempDir("lanrarix", "templatestore");

        location = tempDir.getPath();

        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

          public void run()
          {
            FileUtilities.delete(tempDir);
          }

        }, "DMTempStoreCleaner"));
      }
      catch (IOException e)
      {
        // A failure to create the temporary directory is rethrown as TemplateStoreException, with
        // the IOException kept as the cause.
        throw new TemplateStoreException(e.getMessage(), e);
      }
    }

    log.debug("Template store location:" + location);

    // A null return means the store chain could not be built.
    if (getStore(location) == null)
    {
      throw new TemplateStoreException("Unable to initialize the store", new IOException("Template store could not be created at location: " + location));
    }

    String monitorSourcePath = DMProperties.getString(PROPERTY_TEMPLATE_MONITOR_SOURCE_PATH);

    if (monitorSourcePath != null)
    {
      int watchPeriod = DMProperties.getInt(PROPERTY_TEMPLATE_MONITOR_PERIOD, 5);

      // Receives the raw shared chain, not a facade.
      TemplateSourceMonitor.start(storeInstance, monitorSourcePath, watchPeriod);
    }
  }

  /**
   * This method will release any resources held by the store. The store must be initialised again before
   * it can be used.
   */
  public static synchronized void release()
  {
    // After this, the public getStore overloads throw IllegalStateException, but facades handed
    // out earlier keep their own final reference to the old chain.
    storeInstance = null;
    storeInstanceFacades.clear();

    TemplateSourceMonitor.shutdown();
  }



  /**
   * Facade over the shared chain that forwards every call unchanged except storeTemplate, where
   * the analysis settings fixed at creation replace the caller's. The factory returns a new one
   * for each getStore call.
   */
  public static class PresetTemplateStore implements TemplateStore
  {

    final TemplateStore delegate;
    final boolean templateErrorsFatal;
    final String plainTextFieldPrefix;
    final String plainTextFieldSuffix;
    final boolean allowPaddedFields;
    final PropertiesProvider propertiesProvider;

    /**
     * Private, so instances come only from the factory's getStore overloads.
     */
    private PresetTemplateStore(TemplateStore deletegate, boolean templateErrorsFatal, String plainTextFieldPrefix, String plainTextFieldSuffix, boolean allowPaddedFields, PropertiesProvider propertiesProvider) {
      this.delegate = deletegate;
      this.templateErrorsFatal = templateErrorsFatal;
      this.plainTextFieldPrefix = plainTextFieldPrefix;
      this.plainTextFieldSuffix = plainTextFieldSuffix;
      this.allowPaddedFields = allowPaddedFields;
      this.propertiesProvider = propertiesProvider;
    }

    /**
     * Hash and equality cover the delegate, prefix, suffix and both flags but not
     * propertiesProvider, so facades that differ only in provider compare equal; 1231 and 1237 are
     * the values Boolean.hashCode gives for true and false.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + (this.allowPaddedFields ? 1231 : 1237);
      result = prime * result + ((this.delegate == null) ? 0 : this.delegate.hashCode());
      result = prime * result + ((this.plainTextFieldPrefix == null) ? 0 : this.plainTextFieldPrefix.hashCode());
      result = prime * result + ((this.plainTextFieldSuffix == null) ? 0 : this.plainTextFieldSuffix.hashCode());
      result = prime * result + (this.templateErrorsFatal ? 1231 : 1237);
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      // Requires the exact same class, so a subclass instance never equals a PresetTemplateStore.
      if (getClass() != obj.getClass())
        return false;
      PresetTemplateStore other = (PresetTemplateStore)obj;
      if (this.allowPaddedFields != other.allowPaddedFields)
        return false;
      if (this.delegate == null) {
        if (other.delegate != null)
          return false;
      }
      else if (!this.delegate.equals(other.delegate))
        return false;
      if (this.plainTextFieldPrefix == null) {
        if (other.plainTextFieldPrefix != null)
          return false;
      }
      else if (!this.plainTextFieldPrefix.equals(other.plainTextFieldPrefix))
        return false;
      if (this.plainTextFieldSuffix == null) {
        if (other.plainTextFieldSuffix != null)
          return false;
      }
      else if (!this.plainTextFieldSuffix.equals(other.plainTextFieldSuffix))
        return false;
      if (this.templateErrorsFatal != other.templateErrorsFatal)
        return false;
      return true;
    }

    /* (non-Javadoc)
     * @see com.lanrarix.template.store.TemplateStore#deleteAll()
     */
    public void deleteAll() throws TemplateStoreException
    {
      this.delegate.deleteAll();
    }

    /* (non-Javadoc)
     * @see com.lanrarix.template.store.TemplateStore#deleteTemplate(com.lanrarix.template.store.TemplateIdentifier)
     */
    public void deleteTemplate(TemplateIdentifier templateId) throws TemplateStoreException
    {
      this.delegate.deleteTemplate(templateId);
    }

    /* (non-Javadoc)
     * @see com.lanrarix.template.store.TemplateStore#deleteTemplates(com.lanrarix.template.store.TemplateContext, boolean)
     */
    public void deleteTemplates(TemplateContext context, boolean includeSubContexts) throws TemplateStoreException
    {
      this.delegate.deleteTemplates(context, includeSubContexts);
    }

    /* (non-Javadoc)
     * @see com.lanrarix.template.store.TemplateStore#findByContext(com.lanrarix.template.store.TemplateContext, boolean)
     */
    public TemplateDetails[] findByContext(TemplateContext templateContext, boolean includeSubContexts) throws IOException, TemplateStoreException
    {
      return this.delegate.findByContext(templateContext, includeSubContexts);
    }

    /* (non-Javadoc)
     * @see com.lanrarix.template.store.TemplateStore#getOriginalTemplate(com.lanrarix.template.store.TemplateIdentifier)
     */
    public InputStream getOriginalTemplate(TemplateIdentifier templateId) throws IOException, TemplateNotFoundException
    {
      return this.delegate.getOriginalTemplate(templateId);
    }

    /* (non-Javadoc)
     * @see com.lanrarix.template.store.TemplateStore#getTemplate(com.lanrarix.template.store.TemplateIdentifier)
     */
    public Template getTemplate(TemplateIdentifier templateId) throws IOException, TemplateNotFoundException, TemplateStoreException
    {
      return this.delegate.getTemplate(templateId);
    }

    /* (non-Javadoc)
     * @see com.lanrarix.template.store.TemplateStore#getTemplateAnalysis(com.lanrarix.template.store.TemplateIdentifier)
     */
    public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier templateId) throws IOException, TemplateNotFoundException, TemplateStoreException
    {
      return this.delegate.getTemplateAnalysis(templateId);
    }

    /* (non-Javadoc)
     * @see com.lanrarix.template.store.TemplateStore#getTemplateStoredTime(com.lanrarix.template.store.TemplateIdentifier)
     */
    public long getTemplateStoredTime(TemplateIdentifier templateId) throws TemplateStoreException
    {
      return this.delegate.getTemplateStoredTime(templateId);
    }

    /* (non-Javadoc)
     * @see com.lanrarix.template.store.TemplateStore#storeTemplate
     */
    public TemplateDetails storeTemplate(TemplateIdentifier templateId, InputStream origTemplateSource,
                                         Long origTemplateLastModified,
                                         InputStream workingTemplateSource, TemplateAnalysis analysis,
                                         InputStream thumbnail, boolean overwrite,
                                         boolean templateErrorsFatal, String plainTextFieldPrefix,
                                         String plainTextFieldSuffix, boolean allowPaddedFields,
                                         PropertiesProvider propertiesProvider)
      throws IOException, TemplateAlreadyExistsException, TemplateStoreException {
      // the preset values of this store replace the ones passed in
      return this.delegate.storeTemplate(templateId,
                                         origTemplateSource,
                                         origTemplateLastModified,
                                         workingTemplateSource,
                                         analysis,
                                         thumbnail,
                                         overwrite,
                                         this.templateErrorsFatal,
                                         this.plainTextFieldPrefix,
                                         this.plainTextFieldSuffix,
                                         this.allowPaddedFields,
                                         this.propertiesProvider);
    }

  }

  /**
   * Read fresh on each call, with false and true passed as the fallbacks to
   * DMProperties.getBoolean; the prefix and suffix may be null.
   */
  static boolean isTemplateErrorsFatal()       { return DMProperties.getBoolean("lanrarix.analyzer.error.fatal",false); }
  static String getPlainTextFieldPrefix()      { return DMProperties.getString(PROPERTY_PLAINTEXT_FIELD_PREFIX); }
  static String getPlainTextFieldSuffix()      { return DMProperties.getString(PROPERTY_PLAINTEXT_FIELD_SUFFIX); }
  static boolean getAllowPaddedFields()        { return DMProperties.getBoolean(PROPERTY_FIELD_ALLOW_PADDED,true); }
}
