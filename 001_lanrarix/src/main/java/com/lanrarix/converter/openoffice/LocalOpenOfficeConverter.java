/*
 * Converts populated documents through an office connection into one or more output formats and
 * returns either a single file or a zip of several. Sub-documents are merged into the root
 * document at bookmarks, then the table of contents may be updated and pages counted. A connection
 * is made at construction, either bootstrapped from an executable or opened to a remote host and
 * port. Each convert call takes a snapshot of the current connection under a lock and registers it
 * as in use. This keeps the background ConnectionReplacer, which swaps connections after a
 * configured number of conversions, from shutting that connection down mid-use. DOCX output goes
 * through either the office's own filter, with optional default-style injection, or an external
 * executable whose output streams a shared daemon thread drains and whose run is bounded by a
 * timeout.
 */
package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.DocumentFormatConverter;
import com.lanrarix.document.converter.ExtendedConversionInstruction;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.ModuleTiming;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holds one current connection at a time. Retired connections are shut down on the replacer thread
 * once no conversion has them registered.
 */
public class LocalOpenOfficeConverter implements DocumentFormatConverter {
  
  private static final Logger log = LogManager.getLogger(LocalOpenOfficeConverter.class);
   
  /**
   * When positive, every Nth call to convert requests a new connection; with 50, calls 50, 100 and
   * 150 trigger it. Zero or a negative value disables the restart.
   */
  private static final int MAX_CONVERSIONS_BEFORE_RESTART = DMProperties.getInt("lanrarix.converter.cleanup.after");
  /**
   * Property name, read on each load failure; when true, the unloadable file is copied to a temp
   * file for inspection.
   */
  private static final String PROPERTY_PRESERVE_CORRUPT="lanrarix.converter.file.preserveCorrupted";
  /**
   * Passed to every bookmark insertion in loadAndPrime.
   */
  private static final boolean PROPERTY_INSERT_MAGIC_SPACE = DMProperties.getBoolean("lanrarix.populator.merge.insertMagicSpace", true);
  /**
   * Enables ImagePathFixer on HTML output in the multi-format branch of convertFiles.
   */
  private static final boolean PROPERTY_FORMAT_HTML_IMAGE_REPAIR_ENABLED = 
    DMProperties.getBoolean("lanrarix.converter.format.html.image.repairPaths", true);
  
  private static final boolean PROPERTY_INTERN_CONVERTER_DOCX_INJECT_DEFAULT_STYLING_ENABLED = 
    DMProperties.getBoolean("lanrarix.converter.format.docx.internal.injectDefaultStyles", true);
  /**
   * Loaded once when the class loads; a null value makes injectDefaultStylesIntoDocX return
   * without changing anything.
   */
  private static final String DOCX_DEFAULT_STYLES_XML = 
    loadDocXDefaultStylesXML("lanrarixDocxDefaultStyles.xml");
  /**
   * Group 1 captures the opening w:styles tag up to its first '>', so replaceFirst with "$1"
   * followed by the defaults puts them right after that tag, ahead of every existing style.
   */
  private static final Pattern DOCX_DEFAULT_STYLES_INJECTION_LOCATOR = Pattern.compile("(<w:styles .*?>)");
  
  
  /**
   * Milliseconds, 60000 by default; values below 1 make the external converter wait without limit.
   */
  private static final long PROPERTY_DOCX_CONVERTER_TIMEOUT = 
    DMProperties.getLong("lanrarix.external.converter.timeout.after", 1000 * 60);
    
  private static final String PROPERTY_EXTERN_CONVERTER_PATH = "lanrarix.converter.format.docx.external.path";
  private static final String PROPERTY_RELOAD_AFTER_MERGE = "lanrarix.converter.file.reloadAfterMerge";
  /**
   * Unlike the static settings above, these are read once per instance when it is constructed.
   */
  private final boolean PROPERTY_RUN_INSERT_DOC_REPAIR_SEQUENCE = 
    DMProperties.getBoolean("lanrarix.converter.file.insert.repairSequence.run", true);
  
  /**
   * The internal converter takes precedence; if both this flag and the external one are false, any
   * DOCX output request is rejected.
   */
  private final boolean PROPERTY_INTERN_CONVERTER_ENABLED = 
    DMProperties.getBoolean("lanrarix.converter.format.docx.internal.enabled", false);
  private final boolean PROPERTY_EXTERN_CONVERTER_ENABLED = 
    DMProperties.getBoolean("lanrarix.converter.format.docx.external.enabled", false);
  private final boolean PROPERTY_EXTERN_CONVERTER_STYLE_REPAIR_ENABLED = 
    DMProperties.getBoolean("lanrarix.converter.format.docx.external.repairStylesEnabled", true);
  /**
   * Upper bound in bytes on how much of styles.xml the style repair will read into memory.
   */
  private final int PROPERTY_EXTERN_CONVERTER_STYLE_REPAIR_MAX_READ = 
    DMProperties.getInt("lanrarix.converter.format.docx.external.repairStylesMaxRead",1000000);
  
  /**
   * Current connection, swapped by the replacer thread while holding the connectionInUseContainer
   * lock, the same lock convert holds when it takes its snapshot.
   */
  private OpenOfficeConnection connection;
  /**
   * The replacer starts its daemon thread in this initializer, before any constructor body runs,
   * so the constructors must stop it if connecting fails.
   */
  private ConnectionReplacer connectionReplacer = new ConnectionReplacer();
  /**
   * Has at most one entry: the connection registered by a running conversion, compared by
   * identity.
   */
  private final ArrayList connectionInUseContainer = new ArrayList(1);
  private ModuleTiming moduleTiming;
  /**
   * Counts calls to convert and drives the restart cadence; it is not reset on restart, so the
   * modulo check repeats.
   */
  private int convertedCount;
  /**
   * Non-null selects a bootstrapped local process; null selects the remote host and port.
   */
  private File openOfficeExecutable;
  private boolean logProperties;
  private String host;
  private int port;
  
  /**
   * Stops the already started replacer thread before rethrowing, so a failed construction leaves
   * no worker thread running.
   */
  public LocalOpenOfficeConverter(File openOfficeExecutable, Boolean logProperties) throws ConversionException {
    this.openOfficeExecutable = openOfficeExecutable;
    this.logProperties = Boolean.TRUE.equals(logProperties);
    try {
      establishConnection();
    }catch(ConversionException e) {
      connectionReplacer.shutdown();
      throw e;
    }
  }
  
  public LocalOpenOfficeConverter(String host, Integer port) throws ConversionException {
    // Unboxes the port and delegates to the primitive constructor.
    this(host, port.intValue());
  }
  
  public LocalOpenOfficeConverter(String host, int port) throws ConversionException {
    this.host = host;
    this.port = port;
    try {
      establishConnection();
    }catch(ConversionException e) {
      connectionReplacer.shutdown();
      throw e;
    }
  }
  
  /**
   * Shuts down any existing connection before opening a new one. Both constructors and repair call
   * this, and the replacer thread is not involved.
   */
  private void establishConnection() throws ConversionException {
    if(connection!=null) {
      connection.shutdown();
    }
    
    connection = getNewConnection();
    if(PROPERTY_INTERN_CONVERTER_ENABLED) {
      log.debug("DocX INTERNAL conversion enabled.");
    } else if(PROPERTY_EXTERN_CONVERTER_ENABLED) {
      log.debug("DocX EXTERNAL conversion enabled.");
    } else {
      log.debug("DocX conversion not enabled");
    }
    
  }
  
  /**
   * The executable takes precedence; host and port are only used when no executable was given.
   */
  private OpenOfficeConnection getNewConnection() throws ConversionException {
    if(openOfficeExecutable!=null) {
      return getBootstrapConnection(openOfficeExecutable);
    }else {
      return getRemoteConnection(host, port);
    }
  }


  /**
   * Wraps IOException as ConversionException; UnsupportedClassVersionError means the office bridge
   * classes need a newer Java, and it is reported as a conversion failure.
   */
  private OpenOfficeConnection getBootstrapConnection(File openOfficeExecutable) throws ConversionException {
    try {  
      return new BootstrapOpenOfficeConnectionPrimer(openOfficeExecutable, logProperties);
    } catch(IOException e) {
      throw new ConversionException(e);
    }catch(UnsupportedClassVersionError e) {
      throw new ConversionException("This version of Java is not compatible with the OpenOffice installation in use.  "
        + "Consider running a newer version of Java.", e);
    }
  }
  
  
  
  private OpenOfficeConnection getRemoteConnection(String host, int port) throws ConversionException {
    return new RemoteOpenOfficeConnection(host, port);
  }  

  /**
   * Converts inside a fresh temp directory that is deleted afterwards unless cleanup is disabled.
   * On the Nth call the replacement is only requested; the swap happens on the replacer thread, so
   * this call may still use the old connection.
   */
  public BasicDocument convert(PopulatedFilesCollection documents, ConversionInstruction instruction) throws ConversionException {
    convertedCount++;
    if(MAX_CONVERSIONS_BEFORE_RESTART>0 && (convertedCount%MAX_CONVERSIONS_BEFORE_RESTART==0)){
      log.debug("Switching to new office connection after " + MAX_CONVERSIONS_BEFORE_RESTART + " runs");
      connectionReplacer.initiateReplacement();
    }
    File tmpDir = null;
    try {
      tmpDir = FileUtilities.createTempDir("dm_", "conv1");
      OpenOfficeConnection pointInTimeConnection;
      // Reading and registering in one critical section stops the replacer from retiring and
      // shutting down a connection between the two steps.
      synchronized (connectionInUseContainer) {
        pointInTimeConnection = connection;
        registerConnectionInUse(pointInTimeConnection);
      }
      BasicDocument resultDoc; 
      try {  
        resultDoc = convertFiles(tmpDir, documents.getFiles(), instruction, pointInTimeConnection);
      }finally {
        // Deregisters even on failure so a retired connection can be shut down on the replacer's
        // next pass.
        deRegisterConnectionInUse(pointInTimeConnection);
      }
      return resultDoc;
    }catch (IOException e){
      throw new ConversionException("Failure during format conversion:" + e.getMessage(), e);
    }finally {
      // Read on every call, so cleanup can be switched off at runtime to inspect the working area.
      final String cleanupProp="lanrarix.converter.cleanup.enabled";
      if(DMProperties.getBoolean(cleanupProp, true)){
        FileUtilities.deleteRecursively(tmpDir);
      }else {
        log.warn("Property \""+cleanupProp+"\" set to false so"
          + " working area not removed:"+ tmpDir);
      }
    }
  }   

  /**
   * documents[0] is the root into which the others are merged. The method checks the formats and
   * may convert a DOCX template to ODT first. It then loads, merges and primes, saves one file or
   * zips several, and always closes the handle and removes the temp ODT.
   */
  private BasicDocument convertFiles(File tmpDir, PopulatedFilesCollection.PopulatedFile[] documents, 
    ConversionInstruction conversionInstruction, 
    OpenOfficeConnection pointInTimeConnection) throws IOException, ConversionException  {
    OODocumentHandle handle = null;
    File tmpDocXConvertedFile = null;
    boolean producedByExternalDocXConverter = false;
    try {
      ModuleTiming mt = ModuleTiming.start("ooconv", moduleTiming);
      ModuleTiming.start("ooconv.LoadDoc", mt);
      File rootFile = documents[0].getFile();
      ConversionFormat[] formats = conversionInstruction.getConversionFormats();
  
      if (formats == null || formats.length == 0) {
        throw new ConversionException("No output formats have been specified" 
          + " and no output file name with a recognised extension");
      }
      
      // The external path applies only when the internal converter is off and the external one is
      // on.
      boolean useExternalDocXConverter=(!PROPERTY_INTERN_CONVERTER_ENABLED
        && PROPERTY_EXTERN_CONVERTER_ENABLED);      

      
      // With both converters off, any DOCX entry in the formats fails here, before any loading.
      if(!PROPERTY_INTERN_CONVERTER_ENABLED) { 
        //perform check for unsupported docx output if internal converter is disabled
        for(int i=0;i<formats.length;i++){
          if(ConversionFormat.FORMAT_DOCX.equals(formats[i])) {
            if(!useExternalDocXConverter) {
              throw new ConversionException("DOCX output format is not configured.  See"
                + " your lanrarix.properties file for details.");
            }
          }
        }
      }        
      
      // A DOCX template is first turned into ODT by the external tool unless the instruction
      // forces the internal converter; the temp ODT is deleted in the finally block.
      if(documents[0].isTemplate()) {
        if(FileUtilities.isDocxFormat(documents[0].getFile())) {
          boolean forceInternalConverterForDocXTemplates = (conversionInstruction instanceof ExtendedConversionInstruction) &&
            ((ExtendedConversionInstruction)conversionInstruction).getForceInternalConverterForDocXTemplates();
          
          if(useExternalDocXConverter && !forceInternalConverterForDocXTemplates) {
            producedByExternalDocXConverter = true;
            log.debug("Converting docx template using External Converter");
            rootFile = convertDocxToOdt(rootFile);
            tmpDocXConvertedFile = rootFile;
          } else { 
            log.debug("Converting docx template using Internal Converter");
          }
        }
      }

      // Convert-only instructions skip both the TOC update and the page count, so the page count
      // stays 0.
      boolean updateToc = !conversionInstruction.isConvertOnly() &&
        DMProperties.getBoolean("lanrarix.converter.updateTOC",true);

      handle = loadAndPrime(rootFile, pointInTimeConnection, documents, tmpDir, updateToc);
  
      
      // the page count is only calculated when enabled and not a plain conversion
      int documentPageCount = 0;
      boolean doPageCount = !conversionInstruction.isConvertOnly() 
        && DMProperties.getBoolean("lanrarix.converter.pagecount.enabled",true);

      if(doPageCount){
        documentPageCount = pointInTimeConnection.getPageCount(handle); 
      }
      
      ModuleTiming.end("ooconv.LoadDoc", mt);
      
      ModuleTiming saveTiming = ModuleTiming.start("ooconv.save", mt);
      // The single-output branch saves the document here; the multi-output branch uses it as the
      // zip target.
      File resultFile = File.createTempFile("dm_", "conv2", tmpDir);  //locate in correct spot
      final List filesToZip = new ArrayList();
  
      // These flags record which of ODT and DOCX were requested, for the combined ODT save after
      // the loop.
      boolean saveDocXIncluded = false;
      boolean saveODTIncluded = false;
      
      for(int i=0;i<formats.length;i++){
        if(formats[i].equals(ConversionFormat.FORMAT_ODT)){
          saveODTIncluded = true;
        }else if(formats[i].equals(ConversionFormat.FORMAT_DOCX)){
          saveDocXIncluded = true;
        }
      }
      
      // formats has at least one entry here, so this branch means exactly one format and no
      // compression requested.
      if(formats.length<=1 && !conversionInstruction.compressSingleDocument()){
        //just a single document, so don't compress it
        ConversionFormat desiredFormat = formats[0];
  
        ModuleTiming.start("ooconv.save."+desiredFormat, saveTiming);
        
        boolean savingDocx = ConversionFormat.FORMAT_DOCX.equals(desiredFormat);
        
        // The office saves ODT, which is then converted to DOCX; the intermediate ODT is deleted
        // whether or not the conversion succeeds.
        if(savingDocx && useExternalDocXConverter) {
          desiredFormat=ConversionFormat.FORMAT_ODT;
        }

        pointInTimeConnection.saveDocument(handle, 
          StringUtilities.fileToURLString(resultFile), desiredFormat, conversionInstruction.getConversionProperties(desiredFormat));
        ModuleTiming.end("ooconv.save."+desiredFormat, saveTiming);
        if(savingDocx && useExternalDocXConverter) {
          File tmpODT = resultFile;
          try {  
            resultFile = convertOdtToDocx(tmpODT, null, PROPERTY_EXTERN_CONVERTER_STYLE_REPAIR_ENABLED);
          }finally {
            FileUtilities.delete(tmpODT);
          }
        }
        if(savingDocx && PROPERTY_INTERN_CONVERTER_ENABLED && 
        PROPERTY_INTERN_CONVERTER_DOCX_INJECT_DEFAULT_STYLING_ENABLED) {
          injectDefaultStylesIntoDocX(resultFile);
        }      
  
      } else {
        //It's a multiple file output
        for(int i=0;i<formats.length;i++){
          ConversionFormat currentFormat = formats[i];
          // Passing null documents skips the merge, so the reload holds whatever rootFile
          // contains. loadAndPrime overwrites rootFile with the merged result only when
          // reload-after-merge is on. Later formats in the loop use this reloaded handle.
          if(ConversionFormat.FORMAT_DOCX.equals(currentFormat)
          && PROPERTY_INTERN_CONVERTER_ENABLED) {
            log.debug("reloading document for DocX internal conversion");
            pointInTimeConnection.closeDocument(handle);
            log.debug("document closed");
            handle = loadAndPrime(rootFile, pointInTimeConnection, null, tmpDir, updateToc);
            log.debug("document reloaded"); 
          }
          String fileName = conversionInstruction.getOutputFileName();
  
          // Adds the format's extension when the name lacks it, so "report" becomes "report" plus
          // getExtension().
          if(!ConversionFormat.hasCorrectExtension(fileName, currentFormat)){
            fileName += currentFormat.getExtension();
          }
  
          // ODT and externally converted DOCX are skipped here; both come from the single ODT save
          // after the loop.
          if(!ConversionFormat.FORMAT_ODT.equals(currentFormat) 
          && !(ConversionFormat.FORMAT_DOCX.equals(currentFormat) && useExternalDocXConverter) ){
            ModuleTiming.start("ooconv.save."+currentFormat.getFormatName(), saveTiming);
            File newFile = new File(tmpDir, fileName); //locate in correct spot
            pointInTimeConnection.saveDocument(handle, 
              StringUtilities.fileToURLString(newFile), currentFormat, conversionInstruction.getConversionProperties(currentFormat));
            filesToZip.add(newFile);
            
            if(ConversionFormat.FORMAT_DOCX.equals(currentFormat)) {
              if(PROPERTY_INTERN_CONVERTER_ENABLED && 
                PROPERTY_INTERN_CONVERTER_DOCX_INJECT_DEFAULT_STYLING_ENABLED) {               
                injectDefaultStylesIntoDocX(newFile);
              }
            }
  
            // Companion files are named after the HTML file with its last dot replaced by an
            // underscore; "out.html" gives the prefix "out_html".
            if(ConversionFormat.FORMAT_HTML.equals(currentFormat)){
              StringBuffer prefix = new StringBuffer(newFile.getName());
              int lastDotIdx=prefix.lastIndexOf(".");
              if(lastDotIdx!=-1){
                prefix.setCharAt(lastDotIdx,'_');
              }
              
              final String finalPrefix = prefix.toString();
              // The filter always returns false, so listFiles serves only to visit each directory
              // entry. Entries matching the prefix are collected, and every name ending in ".html"
              // triggers a path repair of newFile.
              newFile.getParentFile().listFiles(new FileFilter(){
                public boolean accept(File pathname) {
                  String fileName = pathname.getName();
                  if(fileName.startsWith(finalPrefix)){
                    filesToZip.add(pathname);
                  }
                  if(PROPERTY_FORMAT_HTML_IMAGE_REPAIR_ENABLED) {
                    if(fileName.endsWith(".html")) {
                      try {
                        ImagePathFixer.fixHTMLImagePaths(newFile);
                      }catch(IOException e){
                        log.error("Unable to apply html image path correction", e);
                      }
                    }
                  }
                  return false;
                }
              });
            }
            ModuleTiming.end("ooconv.save."+currentFormat.getFormatName(), saveTiming);
          }
        }
        
        //if external docx converter is active, we will have saved in ODT, so include this as well
        if(saveODTIncluded || (saveDocXIncluded && useExternalDocXConverter)) {
          String localODTFileName = 
            conversionInstruction.getOutputFileName() + ConversionFormat.FORMAT_ODT.getExtension();
          File localODTFile = new File(tmpDir, localODTFileName);
          pointInTimeConnection.saveDocument(handle, 
            StringUtilities.filePathToURLString(localODTFile.getPath()), 
            ConversionFormat.FORMAT_ODT, null);
          
          if(saveODTIncluded) {
            filesToZip.add(localODTFile);
          }
          
          if(saveDocXIncluded && useExternalDocXConverter) {
            // The DOCX is written straight into tmpDir under the output name, so it can go into
            // the zip next to the other files.
            File f = convertOdtToDocx(localODTFile, new File(tmpDir, conversionInstruction.getOutputFileName() 
              + ConversionFormat.FORMAT_DOCX.getExtension()), PROPERTY_EXTERN_CONVERTER_STYLE_REPAIR_ENABLED);
            filesToZip.add(f);
          }
        }
        ModuleTiming.start("ooconv.save.zip", saveTiming);
  
        FileUtilities.zip(resultFile, tmpDir, filesToZip);
  
        ModuleTiming.end("ooconv.save.zip", saveTiming);
  
      }
      ModuleTiming.end("ooconv.save", mt);
      ModuleTiming.end("ooconv", mt);
  
      // The page count is 0 when counting was skipped.
      BasicDocument result = new BasicDocument(resultFile, true, documentPageCount);
      result.setProcessedByExternalConverter(producedByExternalDocXConverter);
      return result;
    }finally {
      // Runs on success and failure alike; tmpDocXConvertedFile is set only when a DOCX template
      // went through the external converter.
      pointInTimeConnection.closeDocument(handle);
      FileUtilities.delete(tmpDocXConvertedFile);
    }
    
  }

  /**
   * Loads createdDoc and fails with a descriptive exception if nothing loaded. It then inserts
   * documents[1..n] at their bookmarks and may save, reload and update the TOC. With
   * reload-after-merge on, createdDoc itself is overwritten with the merged content.
   */
  private OODocumentHandle loadAndPrime(File createdDoc, 
    OpenOfficeConnection pointInTimeConnection, PopulatedFilesCollection.PopulatedFile[] documents,
    File tmpDir, boolean updateToc)
  throws ConversionException, IOException {
    OODocumentHandle handle = pointInTimeConnection.loadDocument(StringUtilities.fileToURLString(createdDoc));
    if (handle.getDocument() == null) {
      String message ="The document cannot be converted: could not be loaded " +
          "(invalid/corrupt?).";
      if(DMProperties.getBoolean(PROPERTY_PRESERVE_CORRUPT)){
        // Created in the default temp directory rather than tmpDir, so the copy survives the
        // cleanup in convert.
        File preservedCorruptFile = File.createTempFile("dmConvert", ".odt");
        try{
          String hostname = "<unknown>";
          try{
            InetAddress host = InetAddress.getLocalHost();
            if(host!=null) {
              hostname = host.getHostName();
            }
          }catch(UnknownHostException e){
            log.warn("Unable to get host name, ignoring [" + 
              e.getMessage() + ":" + e.getClass().getName() + "]");
          }
          FileUtilities.copyFile(createdDoc, preservedCorruptFile);
          message +="  Corrupt file preserved on host:"+hostname+" in file " + preservedCorruptFile.getPath();
          log.warn(message);
        }catch(IOException e){
          log.error("Unable to preserve corrupt file.", e);
        }
      }else{
        message += "  Setting property \""+PROPERTY_PRESERVE_CORRUPT+"\" to \"true\" "
          + "will preserve the file "
          + " for analysis.";
      }
      throw new ConversionException(message);
    } 
    
    // Index 0 is the root already loaded, so merging happens only with two or more documents.
    if(documents!=null && documents.length>1){
      boolean debugEnabled = log.isDebugEnabled();
      //skip 1 - this is the root doc in which everything is merged
      for(int i=1;i<documents.length;i++){
        String path = documents[i].getFile().getPath();
        if(debugEnabled){
          log.debug("inserting [" + path + "] at bookmark ["+ documents[i].getBookmarkName() + "]");
        }
        // A null flag counts as false for both paragraph-removal options.
        boolean removeLeadingPara = documents[i].getPopulationInjectedLeadingParaForMasterStyles()!=null &&
          documents[i].getPopulationInjectedLeadingParaForMasterStyles().get();
        boolean removeTrailingPara = documents[i].getPopulationInjectedTrailingParaForSingleLineSubTemplate()!=null &&
          documents[i].getPopulationInjectedTrailingParaForSingleLineSubTemplate().get();
        // If an insertion throws, the handle is closed here, because the caller never receives it
        // and its finally block cannot close it.
        boolean inserted = false;
        try {
          pointInTimeConnection.insertDocumentAtBookmark(handle, documents[i].getBookmarkName(), 
            StringUtilities.filePathToURLString(path), PROPERTY_INSERT_MAGIC_SPACE, true, 
              documents[i].getMarkerLineToRemove(), PROPERTY_RUN_INSERT_DOC_REPAIR_SEQUENCE,
              removeLeadingPara, removeTrailingPara);
          inserted = true;
        }finally {
          if(!inserted) {
            pointInTimeConnection.closeDocument(handle);
          }
        }
      }
      // Defaults to true. The merged document is saved to a temp ODT, closed and copied over
      // createdDoc, then loaded again from createdDoc.
      boolean reloadAfterMerge = DMProperties.getBoolean(PROPERTY_RELOAD_AFTER_MERGE, true);
      if(reloadAfterMerge) {
        //save and reload merged document
        File tmpFile = FileUtilities.createTempFile("dmm_", ".odt");
        try {  
          pointInTimeConnection.saveDocument(handle, 
            StringUtilities.fileToURLString(tmpFile), ConversionFormat.FORMAT_ODT, null);
          pointInTimeConnection.closeDocument(handle);
          FileUtilities.copyFile(tmpFile, createdDoc);
        }finally {
          FileUtilities.delete(tmpFile);
        }
        handle = pointInTimeConnection.loadDocument(StringUtilities.fileToURLString(createdDoc));
      
        log.debug("Document reloaded after merging complete");
      }  
    }
    
    // Runs after any reload, so the TOC reflects the final merged content.
    if(updateToc){
      pointInTimeConnection.updateTOC(handle);
    }
    return handle;
  }
  

  /**
   * Records the connection only if the slot is empty; while another connection is registered, this
   * call records nothing.
   */
  private void registerConnectionInUse(OpenOfficeConnection connection) {
    synchronized (connectionInUseContainer) {
      if(connectionInUseContainer.isEmpty()){
        connectionInUseContainer.add(connection);
      }
    }
  }

  /**
   * Clears the slot only when this exact connection is the one registered.
   */
  private void deRegisterConnectionInUse(OpenOfficeConnection connection) {
    synchronized (connectionInUseContainer) {
      if(!connectionInUseContainer.isEmpty() && connection == connectionInUseContainer.get(0)){
        connectionInUseContainer.clear();
      }
    }
  }

  /**
   * Identity comparison, matching how connections are registered.
   */
  private boolean connectionInUse(OpenOfficeConnection connection) {
    synchronized (connectionInUseContainer) {
      if(!connectionInUseContainer.isEmpty() && connection == connectionInUseContainer.get(0)){
        return true;
      }
      return false;      
    }
  }

  /**
   * The null check makes repeated calls harmless. The replacer is stopped first so it cannot swap
   * in a new connection while the current one shuts down.
   */
  public void shutdown(){
    if(connection!=null) {
      log.debug("Converter Shutting down");
      if(connectionReplacer!=null) {
        connectionReplacer.shutdown();
      }
      
      connection.shutdown();
      connection = null;
    }
  }

  public ModuleTiming getModuleTiming() {
    return moduleTiming;
  }

  public void setModuleTiming(ModuleTiming moduleTiming) {
    this.moduleTiming = moduleTiming;
  }

  /**
   * Rebuilds the connection with the same executable or host and port; returns false instead of
   * throwing when that fails.
   */
  public boolean repair() {
    try {
      if(log.isDebugEnabled()) {
        if(openOfficeExecutable != null) {
          log.debug("Attempting to repair local converter (exe:" + openOfficeExecutable.getPath() + ") ");
        }else {
          log.debug("Attempt to repair local converter (" + host + ":" + port + ")");
        }
      }
      establishConnection();
      if(log.isDebugEnabled()) {
        if(openOfficeExecutable != null) {
          log.debug("Successfully repaired local converter (exe:" + openOfficeExecutable.getPath() + ") ");
        }else {
          log.debug("Successfully repaired local converter (" + host + ":" + port + ")");
        }
      }
      return true;
    }catch(ConversionException e) {
      if(log.isDebugEnabled()) {
        if(openOfficeExecutable != null) {
          log.debug("Attempt to repair local converter (exe:" 
            + openOfficeExecutable.getPath() + ") failed: " + e.getMessage());
        }else {
          log.debug("Attempt to repair local converter (" 
            + host + ":" + port + ") failed: " + e.getMessage());
        }
      }
      return false;
    }
    
  }
  
  /**
   * Background worker that swaps in a new office connection on request and 
   *   shuts down retired connections once they are no longer in use.
   */
  private class ConnectionReplacer implements Runnable {
  
    private Thread thread;
    /**
     * Set by initiateReplacement and cleared by the worker thread before it builds the new
     * connection.
     */
    private boolean doReplacement;
    private boolean running;
    /**
     * Retired connections awaiting shutdown; only the worker thread reads or changes this list.
     */
    private final ArrayList connectionsToDispose = new ArrayList();
      
  
    /**
     * The thread is a daemon, so it does not keep the JVM alive if shutdown is never called.
     */
    public ConnectionReplacer(){
      thread = new Thread(this, "DMConnectionReplacer");
      thread.setDaemon(true);
      running = true;
      thread.start();
    }
  
    /**
     * notify wakes the worker from its timed wait instead of leaving it until the 200 ms slice
     * ends.
     */
    public void initiateReplacement(){
      synchronized (this) {
        doReplacement = true;
        notify();
      }
    }
  
    /**
     * The new connection is built outside any lock because that can be slow; only the assignment
     * is made under the in-use lock. If building fails, the flag is already cleared, the old
     * connection stays current and the error is logged.
     */
    public void run() {
      while(running){
        try {
          synchronized (this) {
            while(running && 
                  !doReplacement && 
                  connectionsToDispose.size()==0){
              wait(200);
            }
          }
          if(!running){
            continue;
          }
  
          boolean somethingDone = false;
          if(doReplacement){
            somethingDone = true;
            doReplacement = false;
            OpenOfficeConnection currentConnection = connection;
            OpenOfficeConnection newConnection = getNewConnection();
            synchronized (connectionInUseContainer) {
              connection = newConnection;
            }
            connectionsToDispose.add(currentConnection);
          }
          
          // Connections still registered by a conversion stay in the list and are checked again on
          // a later pass.
          if(connectionsToDispose.size()>0){
            Iterator it = connectionsToDispose.iterator();
            while(it.hasNext()){
              OpenOfficeConnection candidate = (OpenOfficeConnection)it.next();
              if(!connectionInUse(candidate)){
                try { 
                  somethingDone = true;
                  // Shutdown errors are ignored; the entry is removed either way so a failing
                  // connection is not retried forever.
                  candidate.shutdown();
                }catch(Throwable t){
                  //ignore
                }finally {
                  it.remove();
                }
              }
            }
          }
          // When the list holds only in-use connections, the wait loop does not block, so this
          // sleep keeps the thread from spinning.
          if(!somethingDone){
            Thread.sleep(200);
          }
        }catch(InterruptedException e){
          //ignore
        }catch(ConversionException e){
          log.error("Unable to establish new office connection", e);
        }
      }
    }
    
    /**
     * The interrupt wakes a pending wait or sleep; run catches it and then sees running is false.
     */
    public void shutdown(){
      running = false;
      thread.interrupt();
    }
  }

  /**
   * Returns true for both the bootstrapped and the remote-host setup.
   */
  public boolean isLocal() {
    return true;
  }
  
  /**
   * Streams an HTML file character by character and removes a leading "../" from each
   * double-quoted src value inside img tags.
   */
  static class ImagePathFixer {
    /**
     * Writes the character only when it is not end of stream, and returns it either way so callers
     * can stop at -1.
     */
    private static int readCharAndWrite(Reader r, Writer w) throws IOException{
      int ch = r.read();
      if(ch!=-1){
        w.write(ch);
      }
      return ch;
    }
    
    /**
     * Tag and attribute names match case-insensitively. For example, <img src="../pics/a.png">
     * becomes <img src="pics/a.png">, while "./x" and "..x" are copied unchanged. The result goes
     * to a temp file in the same directory and then replaces the original.
     */
    public static void fixHTMLImagePaths(File f) throws IOException {
      if(log.isDebugEnabled()) {
        log.debug("Repairing image paths in file:" + f.getPath());
      }
      File outFile = FileUtilities.createTempFile("dm_", "htmlFix", f.getParentFile());
      BufferedReader r = new BufferedReader(
        new InputStreamReader(new FileInputStream(f), "UTF-8"));
      Writer w = null;
      try {
        w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8"));
        int ch=readCharAndWrite(r, w);
        while(ch!=-1) {
          if(ch=='<') {
            ch = readCharAndWrite(r, w);
            if(ch=='I'||ch=='i') {
              ch = readCharAndWrite(r, w);
              if(ch=='M'||ch=='m') {
                ch = readCharAndWrite(r, w);
                if(ch=='G'||ch=='g') {
                  //hey! this looks like an image tag!
                  //can the SRC attribute be found?
                  ch = readCharAndWrite(r, w);
                  while(ch!='>' && ch!=-1) {
                    if(ch=='S'||ch=='s') {
                      ch = readCharAndWrite(r, w);
                      if(ch=='R'||ch=='r') {
                        ch = readCharAndWrite(r, w);
                        if(ch=='C'||ch =='c') {
                          //consume zero or more whitespace characters
                          ch = readCharAndWrite(r, w);
                          // Allows whitespace between "src" and "=", as in src = "...".
                          while(Character.isWhitespace((char)ch)) {
                            ch = readCharAndWrite(r, w);
                          }
                          
                          if(ch=='=') {
                            //assume it's the src for the image, 
                            //consume any whitespace up to the quote
                            ch = readCharAndWrite(r, w);
                            while(Character.isWhitespace((char)ch)) {
                              ch = readCharAndWrite(r, w);
                            }
                            // Only double-quoted values are rewritten; single-quoted and unquoted
                            // ones pass through unchanged.
                            if(ch=='\"') {
                              //prefix characters can be dropped
                              ch=r.read();
                              if(ch=='.') {
                                ch=r.read();
                                if(ch=='.') {
                                  ch = r.read();
                                  if(ch != '/') {
                                    w.write("..");
                                    w.write(ch);
                                  }
                                }else {
                                  w.write('.');
                                  w.write(ch);
                                }
                              }else {
                                w.write(ch);
                              }
                            }
                          }
                        }
                      }
                    }
                    // Advances within the tag until '>' or end of stream, so several src
                    // attributes in one tag would each be handled.
                    ch = readCharAndWrite(r, w);
                  }
                }
              }
            }
          }
          ch=readCharAndWrite(r, w);
        }
      }finally {
        FileUtilities.close(r);
        FileUtilities.close(w);
      }
      // Replaces the original in one step; a failed move throws rather than leaving it deleted.
      Files.move(outFile.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  public void kickTheTyres() throws ConversionException {
    // do nothing
  }

  /**
   * Shows host and port only for the remote setup.
   */
  public String getDescription() {
    if(host!=null) {
      return "embedded ["+host+":"+port+"]";
    }else {
      return "embedded";
    }
  }
  
  /**
   * The null result file makes convert write to a new temp file, which the caller must delete.
   */
  private static File convertDocxToOdt(File source) throws IOException {
    return convert(source, false, null);
  }

  /**
   * With a null resultFile the DOCX lands in a temp file. The style repair runs on the finished
   * DOCX.
   */
  private File convertOdtToDocx(File source, File resultFile, boolean repairStyles) throws IOException {
    File docX = convert(source, true, resultFile);
    if(repairStyles) {
      repairDocXStyles(docX);
    }
    return docX;
  }
  
  /**
   * Extracts word/styles.xml to a temp file and repairs it; the zip entry is replaced only when
   * the repair changed something.
   */
  private void repairDocXStyles(File docXFile) throws IOException {
    final String stylesEntryName = "word/styles.xml";
    
    File tmpFile = FileUtilities.createTempFile("dmc", "sty");
    FileInputStream fin = null;
    try { 
      if(!FileUtilities.extractFromZip(docXFile, 
      stylesEntryName, tmpFile)) {
        throw new IOException("Unable to extract styles from docx");
      }
      
      fin = new FileInputStream(tmpFile);
      File updated = repairDocXStyles(fin);
      
      if(updated!=null) {
        try {
          FileUtilities.addToZip(docXFile, stylesEntryName, updated);
        }finally {
          FileUtilities.delete(updated);
        }
      }

    }finally {
      FileUtilities.close(fin);
      FileUtilities.delete(tmpFile);
    }
  }
  
  /**
   * Replaces the value "NaN" with "0" in w:ilvl and w:outlineLvl attributes; for example, <w:ilvl
   * w:val="NaN" becomes <w:ilvl w:val="0". Returns null when nothing changed, and treats a null
   * read result as failure.
   */
  private File repairDocXStyles(InputStream in) throws IOException {
    File resultFile = null;
    Pattern p = Pattern.compile("<w:ilvl w:val=\"NaN\"");

    byte[] styleBytes = FileUtilities.readIntoMemory(in, 
      PROPERTY_EXTERN_CONVERTER_STYLE_REPAIR_MAX_READ, 4096);
    if(styleBytes==null) {
      throw new IOException("Unable to read styles from docx, too large?");
    }
    String styles = new String(styleBytes, "UTF-8");
    String fixed = p.matcher(styles).replaceAll("<w:ilvl w:val=\"0\"");
    p = Pattern.compile("<w:outlineLvl w:val=\"NaN\"");
    fixed = p.matcher(fixed).replaceAll("<w:outlineLvl w:val=\"0\"");
    
    if(!fixed.equals(styles)) {
      //changed
      resultFile = FileUtilities.createTempFile("dmc", "xrs");
      FileUtilities.storeToFile(new StringReader(fixed), resultFile, fixed.length());
      log.debug("DocXFile styles.xml repaired");
    }
    return resultFile;   
  }

  /**
   * Same round trip as the style repair, but entirely in memory.
   */
  private static void injectDefaultStylesIntoDocX(File docXFile) throws IOException {
    final String stylesEntryName = "word/styles.xml";
    
    ByteArrayOutputStream baos = null;
    try {
      baos = new ByteArrayOutputStream(8192);
      if(!FileUtilities.extractFromZip(docXFile, 
      stylesEntryName, baos)) {
        throw new IOException("Unable to extract styles from docx");
      }
      byte[] updated = injectDefaultStylesIntoDocX(baos.toByteArray());
      
      if(updated!=null) {
        FileUtilities.addToZip(docXFile, stylesEntryName, new ByteArrayInputStream(updated));
      }
    }finally {
      FileUtilities.close(baos);
    }
  }

  /**
   * Returns null, meaning no change, when no defaults XML is available or the file already has
   * w:docDefaults. Otherwise the defaults go in after the opening w:styles tag. If that tag is
   * absent, the unchanged text is returned and written back.
   */
  private static byte[] injectDefaultStylesIntoDocX(byte[] styleBytes) throws IOException {
    if(DOCX_DEFAULT_STYLES_XML == null) {
      //not configured / available
      return null;
    }
    Pattern p = Pattern.compile("<w:docDefaults>");
    String styles = new String(styleBytes, "UTF-8");
    
    if(p.matcher(styles).find()) {
      if(log.isDebugEnabled()) {
        log.debug("DocX default styles exist.  Not adding.");
      }
      return null;
    }
    
    return DOCX_DEFAULT_STYLES_INJECTION_LOCATOR.matcher(styles)
      .replaceFirst("$1"+DOCX_DEFAULT_STYLES_XML)
      .getBytes("UTF-8");
  }

  /**
   * A resource at the classpath root overrides the one under /lanrarix/defaults/. If neither
   * exists or reading fails, the result is null and injection is skipped. Bytes are decoded with
   * the platform default charset.
   */
  private static String loadDocXDefaultStylesXML(String resourceName) {
    String defaultStylesXML = null;
    InputStream in = LocalOpenOfficeConverter.class.getResourceAsStream("/" + resourceName);
    try {
      if(in==null) {
        in = LocalOpenOfficeConverter.class.getResourceAsStream("/lanrarix/defaults/" + resourceName);
      }else {
        if(log.isDebugEnabled()) {
          log.debug("Loading custom docX default styles");
        }
      }
      if(in!=null) {
        try {
          defaultStylesXML = new String(FileUtilities.readIntoMemory(in, -1, 8192));
        }catch(IOException e) {
          log.warn("Unable to load default DOCX corrective XML.  DocX corrections may be disabled.", e);
        }
      }
    }finally {
      FileUtilities.close(in);
    }
    return defaultStylesXML;
  }
  
  /**
   * The executable path is read on every call and must be readable. Output streams are drained
   * while the process runs, and a nonzero exit or timeout becomes an IOException. On any failure
   * the output file is deleted, including a file the caller supplied.
   */
  private static File convert(File src, boolean toDocx, File resultFile) throws IOException {
    log.debug("Converting docX file using external converter");
    String exe = DMProperties.getString(PROPERTY_EXTERN_CONVERTER_PATH);
    
    if(!new File(exe).canRead()) {
      throw new IOException("cannot find configured DOCX converter [" + exe + "]");
    }
    
    File writeTo;
    if(resultFile==null) {
      writeTo = FileUtilities.createTempFile("dmx", "dmx");
    }else {
      writeTo = resultFile;
    }
    boolean fileWritten = false;
    try {
      
      // The direction switch selects ODT to DOCX or DOCX to ODT; the input and output paths follow
      // their own flags.
      String[] cmdArray = new String[]{
        exe, toDocx ? "/ODT2DOCX" : "/DOCX2ODT", "/F",
          "/I", src.getPath(),
          "/O", writeTo.getPath()        
      };
      
      Process p = Runtime.getRuntime().exec(cmdArray);
      
      // Draining both streams keeps the child from blocking on a full pipe buffer.
      StreamReader.read(p.getErrorStream());
      StreamReader.read(p.getInputStream());
      int exitCode = 0;
      long timeout = PROPERTY_DOCX_CONVERTER_TIMEOUT;
      try {
        // A timeout below 1 waits for the process with no limit.
        if(timeout<1) {
          exitCode = p.waitFor();
        }else {
          exitCode = runCrashableProcess(p, timeout);
        }
        if(exitCode!=0) {
          throw new IOException("External DocX converter exited with status:" + exitCode);
        }
      }catch (InterruptedException e){
        throw new IOException("Processing docx failed to complete in time ["+timeout+" ms]");
      }finally{
        //clean up if crashed early and if possible
        p.destroy();
        
        try {
          p.waitFor();
        }catch(InterruptedException e) {
          log.warn("interrupted during shutdown", e);
        }
        StreamReader.forget(p.getErrorStream());
        StreamReader.forget(p.getInputStream());
      }
      fileWritten = true;
    }finally {
      if(!fileWritten) {
        FileUtilities.delete(writeTo);
      }
    }
    return writeTo;
  }
  
  /**
   * Stores runReal's result and sets finished only on normal return; an interrupt leaves finished
   * false.
   */
  private static abstract class RunableCatchException implements Runnable {
    private int result;
    private boolean finished;
    
    public void run() {
      try {
        result = runReal();
        finished = true;
      }catch(InterruptedException e){
        //ignore
      }
    }
    
    public abstract int runReal() throws InterruptedException;
  }
  
  /**
   * A helper thread waits on the process while the caller waits on the thread's monitor for up to
   * timeout ms. The JDK notifies that monitor when a thread ends, so an early exit wakes the
   * caller. An unfinished job becomes InterruptedException, and the helper is always interrupted
   * so it stops waiting.
   */
  private static int runCrashableProcess(final Process p, long timeout) throws InterruptedException {

    RunableCatchException job = new RunableCatchException(){
      public int runReal() throws InterruptedException {
        return p.waitFor();
      }
    };
    Thread t = new Thread(job, "DOCX crashable manager thread");
    t.start();
    
    try {
      synchronized(t) {
        t.wait(timeout);
      }
      if(job.finished) {
        return job.result;
      }else {
        throw new InterruptedException("job didn't finish");
      }
    }finally {
      t.interrupt();
    }
  }
  
  /**
   * A single shared daemon thread polls registered streams every 100 ms and logs their bytes at
   * debug level. A stream is dropped at end of stream, on a read error or when forgotten.
   */
  private static class StreamReader {
    private static StreamReader INSTANCE=null;
    private final Thread t;
    /**
     * An identity map used as a set, so distinct stream objects never collide; the values are
     * always null.
     */
    private Map streams = Collections.synchronizedMap(new IdentityHashMap());
    private boolean running = true;
    
    private StreamReader() {
      t = new Thread(new Runnable(){
        public void run() {
          while(running) {  
            
            byte[] buffer = new byte[4096];
            
            // Iterating a synchronizedMap view requires holding the map's lock, which also keeps
            // monitor and forget out during a pass.
            synchronized(streams) {
              Iterator it = streams.keySet().iterator();
              while(it.hasNext()) {
                InputStream in = (InputStream)it.next();
                try {
                  int canRead;
                  // Reading only what available() reports means a quiet stream never blocks the
                  // thread while it holds the lock.
                  while ((canRead = in.available())>0) {
                    int len = in.read(buffer, 0, Math.min(canRead, buffer.length));
                    if (len==-1) {
                      it.remove();
                    }else if(log.isDebugEnabled()){
                      log.debug("DOCX>"+new String(buffer,0,len));
                    }
                  }
                }catch(IOException e) {
                  it.remove();
                }
              }
            }
            
            try {
              Thread.sleep(100);
            }catch(InterruptedException e) {
              // An interrupt ends the polling loop for good, and INSTANCE keeps pointing at this
              // stopped reader.
              running=false;
            }
          
          }
        }});
      t.setDaemon(true);
      t.setName("DMExternGob");
      t.start();
    }
    
    private void monitor(InputStream in) {
      streams.put(in, null);
    }
    
    private void ceaseMonitoring(InputStream in) {
      streams.remove(in);
    }
    
    /**
     * Creates the shared reader lazily; the static lock ensures only one is created.
     */
    static synchronized void read(InputStream in) {
      if(INSTANCE==null) {
        INSTANCE = new StreamReader();
      }
      INSTANCE.monitor(in);
    }
    
    static synchronized void forget(InputStream in) {
      if(INSTANCE!=null) {
        INSTANCE.ceaseMonitoring(in);
      }
    }
  }
}
