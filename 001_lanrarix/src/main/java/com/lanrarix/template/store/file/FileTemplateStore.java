package com.lanrarix.template.store.file;

import com.lanrarix.template.SimpleTemplate;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * This provides file system based storage of a Template.  All paths
 * referred to in a TemplateIdentifier are relative to the store's
 * root directory.
 *
 * Each template is stored in its own directory relative to the root,
 * holding files named filename.wrk and filename.orig, plus an optional
 * analysis file and thumbnail.
 */
public class FileTemplateStore 
    implements TemplateStore {

    
    /** The logger. */
    private static final Logger log =
        LogManager.getLogger(FileTemplateStore.class);


    /**
     * Appended to the template name to form the original-file name. SimpleTemplateFiles builds
     * that path from it.
     */
    static final String ORIG_TEMPLATE_SUFFIX = ".orig";

    
    /** The root directory location for all templates */
    private File rootDir;
    
    /**
     * Create a new template store.
     * @param templatesDir root of the template store. This dir will
     * be created if it doesn't already exist
     */
    public FileTemplateStore(File templatesDir) {
        // Every path this store builds, and every containment check, is resolved against this
        // directory.
        rootDir = templatesDir;
        // Creates any missing parents as well. An existing directory is left untouched.
        rootDir.mkdirs();
    }

    /** 
     * Get/find a template given a context and name. 
     * @param templateId the template to find.
     * @return the template.
     * @throws TemplateNotFoundException if the working template
     * could not be found.
     * @throws TemplateStoreException  If there is a parsing problem 
     * with the analysis file.
     * @throws IOException if there was an error accessing the 
     * store file.
     */
    @Override
    public Template getTemplate(TemplateIdentifier templateId)
        throws IOException, TemplateStoreException {
        
        SimpleTemplateFiles files = 
           new SimpleTemplateFiles(rootDir, templateId);
        try {
            if (!files.workingFileExists()) {
                throw new TemplateNotFoundException("working template not found: "
                                                    + templateId);
            }
                
            SimpleTemplate templ = new SimpleTemplate();
            // Set only once the template is fully built. On success the open working stream
            // belongs to the returned template. On any failure the stream is closed and the
            // partial template is cleaned up here.
            boolean succeeded = false;
            InputStream in = files.getWorkingFileInputStream();            
            try {
                templ.setInputStream(in);
                templ.setId(templateId);
                
                TemplateAnalysis analysis = 
                    getTemplateAnalysis(templateId, files);
                templ.setAnalysis(analysis);

                TemplateDetails details = 
                    files.getTemplateDetails(analysis); 
                templ.setDetails(details);

                succeeded = true;
                return templ;
            } finally {
                if (!succeeded) {
                    FileUtilities.close(in);
                    templ.cleanup();
                }
            }                              
            
        } finally {
            // Drops only the path references held by files. The stream handed to the template
            // stays open.
            files.cleanup();
        }
                      
    }

    /**
     * Returns the details for the template without returning the
     * (possibly large) Template data itself.
     * @param templateId the template to find.
     * @return the template details.
     * @throws TemplateNotFoundException if the working template
     * could not be found.
     * @throws TemplateStoreException  If there is a parsing problem 
     * with the analysis file.
     * @throws IOException if there was an error accessing the 
     * store file.
     */
    public TemplateDetails getTemplateDetails(TemplateIdentifier templateId)
        throws IOException, TemplateStoreException {
    
        SimpleTemplateFiles files = 
            new SimpleTemplateFiles(rootDir, templateId);
      
        try {
            if (!files.workingFileExists()) {
                throw new TemplateNotFoundException("working template not found: " 
                                                    + templateId);
            }
            
            // The analysis lookup checks the working file again, so a file removed between the two
            // checks still ends in TemplateNotFoundException.
            TemplateDetails details = 
                files.getTemplateDetails(getTemplateAnalysis(templateId, files));
            
            return details;
        } finally {
            files.cleanup();
        }                    
        
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getOriginalTemplate(TemplateIdentifier templateId)
            throws IOException, TemplateNotFoundException {

        SimpleTemplateFiles files = new SimpleTemplateFiles(rootDir, templateId);

        InputStream returnStream = null;

        try {
            // Prefers the .orig file. When the template was stored without a separate working
            // template, only the .wrk file exists and that is returned instead. The caller owns
            // the returned stream and must close it.
            if (files.origFileExists()) {
                returnStream = files.getOrigFileInputStream();
            } else if (files.workingFileExists()) {
                returnStream = files.getWorkingFileInputStream();
            } else {
                throw new TemplateNotFoundException(templateId.toString());
            }

            return returnStream;

        } finally {
            files.cleanup();
        }
    }

    /**
     * Store a template, optionally overwriting an existing template.
     * 
     * When a working template is given, template files are stored as
     * two separate streams:
     * <ul>
     *   <li> The bunch of bytes that we think is the working template.
     *        This is used for rendering.
     *   <li> The bunch of bytes that we think is the original
     *        template handed to us by the user.
     * </ul>
     * Otherwise only the working template file is written, from the
     * original template stream.
     * 
     * @param templateId the template to store.
     * @param origTemplateSourceIn the original template; may not be null.
     * @param origTemplateLastModified the last modified time
     * to set for the original file.  If null, leaves the store-current
     * modified time.
     * @param workingTemplateStreamIn the working template; may be null,
     * in which case the original template stream is stored as the
     * working template.
     * @param analysis an analysis of the structure of the template.
     * @param thumbnailIn an optional stream that holds a thumbnail of
     * the template, in png format.
     * @param overwrite set true to overwrite an existing template.
     * @param errorsFatal not used by this store.
     * @param prefix not used by this store.
     * @param suffix not used by this store.
     * @param paddedFields not used by this store.
     * @param propertiesProviderIgnored not used by this store.
     * @return details of the stored template.
     * @throws IOException if a problem occurred storing the template. 
     * @throws IllegalArgumentException if the template ID or the
     * original template input stream was null.
     * @throws TemplateAlreadyExistsException if store is set not to
     * overwrite existing templates.
     */
    @Override
    public TemplateDetails storeTemplate(TemplateIdentifier templateId,
                                         InputStream origTemplateSourceIn,
										 Long origTemplateLastModified,
                                         InputStream workingTemplateStreamIn, // allow null
                                         TemplateAnalysis analysis,
                                         InputStream thumbnailIn,
                                         boolean overwrite,
                                         boolean errorsFatal,
                                         String prefix,  // can be null
                                         String suffix,  // can be null
                                         boolean paddedFields,
                                         PropertiesProvider propertiesProviderIgnored
                                        )
        throws IOException, TemplateAlreadyExistsException {
       
        // Both arguments are checked before anything on disk is touched.
        if (origTemplateSourceIn == null) {
            throw new IllegalArgumentException("origTemplateSource cannot be null");    
        }
       
        if (templateId == null  || templateId.getName() == null) {
            throw new IllegalArgumentException("null templateId or templateId.getName()");            
        }
       
        SimpleTemplateFiles templateFiles = getTemplateFiles(rootDir, templateId);
        
        try {
            
            // An existing template directory is renamed away and deleted as a whole, so nothing of
            // the previous version survives into the new one.
            if (templateFiles.exists()) {
                if (!overwrite) {
                    throw new TemplateAlreadyExistsException(
                        templateId.getName() + ". Specify overwrite to force.");
                }
                //
                // delete existing files
                //
                templateFiles.clearFiles();
            }
            
            boolean workingTemplateGiven = (workingTemplateStreamIn != null); 
            
            // Writes the marker file. Without it the directory is skipped by findByContext,
            // because getTemplates only treats marked directories as templates.
            templateFiles.createTemplateRoot();
            
            TemplateDetails details;
            
            OutputStream origOut = null;
            OutputStream workingOut = null;
            
            try {
                
                if (workingTemplateGiven) {
                    // With a working template both files are written: the original bytes to .orig
                    // and the working bytes to .wrk.
                    origOut = templateFiles.getOrigFileOutputStream();
                    workingOut = templateFiles.getWorkingFileOutputStream();                    
                    //
                    // store the templates
                    //
                
                    long[] storedOrigDetails
                         = storeFile(origTemplateSourceIn, origOut);
                    // Each result is {bytes written, store time in ms}. The original pair fills
                    // the first two details slots and the working pair the next two.
                    long[] storedWorkingDetails
                         = storeWorkingTemplate(workingTemplateStreamIn, workingOut);
                    details = new TemplateDetails(
                            templateId,
                            storedOrigDetails[0],
                            storedOrigDetails[1],                        
                            storedWorkingDetails[0],
                            storedWorkingDetails[1],
                            null, null);
                } else {
                    // Only the .wrk file is written, from the original stream. Its size and time
                    // fill the original slots of the details, and the working slots stay 0.
                    workingOut = templateFiles.getWorkingFileOutputStream();                    
                    long[] storedWorkingDetails
                         = storeWorkingTemplate(origTemplateSourceIn, workingOut);
                    details = new TemplateDetails(
                            templateId,
                            storedWorkingDetails[0],
                            storedWorkingDetails[1],
                            0L, // no separate working template
                            0L, // no separate working template
                            null, null);
                }
            } finally {
                // Both streams are closed even if a copy throws. origOut stays null in the
                // single-file case.
                FileUtilities.close(origOut);
                FileUtilities.close(workingOut);
            }
            
            // Applied after the streams are closed, and only to the .orig file. Null keeps the
            // time the write produced.
            if (origTemplateLastModified != null) {
				templateFiles.getOrigFile().setLastModified(
                        origTemplateLastModified.longValue()
                );
            }
            
            //
            // Remove any existing thumbnail and analysis so that no stale
            // files remain
            //
            if (templateFiles.thumbnailFileExists()) {
                templateFiles.getThumbnailFile().delete();
            }
            if (thumbnailIn != null) {
                FileUtilities.storeToFile(thumbnailIn, 
                        						  templateFiles.getThumbnailFile()
                        );
            }
            
            if (templateFiles.analysisExists()) {
                templateFiles.getAnalysisFile().delete();
            }
            
            // Stored with Java serialization and read back with ObjectInputStream. An incompatible
            // change to the TemplateAnalysis classes therefore makes stored analyses fail to load
            // with TemplateStoreException.
            if (analysis != null) {
                OutputStream afout = templateFiles.getAnalysisFileOutputStream();
                ObjectOutputStream out = null;
                try {
                    out = new ObjectOutputStream(afout);
                    out.writeObject(analysis);
                } finally {
                    // The object stream is closed before the file stream so its buffered bytes
                    // reach the file first.
                    FileUtilities.close(out);
                    FileUtilities.close(afout);
                }
            }
            
            return details;
            
        } finally {
            templateFiles.cleanup();
        }
    }
        
    /**
     * Same as storeFile. Returns {bytes written, store time in ms}.
     */
    private long[] storeWorkingTemplate(InputStream in, OutputStream out)
        throws IOException {
        
        long[] principleDetails = storeFile(in, out);
        return principleDetails;
    }
    
    private long[] storeFile(InputStream in, OutputStream out)
        throws IOException {

        long[] result;
        byte[] buf = new byte[4096];
        long storeFileSize = FileUtilities.streamOut(in, out, buf);
        // The time is taken after the copy ends. For example, a 20480-byte template gives {20480,
        // current time in ms}.
        result = new long[] { storeFileSize, System.currentTimeMillis()};

        return result;
    }

    /**
     * Collects the details of the templates found under the given directory.
     * @param currentDir the starting point for the search.
     * @param isRootContext if this is the root context, then a warning
     * message is issued if no templates were found.
     * @param includeSubContexts True if we want to search through all 
     * sub-contexts as well.
     * @return a list of the templates found.
     * @throws IOException if there was an error accessing the store files.
     * @throws TemplateStoreException if a template's details could not be read.
     */
    private List getTemplates(File currentDir, boolean isRootContext, boolean includeSubContexts)
        throws IOException, TemplateStoreException {

        
        List templates = new ArrayList();
        TemplateDetails details;
            
        if (currentDir.isDirectory()) {
            // A marked directory is never searched further, so a directory nested inside a
            // template directory is found neither as a template nor as a context.
            if (SimpleTemplateFiles.isTemplateDirectory(currentDir)) {
                    
                String templateName = currentDir.getName();
                // The context is the parent path relative to the root. For example, root /store
                // and template directory /store/a/b/inv give name "inv" and context "a/b"; the +1
                // drops the separator. A template directly under the root gets context ".".
                String context = currentDir.getParentFile().getCanonicalPath();
                if (!context.equals(rootDir.getCanonicalPath())) {
                    context = context.substring(rootDir.getCanonicalPath().length()+1);
                } else {
                    context = ".";
                }
                    
                TemplateIdentifier id = new TemplateIdentifier(templateName,
                                                 new TemplateContext(context));
                    
                try {
                        
                    // Goes back through getTemplateDetails, which rebuilds the file layout from
                    // the derived name and context.
                    details = getTemplateDetails(id);
                    templates.add(details);
                    
                } catch (TemplateNotFoundException tnfe) {
                    
                    //
                    // A marked template directory without a working
                    // template; log it and skip it.
                    //
                    log.error("Could not find template.  "
                               + "But I thought it was a template. "
                               + "Ignoring for now, but this should be "
                               + "investigated.", tnfe);
                }                    
                    
            } else if (isRootContext || includeSubContexts) {
                //
                // only include directories.  first off, templates only
                // reside in directories named for the template and 
                // all other files should be ignored.
                //
                File[] fileList = 
                    currentDir.listFiles(new DirectoryFileFilter());
                    
                if (fileList != null && fileList.length > 0) {
                    File subDirectory = null;
                    for(int i=0; i<fileList.length; i++) {
                        subDirectory = new File(
                                        StringUtilities.appendDirectoryAndFile(
                                                currentDir.getCanonicalPath(), 
                                                fileList[i].getName()));
                        
                        // Children are passed isRootContext false. Without includeSubContexts,
                        // only the starting directory's immediate children are examined and
                        // nothing deeper.
                        templates.addAll(getTemplates(subDirectory, false, includeSubContexts));
                    }
                }
                else {
                    // The warning covers only a starting directory with no subdirectories in a
                    // non-recursive search.
                    if (isRootContext && !includeSubContexts) {
                        log.warn("Could not find any templates in the given "
                                 + "context.");
                    }
                }
            } 
        }
        else {
            // A missing context directory also lands here and yields an empty list.
            log.warn("Argument " 
                      + currentDir 
                      + " wasn't a directory.  Returning empty list.");
        }
            
        return templates;
    }
    
    /** 
     * Find a set of templates in a given context
     *
     * @param templateContext context to search in
     * @param includeSubContexts True if we want to search through all 
     * sub-contexts as well.
     * @return an array of template details or null if not found
     * @throws IOException if there was an error accessing the store files.
     * @throws TemplateStoreException If there was a problem finding templates.
     */
    @Override
    public TemplateDetails[] findByContext(TemplateContext templateContext, 
                                           boolean includeSubContexts)
        throws IOException, TemplateStoreException {

        // A null context and an empty result both return null. An empty array is never returned.
        if (templateContext == null) {
            log.warn("Template Context may not be null.  Returning null.");
            return null;
        }
        
        // Throws IOException if the context resolves outside the store.
        File currentFile = contextDirectory(templateContext);
            
        List templateDetailsList = getTemplates(currentFile, true, includeSubContexts);
        TemplateDetails[] templateDetails = null;
        if (templateDetailsList != null && !templateDetailsList.isEmpty()) {
            templateDetails = new TemplateDetails[templateDetailsList.size()];
            templateDetailsList.toArray(templateDetails);
        }

        return templateDetails;
    }

    private File contextDirectory(TemplateContext context) throws IOException {
        File dir = new File(StringUtilities.appendDirectoryAndFile(
                                rootDir.getCanonicalPath(), context.getPath()));
        // The root itself is an accepted context (deleteAll passes ""), unlike template paths in
        // SimpleTemplateFiles. Normalizing removes ".." segments before the prefix test. For
        // example, root /store with context "a/../../etc" becomes /etc and is rejected.
        Path base = rootDir.getCanonicalFile().toPath().normalize();
        if (!dir.toPath().toAbsolutePath().normalize().startsWith(base)) {
            throw new IOException("context outside template store: " + context);
        }
        return dir;
    }
 	
    /** 
     * Get the structural analysis of the specified
     * template.
     *
     * @param templateId the id of the template
     * @return the structural analysis, or null if none is stored
     * @throws IOException if there was an error accessing 
     * the template store files.
     * @throws TemplateStoreException  If there is a parsing problem 
     * with the analysis file.
     * @throws TemplateNotFoundException if the working file template
     * could not be found. 
     */
    @Override
    public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier templateId)
        throws IOException, TemplateNotFoundException, TemplateStoreException {
       
        SimpleTemplateFiles files = getTemplateFiles(rootDir, templateId);
        
        try {
            return getTemplateAnalysis(templateId, files);
        } finally {
            files.cleanup();
        }
        
    }
    
    private TemplateAnalysis getTemplateAnalysis(
                                    TemplateIdentifier templateId,
                                    SimpleTemplateFiles templateFiles
                                  ) throws IOException, 
                                           TemplateNotFoundException, 
                                           TemplateStoreException {

        
        // A missing working file wins over an existing analysis: the template is reported not
        // found rather than returning the analysis.
        if (!templateFiles.workingFileExists()) {
            throw new TemplateNotFoundException("working template not found: "
                                                + templateId);
        }
                
        // Having no analysis file is a normal state and gives null, not an error.
        if (!templateFiles.analysisExists()) {
            return null;
        }
        
        InputStream afin = templateFiles.getAnalysisFileInputStream();
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(afin);
            Object obj = in.readObject();
            // Format and type failures of the stored bytes become TemplateStoreException. Any
            // other IOException propagates unchanged.
            return (TemplateAnalysis) obj;
        } catch (ClassNotFoundException e) {
            throw new TemplateStoreException(
                                "Unable to load analysis", e, true);
        } catch (InvalidClassException e) {
            throw new TemplateStoreException(
                                "Unable to load analysis", e, true);
        } catch (StreamCorruptedException e) {
            throw new TemplateStoreException(
                                "Unable to load analysis", e, true);
        } catch (OptionalDataException e) {
            throw new TemplateStoreException(
                                "Unable to load analysis", e, true);
        } catch (ClassCastException e) {
            throw new TemplateStoreException(
                                "Unable to load analysis", e, true);
        } finally {
            // If the ObjectInputStream constructor threw, in is still null and afin is closed by
            // the next call.
            FileUtilities.close(in);
            FileUtilities.close(afin);
        }
        
        
    }
       
    /**
     * Allows subclasses to change where template
     * files get stored in the file system.
     * @param rootDir root directory of the template store
     * @param templateId the template
     * @return the files of the template
     */
    protected SimpleTemplateFiles getTemplateFiles(File rootDir,
                                                   TemplateIdentifier templateId) {
        
        // Used by storeTemplate, deleteTemplate, getTemplateAnalysis and getTemplateStoredTime.
        // The other lookups construct SimpleTemplateFiles directly.
        return new SimpleTemplateFiles(rootDir, templateId);
    }
    
    /**
     * We will only want to include directory results when we
     * reverse search the template store for templates.  This
     * is because templates are placed in directories named
     * for the template.  We'll just filter out everything that isn't
     * a simple directory.
     */
    private static class DirectoryFileFilter
        implements FileFilter {

        /**
         * Returns true if the pathname is a directory, false if not.
         * Note:  Pathname should never be null, but the handling is 
         * done for safety.
         * 
         * @see java.io.FileFilter#accept(java.io.File)
         */
        @Override
        public boolean accept(File pathname) {
            return (pathname != null && pathname.isDirectory());
        }
        
    }
 
    /**
     * Attempts to delete the specified template
     * @param templateId Specifies which template will be deleted.
     * @throws TemplateStoreException Thrown if there was a problem
     * deleting a template.
     */
	@Override
	public void deleteTemplate(TemplateIdentifier templateId) throws TemplateStoreException {
       
	    if (templateId == null  || templateId.getName() == null) {
            throw new IllegalArgumentException("null templateId or templateId.getName()");            
        }
       
        SimpleTemplateFiles templateFiles = getTemplateFiles(rootDir, templateId);
        
        try {
            
            // A template that does not exist is not an error; nothing happens.
            if (templateFiles.exists()) {
                try {

                    templateFiles.clearFiles();
                    // Removes context directories left empty, up to but never including the root.
                    // Both paths start from the same canonical root string because the stop test
                    // compares strings.
                    if (templateId.getContext() != null) {
                        cascadeUpwardsDeleteEmptyDirectories(
                    			rootDir.getCanonicalPath(), 
       			            	rootDir.getCanonicalPath() 
       			            	+ File.separator 
       			            	+ templateId.getContext().toString());
                    }
                }
                catch (IOException e) {
                    throw new TemplateStoreException("Unable to delete template " 
                                                     + templateId.getName() 
                                                     + " in context " 
                                                     + templateId.getContext(), e);
                }
            }
            
        } finally {
            if (templateFiles != null) {
                templateFiles.cleanup();
            }
        }
    
	}

    /* 
     * This method will cascade upwards from the current directory
     * deleting empty directories along the way.  The cascade will stop when 
     * it reaches the specified root directory.
     */
    private void cascadeUpwardsDeleteEmptyDirectories(String rootPath, String directoryPath)
	        throws IOException {
	    File directory = new File(directoryPath);
	    if (directory.isDirectory()) {
		    String[] list = directory.list();
		    if (list == null || list.length == 0) {
		        log.info("Directory "+directoryPath+" is empty.  Deleting it.");
		        directory.delete();
		        
		        // The parent is the text before the last separator, e.g. /store/a/b gives
		        // /store/a. The cascade stops when that equals rootPath, or at the first directory
		        // that is not empty.
		        int lastFileSeparator = directoryPath.lastIndexOf(File.separator);
		        String parentDirectory = directoryPath.substring(0, lastFileSeparator);
		        if (!Equivalence.equivalentObjects(rootPath, parentDirectory)) {
		            cascadeUpwardsDeleteEmptyDirectories(rootPath, parentDirectory);
		        }
		    }		    
	    }
	    
	}

    /**
     * Delete all templates in the specified context and optionally in
     * all of the sub-contexts.
     * Context may not be null, but may be an empty string or empty objet.
     * @param context The context in which all templates will be deleted.
     * @param includeSubContexts True if we want to search through all 
     * sub-contexts as well.
     * @throws TemplateStoreException Thrown if there was a problem
     * deleting a template.
     */
	@Override
	public void deleteTemplates(TemplateContext context, boolean includeSubContexts)
	        throws TemplateStoreException {
	    
	    try {
		    // findByContext returns null when nothing is found, hence the null check.
		    TemplateDetails[] templates = findByContext(context, includeSubContexts);
	        if (templates != null && templates.length > 0) {
	            for (int i = 0; i < templates.length; i++) {
	                deleteTemplate(templates[i]);
	            }
	        }
		    // Listed after the templates are deleted, so the children reflect what remains.
		    File contextDir = contextDirectory(context);
		    File[] children = contextDir.listFiles();
		    // If required, we will delete everything under this directory, 
		    // otherwise we want to keep all sub-directories except those that contain
		    // templates.  So, if we search all sub-directories and there are 
		    // sub-directory siblings, we don't want to delete this directory.
	        if (includeSubContexts || children == null || children.length == 0) {
	            // The root directory itself is never deleted, only its contents.
	            if (contextDir.getCanonicalPath().equals(rootDir.getCanonicalPath())) {
	                if (children != null) {
	                    for (int i=0; i < children.length; i++) {
		                    FileUtilities.deleteRecursively(children[i]);
	                    }
	                }
	            }
	            else {
	                // A non-root context is renamed to "<name>.old" before deletion so its path
	                // disappears at once. If the rename fails, nothing is deleted.
	                File oldDir = new File(contextDir.getParentFile(), contextDir.getName()+".old");
		            if (contextDir.renameTo(oldDir)) {
		                FileUtilities.deleteRecursively(oldDir);
		            }
	            }
	        }
	    }
	    catch (IOException e) {
	        throw new TemplateStoreException("Unable to delete templates in context " 
	                                         + context, e);
	    }
	    
	}

    /**
     * Deletes all templates from the root directory recursively.
     * @throws TemplateStoreException If there is a problem deleting a template.
     */
	@Override
	public void deleteAll() throws TemplateStoreException {
	    // The empty context resolves to the root, so everything under it is removed while the root
	    // itself stays.
	    deleteTemplates(new TemplateContext(""), true);
	}

    /**
     * Return the 'store' time for the template, a UTC timestamp similar
     * to what System.currentTimeMillis() would return.
     *
     * @param templateId the template to lookup
     * @return a system time stamp, or -1 if the template details could not
     * be found.
     */
    @Override
    public long getTemplateStoredTime(TemplateIdentifier templateId) {

        // -1 means there is no working file. Otherwise this is the working file's modification
        // time, which origTemplateLastModified does not affect.
        long lastModified = -1L;
        SimpleTemplateFiles templateFiles = getTemplateFiles(rootDir, templateId);

        try {
            if (templateFiles.workingFileExists()) {

                File workingFile = templateFiles.getWorkingFile();
                lastModified = workingFile.lastModified();
            }
        } finally {
            templateFiles.cleanup();
        }

        return lastModified;
    }


}
