package com.lanrarix.template.store.database;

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
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.SqlUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;
import javax.sql.rowset.serial.SerialBlob;

/**
 *
 * A Template Store that uses an Oracle database.
 *
 */
public class OracleTemplateStore implements TemplateStore {

   private static final Logger log = LogManager
        .getLogger(OracleTemplateStore.class);
   /**
    * Every method opens and closes its own connection from this source. No connection is held
    * between calls.
    */
   private final DataSource ds;

   /**
    *
    * Creates a new <code>OracleTemplateStore</code> with the specified data
    * source.
    *
    * @param ds
    *            The <code>DataSource</code> that points to the database. This
    *            can be obtained Java EE like: <code>
    *   Context ctx = new InitialContext();
    *   DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/oracleDS");
    *   </code>
    * @throws SQLException
    *             An unexpected error occurred.
    * @throws DatabaseTemplateStoreTableStructureException
    *             Lanrarix tables/sequences found in the database, but some of
    *             them are missing meaning that the database is corrupt.
    *             <p>
    *             The tables LANRARIX_BLOBS and LANRARIX_TEMPLATES, and the
    *             sequences BLOB_ID_SEQ and TEMPLATE_ID_SEQ must all exist, or
    *             none of them should exist at all.
    */
   public OracleTemplateStore(DataSource ds) throws SQLException,
        DatabaseTemplateStoreTableStructureException {
      this.ds = ds;
      // Tables are created only when none of the four objects exist. A partial set has already
      // thrown in storeTablesExist.
      if (!storeTablesExist()) {
         createStoreTables();
      }
   }

   /**
    *
    * Deletes all stored templates from the store.
    *
    * @throws TemplateStoreException
    *             An unexpected error occurred.
    */
   @Override
   public void deleteAll() throws TemplateStoreException {
      try {
         // lanrarix_templates is cleared first because its foreign keys reference lanrarix_blobs.
         // Deleting blobs while templates still point at them would fail.
         doSql("delete lanrarix_templates");
         doSql("delete lanrarix_blobs");
      } catch (SQLException se) {
         throw new TemplateStoreException(
              "An unexpected occurred while trying to delete all templates", se);
      }
   }

   /**
    * Deletes the template specified by the provided
    * <code>templateIdentifier</code>
    *
    * @param templateId
    *           The {@link TemplateIdentifier} of the template to remove
    * 
    * @throws TemplateStoreException
    *            An unexpected error occurred.
    *
    * @throws IllegalArgumentException
    *            If the template.getName() is null. <br>
    *            Template ID may not be null, neither may the template name
    *            that's part of the ID.
    */
   @Override
   public void deleteTemplate(TemplateIdentifier templateId)
        throws TemplateStoreException {
      checkTemplateId(templateId);

      try {
         TemplateIDSet instruction = getTemplateIDSet(templateId.getName(),
              getContextPath(templateId));
         // instruction is null when no row matches the name and context exactly.
         if (instruction != null && instruction.getTemplateID() > 0) {
            // The template row is removed before its blobs so that no foreign key still refers to
            // a blob being deleted.
            deleteTemplateRecord(instruction.getTemplateID());
            deleteBlobs(instruction.getBlobIDs());
         } else {
            log.warn("Nothing to delete.  Name: " + templateId.getName()
                 + ", Context: " + getContextPath(templateId));
         }
      } catch (SQLException se) {
         throw new TemplateStoreException(
              "An unexpected error occurred while trying to delete a template",
              se);
      }
   }

   /**
    * Attempts to delete a set of templates managed by this template store that
    * match the provided criteria.
    *
    * @param context  The context identifier of the templates to delete.
    *
    * @param includeSubContexts  Whether to delete templates that have the same
    *                        path as the the specified path, or including all
    *                        templates with a path the same as the beginning of
    *                        the specified path.
    *
    * @throws TemplateStoreException
    *            An unexpected error occurred.
    */
   @Override
   public void deleteTemplates(TemplateContext context, boolean includeSubContexts)
        throws TemplateStoreException {
      // A null context is refused here. Deleting every template is done through deleteAll instead.
      if (context == null) {
         throw new IllegalArgumentException("Template context may not be null.");
      }

      try {
         TemplateIDSet[] instructions = getTemplateIDSet(context.getPath(),
              includeSubContexts);

         if (instructions != null && instructions.length > 0) {
            for (int i = 0; i < instructions.length; i++) {
               // The order is the same as in deleteTemplate: the record first, then the four blobs
               // it referenced.
               deleteTemplateRecord(instructions[i].getTemplateID());
               deleteBlobs(instructions[i].getBlobIDs());
            }
         } else {
            log.warn("Nothing to delete.  Context: " + context.getPath());
         }

      } catch (SQLException se) {
         throw new TemplateStoreException(
              "An unexpected error occurred while trying to delete templates",
              se);
      }

   }

   /**
    *
    * Returns all details for all templates at the specified directory.
    *
    * @param templateContext
    *           The context identifier of the templates to get details for.
    *
    * @param includeSubContexts
    *           Whether to include templates in the directory specified by the
    *           first parameter only, or to include templates from that directory
    *           and all child directories.
    *
    * @return The <code>TemplateDetails</code> for all templates at the location
    *         specified, or an empty array if none were found.
    * @throws TemplateStoreException
    *            An unexpected error occurred.
    * @throws IOException
    *            A general exception occurred processing the stored template
    *            data.
    */
   @Override
   public TemplateDetails[] findByContext(TemplateContext templateContext,
        boolean includeSubContexts) throws IOException, TemplateStoreException {
      if (templateContext == null) {
         throw new IllegalArgumentException("Template context may not be null.");
      }

      List detailsList = new ArrayList();
      TemplateIdentifier templateId;
      String contextPath = templateContext.getPath();
      try {
         // Original and working blobs are inner-joined, so a template lacking either is not
         // returned. Analysis and thumbnail use Oracle (+) outer joins and come back as NULL when
         // absent.
         String sql = "select t.name, t.context, " +
              "orig.data orig_data, wrk.data wrk_data, analysis.data analysis_data, thumb.data thumb_data, "
              + "orig.byte_count orig_size, wrk.byte_count wrk_size, t.last_modified_millis "
              + "from lanrarix_templates t, lanrarix_blobs orig, lanrarix_blobs wrk, lanrarix_blobs analysis, lanrarix_blobs thumb "
              +
              "where orig.id = t.orig_template_id and wrk.id = t.working_template_id and analysis.id (+) = t.template_analysis_id and thumb.id (+) = t.thumbnail_id";

         // A null context with includeSubContexts true adds no filter, so every template in the
         // store is returned. With a path, "a/b" matches itself and "a/b/c", not "a/bc".
         if (contextPath != null) {
            sql += includeSubContexts ? " and (t.context = ? or t.context like ?)" : " and t.context = ?";
         } else if (includeSubContexts == false) {
            // Only include top level directory
            sql += " and t.context is null";
         }

         PreparedStatement ps = null;
         ResultSet rs = null;
         Connection connection = null;

         try {
            connection = ds.getConnection();
            ps = connection.prepareStatement(sql);
            if (contextPath != null) {
               if (includeSubContexts == true) {
                  ps.setString(1, contextPath);
                  ps.setString(2, contextPath.length() == 0 ? "%" : contextPath + "/%");
               } else {
                  ps.setString(1, contextPath);
               }
            }

            rs = ps.executeQuery();

            while (rs.next()) {
               templateId = new TemplateIdentifier(rs.getString("name"),
                    new TemplateContext(rs.getString("context")));

               // Get analysis, if there is one
               Blob analysisBlob = rs.getBlob("analysis_data");
               TemplateAnalysis analysis = null;
               if (analysisBlob != null) {
                  ObjectInputStream analysisInputStream = new ObjectInputStream(
                       analysisBlob.getBinaryStream());
                  try {
                     analysis = (TemplateAnalysis) analysisInputStream.readObject();
                  } finally {
                     analysisInputStream.close();
                  }
               }

               // Get thumbnail data, if there is any
               Blob thumbnailBlob = rs.getBlob("thumb_data");
               File thumbnailFile = null;
               if (thumbnailBlob != null) {
                  InputStream thumbnailInputStream = thumbnailBlob.getBinaryStream();
                  // Each row that has a thumbnail writes a new temp file, and the File is handed
                  // to the caller in the details.
                  thumbnailFile = FileUtilities.createTempFile("dm_",
                       ".thumbnail");
                  FileUtilities.storeToFile(thumbnailInputStream, thumbnailFile);
               }

               long origFileSize = rs.getLong("orig_size");
               long wrkFileSize = rs.getLong("wrk_size");
               long lastModifiedMillis = rs.getLong("last_modified_millis");

               // Only one timestamp is stored per template, so it serves as both the original and
               // the working modification time.
               TemplateDetails details = new TemplateDetails(templateId,
                    origFileSize, lastModifiedMillis,
                    wrkFileSize, lastModifiedMillis,
                    analysis, thumbnailFile);

               detailsList.add(details);
            }

         } catch (ClassNotFoundException cnfe) {
            throw new TemplateStoreException(
                 "An unexpected class error occurred while retrieving the analysis.",
                 cnfe);
         } catch (SQLException se) {
            throw new TemplateStoreException(
                 "An unexpected SQL error occurred while retrieving the template.",
                 se);
         } finally {
            SqlUtilities.closeAll(connection, ps, rs);
         }

      } catch (SQLException se) {
         throw new TemplateStoreException(
              "An unexpected SQL error occurred while retrieving the template.",
              se);
      }

      TemplateDetails[] allDetails = new TemplateDetails[detailsList.size()];
      detailsList.toArray(allDetails);

      return allDetails;
   }

   /**
    * Retrieves the original template with the specified identifier.
    *
    * @param templateId
    *           The <code>templateIdentifier</code> identifying the template for
    *           which the original template will be retrieved.
    * @return The original template data.
    * @throws IOException
    *            A general exception occurred processing the stored template
    *            data.
    * @throws TemplateNotFoundException
    *            No template with the specified identifier could be found in the
    *            store.
    */
   @Override
   public InputStream getOriginalTemplate(TemplateIdentifier templateId)
        throws IOException, TemplateNotFoundException {

      checkTemplateId(templateId);

      try {
         Blob blob = retrieveBlob(templateId.getName(),
              getContextPath(templateId),
              "orig_template_id");
         if (blob == null) {
            throw new TemplateNotFoundException(
                 "Could not find the original template: Name = " +
                      templateId.getName() + ", Context = "
                      + getContextPath(templateId));
         }
         return blob.getBinaryStream();
      } catch (SQLException se) {
         throw new TemplateNotFoundException(
              "An unexpected SQL error occurred while retrieving the original template.",
              se);
      }
   }

   /**
    * Retrieves the template with the specified identifier.
    *
    * @param templateId
    *           The <code>templateIdentifier</code> identifying the template for
    *           which the data will be retrieved.
    * @return The template data, including analysis information, thumbnail
    *         image, original and working template data.
    * @throws IOException
    *            A general exception occurred processing the stored template
    *            data.
    * @throws TemplateNotFoundException
    *            No template with the specified identifier could be found in the
    *            store.
    * @throws TemplateStoreException
    *            When issues with the store occur, for example, not being able
    *            to load image data from storage.
    */
   @Override
   public Template getTemplate(TemplateIdentifier templateId)
        throws IOException, TemplateNotFoundException, TemplateStoreException {

      checkTemplateId(templateId);

      SimpleTemplate template = new SimpleTemplate();
      String contextPath = getContextPath(templateId);

      try {
         String sql = "select " +
              "orig.data orig_data, wrk.data wrk_data, analysis.data analysis_data, thumb.data thumb_data, orig.byte_count orig_size, "
              + "wrk.byte_count wrk_size, t.last_modified_millis " +
              "from lanrarix_templates t, lanrarix_blobs orig, lanrarix_blobs wrk, lanrarix_blobs analysis, lanrarix_blobs thumb "
              +
              "where orig.id = t.orig_template_id and wrk.id = t.working_template_id and " +
              "analysis.id (+) = t.template_analysis_id and thumb.id (+) = t.thumbnail_id and t.name = ?";

         if (contextPath != null) {
            sql += " and t.context = ?";
         } else {
            sql += " and t.context is null";
         }

         PreparedStatement ps = null;
         ResultSet rs = null;
         Connection connection = null;

         try {
            int index = 0;
            connection = ds.getConnection();
            ps = connection.prepareStatement(sql);

            index++;
            ps.setString(index, templateId.getName());

            if (contextPath != null) {
               index++;
               ps.setString(index, contextPath);
            }

            rs = ps.executeQuery();
            if (rs.next()) {
               // Get template data
               Blob workingBlob = rs.getBlob("wrk_data");
               // The working blob, not the original, becomes the template content.
               // getOriginalTemplate serves the original.
               template.setInputStream(new ByteArrayInputStream(readFully(workingBlob.getBinaryStream())));

               // Set the ID
               template.setId(templateId);

               // Get analysis, if there is one
               Blob analysisBlob = rs.getBlob("analysis_data");
               TemplateAnalysis analysis = null;
               if (analysisBlob != null) {
                  ObjectInputStream analysisInputStream = new ObjectInputStream(
                       analysisBlob.getBinaryStream());
                  try {
                     analysis = (TemplateAnalysis) analysisInputStream.readObject();
                  } finally {
                     analysisInputStream.close();
                  }
                  template.setAnalysis(analysis);
               }

               // Get thumbnail data, if there is any
               Blob thumbnailBlob = rs.getBlob("thumb_data");
               File thumbnailFile = null;
               if (thumbnailBlob != null) {
                  InputStream thumbnailInputStream = thumbnailBlob.getBinaryStream();
                  thumbnailFile = FileUtilities.createTempFile("dm_",
                       ".thumbnail");
                  FileUtilities.storeToFile(thumbnailInputStream, thumbnailFile);
               }

               // Get general template statistics, in a details object
               long origFileSize = rs.getLong("orig_size");
               long wrkFileSize = rs.getLong("wrk_size");
               long lastModifiedMillis = rs.getLong("last_modified_millis");

               TemplateDetails details = new TemplateDetails(templateId,
                    origFileSize, lastModifiedMillis,
                    wrkFileSize, lastModifiedMillis,
                    analysis, thumbnailFile);
               template.setDetails(details);
            } else {
               // A missing row is reported as not found. storeTemplate relies on this to choose
               // between insert and update.
               throw new TemplateNotFoundException(
                    "Could not find store data for template: Name = " +
                         templateId.getName() + ", Context = "
                         + getContextPath(templateId));
            }
         } catch (ClassNotFoundException cnfe) {
            throw new TemplateStoreException(
                 "An unexpected class error occurred while retrieving the analysis.",
                 cnfe);
         } catch (SQLException se) {
            throw new TemplateStoreException(
                 "An unexpected SQL error occurred while retrieving the template.",
                 se);
         } finally {
            SqlUtilities.closeAll(connection, ps, rs);
         }

      } catch (SQLException se) {
         // As in findByContext, this catch receives SQL errors raised by closeAll in the inner
         // finally.
         throw new TemplateStoreException(
              "An unexpected SQL error occurred while retrieving the template.",
              se);
      }

      return template;
   }

   /**
    * Retrieves the analysis for the template with the specified identifier.
    * 
    * @param templateId
    *           The <code>templateIdentifier</code> identifying the template for
    *           which the analysis is required.
    * @return The template analysis for the template specified, or
    *         <code>null</code> if not available.
    * @throws IOException
    *            A general exception occurred processing the stored template
    *            data.
    * @throws TemplateNotFoundException
    *            No template with the specified identifier could be found in the
    *            store.
    */
   @Override
   public TemplateAnalysis getTemplateAnalysis(
        TemplateIdentifier templateId) throws IOException,
        TemplateNotFoundException, TemplateStoreException {

      checkTemplateId(templateId);

      TemplateAnalysis analysis = null;

      try {
         Blob blob = retrieveBlob(templateId.getName(),
              getContextPath(templateId),
              "template_analysis_id");
         // blob is null both when the template does not exist and when it has no analysis, so
         // either case returns null.
         if (blob != null) {
            ObjectInputStream in = new ObjectInputStream(blob.getBinaryStream());
            try {
               analysis = (TemplateAnalysis) in.readObject();
            } finally {
               in.close();
            }
         }
      } catch (SQLException se) {
         throw new TemplateStoreException(
              "An unexpected SQL error occurred while retrieving the analysis.",
              se);
      } catch (ClassNotFoundException cnfe) {
         throw new TemplateStoreException(
              "An unexpected class error occurred while retrieving the analysis.",
              cnfe);
      }

      return analysis;
   }

   /**
    * Stores a template.
    * 
    * @param templateId
    *           The <code>templateIdentifier</code> identifying the new template.
    * 
    * @param origTemplateSource
    *           The underlying source of the original template.
    * 
    * @param origTemplateLastModified
    *           The time the original template was last modified, represented as a
    *           <code>long</code> time in milliseconds.
    * 
    * @param workingTemplateSource
    *           The underlying source of the working template.  If this is
    *           null then the original template is used and set as the
    *           working template.
    * 
    * @param analysis
    *           The analysis for the working template.
    *
    * @param thumbnail
    *           The thumbnail source.
    * 
    * @param overwrite
    *           Whether to overwrite the template if it already exists.
    * 
    * @param templateErrorsFatal
    *           Whether errors parsing the template throw an exception, or are
    *           ignored.
    * 
    * @param plainTextFieldPrefix
    *           The prefix for a plain text field, or <code>null</code> if the
    *           default plain text field prefix should be used.
    * 
    * @param plainTextFieldSuffix
    *           The suffix for a plain text field, or <code>null</code> if the
    *           default plain text field suffix should be used.
    * 
    * @param allowPaddedFields
    *           Whether to allow fields to be padded with underscores to allow the
    *           length of the template to be preserved.
    * 
    * @param propertyOverrides
    *           The property overrides to use during processing, or <code>null</code>
    *           if no overrides apply.
    * 
    * @throws IOException
    *            A general exception occurred processing the stored template
    *            data.
    * 
    * @throws TemplateAlreadyExistsException
    *            An attempt was made to insert a template over the top of an
    *            existing one without first deleting it.
    * @throws TemplateStoreException
    *            An unexpected error occurred while storing the template.
    *
    * @return The template details for the stored template.
    */
   @Override
   public TemplateDetails storeTemplate(TemplateIdentifier templateId,
        InputStream origTemplateSource,
        Long origTemplateLastModified,
        InputStream workingTemplateSource,
        TemplateAnalysis analysis,
        InputStream thumbnail,
        boolean overwrite,
        boolean templateErrorsFatal,
        String plainTextFieldPrefix,
        String plainTextFieldSuffix,
        boolean allowPaddedFields,
        PropertiesProvider propertyOverrides)
        throws IOException, TemplateAlreadyExistsException,
             TemplateStoreException {

      checkTemplateId(templateId);

      if (origTemplateSource == null) {
         throw new IllegalArgumentException(
              "Original template source may not be null.");
      }

      TemplateDetails details = null;

      try {
         // If we have a working template, we'll store it.  If not,
         // the original will be the working template.
         boolean templateExists = false;

         try {
            // Existence is tested by loading the full template. That load deserialises any
            // analysis and writes any thumbnail to a temp file. Any failure other than not-found
            // propagates.
            getTemplate(templateId);
            templateExists = true;
         } catch (TemplateNotFoundException tnfe) {
            // Not found, so we create it
         }

         // When the template exists and overwrite is false, nothing is written and the returned
         // details are null.
         if (templateExists == true) {
            if (overwrite == true) {
               details = updateTemplate(templateId,
                    origTemplateSource,
                    workingTemplateSource,
                    analysis,
                    thumbnail);
            } else {
               // Leave the existing template and log a warning.
               log.warn("Template already exists.  Did not overwrite due to overwrite parameter not being set to true.");
            }
         } else {
            details = insertTemplate(templateId,
                 origTemplateSource,
                 workingTemplateSource,
                 analysis,
                 thumbnail);
         }

      } catch (SQLException se) {
         throw new TemplateStoreException(
              "An SQL error occurred while storing the template.",
              se);
      }

      return details;
   }

   /**
    * Gets the time the template was stored.
    */
   @Override
   public long getTemplateStoredTime(TemplateIdentifier templateId)
        throws TemplateStoreException {
      long storedTime = -1;

      PreparedStatement ps = null;
      ResultSet rs = null;
      Connection connection = null;

      String contextString = null;
      if (templateId.getContext() != null) {
         contextString = getContextPath(templateId);
      }

      try {
         String sql = "select last_modified_millis from lanrarix_templates where name = ?";
         if (contextString != null) {
            sql += " and context = ?";
         } else {
            sql += " and context is null";
         }

         connection = ds.getConnection();
         ps = connection.prepareStatement(sql);
         ps.setString(1, templateId.getName());
         if (contextString != null) {
            ps.setString(2, contextString);
         }

         rs = ps.executeQuery();

         // A template not in the store keeps -1.
         if (rs.next()) {
            storedTime = rs.getLong("last_modified_millis");
         }

      } catch (SQLException se) {
         log.error("An error occurred while checking table existence.", se);
         throw new TemplateStoreException(
              "An SQL error occurred while getting the stored time", se);
      } finally {
         try {
            SqlUtilities.closeAll(connection, ps, rs);
         } catch (SQLException se) {
            log.error("A further error occurred while release SQL resources.",
                 se);
         }
      }

      return storedTime;
   }

   private boolean specificTableExists(String tableName) throws SQLException {
      boolean tableExists = false;

      PreparedStatement ps = null;
      ResultSet rs = null;
      Connection connection = null;
      try {
         connection = ds.getConnection();
         ps = connection.prepareStatement("select count('x') as table_count " +
              "from user_tables " +
              "where upper(table_name) like '" +
              tableName.toUpperCase() + "'");
         rs = ps.executeQuery();
         rs.next();
         // A table counts as existing only when exactly one match is found.
         tableExists = rs.getLong("table_count") == 1;
      } catch (SQLException se) {
         // An error here is logged and reported as the table being absent, whereas
         // specificSequenceExists rethrows.
         log.error("An error occurred while checking table existence.", se);
      } finally {
         SqlUtilities.closeAll(connection, ps, rs);
      }

      return tableExists;
   }

   private void deleteTemplateRecord(long id) throws SQLException {
      String sql = "delete lanrarix_templates where id = ?";

      PreparedStatement ps = null;
      Connection connection = null;
      try {
         connection = ds.getConnection();
         ps = connection.prepareStatement(sql);
         ps.setLong(1, id);
         ps.executeUpdate();
      } catch (SQLException se) {
         log.error("An error occurred deleting a template record.", se);
         throw se;
      } finally {
         SqlUtilities.closeAll(connection, ps, null);
      }
   }

   private void deleteBlobs(long[] ids) throws SQLException {
      // There are always four IDs, in getBlobIDs order: original, working, analysis, thumbnail. An
      // absent analysis or thumbnail arrives as 0, because getLong returns 0 for SQL NULL. Blob
      // IDs come from blob_id_seq, which starts at 1 by default, so 0 matches no row.
      if (ids == null || ids.length != 4) {
         throw new IllegalArgumentException(
              "There should be exactly 4 blob IDs to delete.");
      }

      String sql = "delete lanrarix_blobs where id in (?, ?, ?, ?)";

      PreparedStatement ps = null;
      Connection connection = null;
      try {
         connection = ds.getConnection();
         ps = connection.prepareStatement(sql);

         int index = 0;

         index++;
         ps.setLong(index, ids[0]);
         index++;
         ps.setLong(index, ids[1]);
         index++;
         ps.setLong(index, ids[2]);
         index++;
         ps.setLong(index, ids[3]);

         ps.executeUpdate();
      } catch (SQLException se) {
         log.error("An error occurred deleting a template blob.", se);
         throw se;
      } finally {
         SqlUtilities.closeAll(connection, ps, null);
      }

   }

   private TemplateIDSet[] getTemplateIDSet(String context,
        boolean includeSubDirs) throws SQLException {
      String sql = "select id, orig_template_id, working_template_id, template_analysis_id, thumbnail_id from lanrarix_templates";
      // The filter rules are the same as in findByContext. A null context with includeSubDirs true
      // selects every template row.
      if (context != null) {
         sql += includeSubDirs ? " where (context = ? or context like ?)" : " where context = ?";
      } else if (includeSubDirs == false) {
         sql += " where context is null";
      }

      PreparedStatement ps = null;
      ResultSet rs = null;
      Connection connection = null;

      List instructionList = new ArrayList();

      try {
         connection = ds.getConnection();
         ps = connection.prepareStatement(sql);

         if (context != null) {
            if (includeSubDirs == true) {
               ps.setString(1, context);
               ps.setString(2, context.length() == 0 ? "%" : context + "/%");
            } else {
               ps.setString(1, context);
            }
         }

         rs = ps.executeQuery();

         while (rs.next()) {
            instructionList.add(new TemplateIDSet(rs.getLong("id"),
                 rs.getLong("orig_template_id"),
                 rs.getLong("working_template_id"),
                 rs.getLong("template_analysis_id"),
                 rs.getLong("thumbnail_id")));
         }
      } catch (SQLException se) {
         log.error("An error occurred while determining IDs to update/delete.",
              se);
         throw se;
      } finally {
         SqlUtilities.closeAll(connection, ps, rs);
      }

      TemplateIDSet[] instructions = new TemplateIDSet[instructionList.size()];
      instructionList.toArray(instructions);

      return instructions;
   }

   /**
    * Determines if the name and context specified correspond to a valid
    * template.  If so, this method returns an object containing the IDs
    * of the template and blob records to update or delete as necessary.
    * If not, it returns null.
    */
   private TemplateIDSet getTemplateIDSet(String name,
        String context) throws SQLException {

      TemplateIDSet instruction = null;

      String sql = "select id, orig_template_id, working_template_id, template_analysis_id, thumbnail_id from lanrarix_templates where name = ?";
      if (context != null) {
         sql += " and context = ?";
      } else {
         sql += " and context is null";
      }

      PreparedStatement ps = null;
      ResultSet rs = null;
      Connection connection = null;

      try {
         int index = 0;
         connection = ds.getConnection();
         ps = connection.prepareStatement(sql);

         index++;
         ps.setString(index, name);

         if (context != null) {
            index++;
            ps.setString(index, context);
         }

         rs = ps.executeQuery();

         if (rs.next()) {
            instruction = new TemplateIDSet(rs.getLong("id"),
                 rs.getLong("orig_template_id"),
                 rs.getLong("working_template_id"),
                 rs.getLong("template_analysis_id"),
                 rs.getLong("thumbnail_id"));
         } else {
            log.warn("Could not find anything appropriate to update/delete.  Name: "
                 + name + ", Context: " + context);
         }
      } catch (SQLException se) {
         log.error("An error occurred while determining IDs to update/delete.",
              se);
         throw se;
      } finally {
         SqlUtilities.closeAll(connection, ps, rs);
      }

      return instruction;
   }

   private boolean specificSequenceExists(String sequenceName)
        throws SQLException {
      boolean sequenceExists = false;

      PreparedStatement ps = null;
      ResultSet rs = null;
      Connection connection = null;
      try {
         connection = ds.getConnection();
         ps = connection.prepareStatement("select count('x') as seq_count " +
              "from user_sequences " +
              "where upper(sequence_name) like '" +
              sequenceName.toUpperCase() + "'");
         rs = ps.executeQuery();
         rs.next();
         sequenceExists = rs.getLong("seq_count") == 1;
      } catch (SQLException se) {
         log.error(
              "An error occurred while checking the existence of a sequence.", se);
         throw se;
      } finally {
         SqlUtilities.closeAll(connection, ps, rs);
      }

      return sequenceExists;
   }

   /**
    * The four objects must exist together or not at all. A partial set throws rather than being
    * created, since creating an object that already exists fails in Oracle.
    */
   private boolean storeTablesExist()
        throws SQLException, DatabaseTemplateStoreTableStructureException {

      boolean isStoreValid = false;
      boolean blobTableExists = specificTableExists("lanrarix_blobs");
      boolean templateTableExists = specificTableExists("lanrarix_templates");
      boolean blobSequenceExists = specificSequenceExists("blob_id_seq");
      boolean templateSequenceExists = specificSequenceExists("template_id_seq");

      // See if the tables/sequences are OK
      if (blobTableExists && templateTableExists && blobSequenceExists && templateSequenceExists) {
         isStoreValid = true;
      } else if (!(blobTableExists || templateTableExists || blobSequenceExists || templateSequenceExists)) {
         isStoreValid = false;
      } else {
         // Some but not all existed - so the tables/sequences are corrupt
         throw new DatabaseTemplateStoreTableStructureException(
              "Store database is corrupt.  The tables LANRARIX_BLOBS and LANRARIX_TEMPLATES, "
                   + "and the sequences BLOB_ID_SEQ and TEMPLATE_ID_SEQ must either all exist, "
                   + "or none of them should exist at all.");
      }

      return isStoreValid;
   }

   private void createStoreTables() throws SQLException {

      // Create the blobs table
      doSql("create table lanrarix_blobs (id number(20) not null primary key, data blob, byte_count number(20))");

      // Create the templates table
      doSql("create table lanrarix_templates("
           + "id number(20) not null primary key, "
           + "name varchar2(100) not null, "
           + "context varchar2(2000), "
           + "last_modified_millis number(20), "
           + "working_template_id number(20), "
           + "orig_template_id number(20), "
           + "template_analysis_id number(20), "
           + "thumbnail_id number(20), "
           + "constraint fk_orig      foreign key (orig_template_id)     references lanrarix_blobs(id), "
           + "constraint fk_working   foreign key (working_template_id)  references lanrarix_blobs(id), "
           + "constraint fk_analysis  foreign key (template_analysis_id) references lanrarix_blobs(id), "
           + "constraint fk_thumbnail foreign key (thumbnail_id)         references lanrarix_blobs(id)"
           + ")");

      // Create indices
      doSql("create index idx_name on lanrarix_templates(name)");
      doSql("create index idx_context on lanrarix_templates(context)");
      doSql("create index idx_orig on lanrarix_templates(orig_template_id)");
      doSql("create index idx_working on lanrarix_templates(working_template_id)");
      doSql("create index idx_analysis on lanrarix_templates(template_analysis_id)");
      doSql("create index idx_thumbnail on lanrarix_templates(thumbnail_id)");

      // Create sequences
      doSql("create sequence template_id_seq");
      doSql("create sequence blob_id_seq");

   }

   private void doSql(String sql) throws SQLException {
      PreparedStatement ps = null;
      Connection connection = null;
      try {
         connection = ds.getConnection();
         ps = connection.prepareStatement(sql);
         ps.execute();
      } catch (SQLException se) {
         log.error("An error occurred performing SQL.", se);
         throw se;
      } finally {
         SqlUtilities.closeAll(connection, ps, null);
      }
   }

   private long getNextSequenceValue(String sequenceName) throws SQLException {
      // The sequence name is part of the SQL text, and only the fixed names template_id_seq and
      // blob_id_seq are passed. A fetched value is used up even if the following insert fails, so
      // IDs can have gaps.
      String sql = "select " + sequenceName + ".nextval from dual";
      PreparedStatement ps = null;
      ResultSet rs = null;
      Connection connection = null;
      try {
         connection = ds.getConnection();
         ps = connection.prepareStatement(sql);
         rs = ps.executeQuery();
         rs.next();
         return rs.getLong(1);
      } catch (SQLException se) {
         log.error("An error occurred retrieving from a sequence.", se);
         throw se;
      } finally {
         SqlUtilities.closeAll(connection, ps, rs);
      }
   }

   private Blob retrieveBlob(String templateName, String templateContext, String columnName)
        throws SQLException, TemplateNotFoundException {
      // columnName is part of the SQL text, and callers pass only fixed column names. A NULL
      // reference matches no blob row, so the result is null both when the template is missing and
      // when it has no such blob.
      String sql = "select b.data from lanrarix_blobs b, lanrarix_templates t "
           + "where b.id = t." + columnName + " and t.name = ?";
      if (templateContext != null) {
         sql += " and t.context = ?";
      } else {
         sql += " and t.context is null";
      }

      PreparedStatement ps = null;
      ResultSet rs = null;
      Connection connection = null;
      Blob blob = null;

      try {
         int index = 0;
         connection = ds.getConnection();
         ps = connection.prepareStatement(sql);

         index++;
         ps.setString(index, templateName);

         if (templateContext != null) {
            index++;
            ps.setString(index, templateContext);
         }

         rs = ps.executeQuery();

         if (rs.next()) {
            blob = rs.getBlob("data");
            // Copied while the connection is open, because callers read it after it is closed.
            if (blob != null) {
               blob = new SerialBlob(blob);
            }
         }

      } catch (SQLException se) {
         log.error("An error occurred retrieving a blob.", se);
         throw se;
      } finally {
         SqlUtilities.closeAll(connection, ps, rs);
      }

      return blob;
   }

   /**
    * Updates a blob and returns a BlobDetails object with details for the
    * new blob.
    */
   private BlobDetails updateBlobFromInputStream(long blobID, InputStream in)
        throws SQLException, IOException {
      long byteCount = -1;
      // FOR UPDATE locks the row. Oracle requires this lock before content can be written through
      // a selected BLOB locator.
      String sql = "select data from lanrarix_blobs where id = ? for update";
      PreparedStatement ps = null;
      ResultSet rs = null;
      Connection connection = null;
      try {
         connection = ds.getConnection();
         ps = connection.prepareStatement(sql);

         ps.setLong(1, blobID);

         rs = ps.executeQuery();

         if (rs.next()) {
            Blob blob = rs.getBlob("data");
            // The blob is cleared first so that shorter new content leaves no tail of the old
            // bytes behind.
            blob.truncate(0);
            OutputStream out = blob.setBinaryStream(0);
            try {
               // The count returned here is recorded as byte_count and reported in BlobDetails.
               byteCount = FileUtilities.streamOut(in, out, new byte[4096]);
            } finally {
               FileUtilities.close(out);
            }
         } else {
            // byteCount stays at -1 and is still written as byte_count, so a stored size of -1
            // marks a blob row that was not found.
            log.warn("Was unable not save a Blob for the input stream.  Store object will be empty when retrieved.");
         }
      } catch (SQLException se) {
         log.error("An error occurred creating a blob.", se);
         throw se;
      } finally {
         SqlUtilities.closeAll(connection, ps, rs);
      }

      updateBlobSizeRecord(blobID, byteCount);

      // The current time, taken after the write, becomes last_modified_millis in insertTemplate
      // and updateTemplate. It is the store time, not the source's modification time.
      return new BlobDetails(blobID, byteCount, System.currentTimeMillis());
   }

   /**
    * Creates a blob and returns a BlobDetails object with details for the
    * new blob.
    */
   private BlobDetails createBlobFromInputStream(InputStream in)
        throws SQLException, IOException {
      // A new row from blob_id_seq is created first and then filled, because only an existing
      // locator can be written.
      return updateBlobFromInputStream(createEmptyBlob(), in);
   }

   private void updateBlobSizeRecord(long blobID, long byteCount)
        throws SQLException {
      String sql = "update lanrarix_blobs set byte_count = ? where id = ?";
      PreparedStatement ps = null;
      Connection connection = null;
      try {
         connection = ds.getConnection();
         ps = connection.prepareStatement(sql);

         ps.setLong(1, byteCount);
         ps.setLong(2, blobID);
         ps.executeUpdate();
      } catch (SQLException se) {
         log.error("An error occurred updating the blob size.", se);
         throw se;
      } finally {
         SqlUtilities.closeAll(connection, ps, null);
      }
   }

   /**
    * Writes the serialized analysis into the blob with the given ID and
    * records its size.
    */
   private void updateBlobFromAnalysis(long blobID, TemplateAnalysis analysis)
        throws SQLException, IOException {
      long byteCount = -1;
      String sql = "select data from lanrarix_blobs where id = ? for update";
      PreparedStatement ps = null;
      ResultSet rs = null;
      Connection connection = null;
      try {
         connection = ds.getConnection();
         ps = connection.prepareStatement(sql);

         ps.setLong(1, blobID);

         rs = ps.executeQuery();

         if (rs.next()) {
            Blob blob = rs.getBlob("data");
            // The blob is cleared for the same reason as in updateBlobFromInputStream: old bytes
            // beyond the new length must not remain.
            blob.truncate(0);
            ObjectOutputStream out = null;
            try {
               out = new ObjectOutputStream(blob.setBinaryStream(0));
               out.writeObject(analysis);
               out.flush();
               byteCount = blob.length();
            } catch (SQLException se) {
               log.error("An error occurred creating an analysis blob.", se);
               throw se;
            } finally {
               try {
                  out.flush();
               } finally {
                  out.close();
                  out = null;
               }
            }
         } else {
            log.warn("Was unable not save a Blob for the analysis.  Analysis will be empty when retrieved.");
         }
      } catch (SQLException se) {
         log.error("An error occurred creating an analysis blob.", se);
         throw se;
      } finally {
         SqlUtilities.closeAll(connection, ps, rs);
      }

      updateBlobSizeRecord(blobID, byteCount);
   }

   /**
    * Creates a blob holding the analysis and returns the ID of the blob to use
    * in a template record.
    */
   private long createBlobFromAnalysis(TemplateAnalysis analysis)
        throws SQLException, IOException {
      // The empty row must exist before the serialised analysis can be written into its locator.
      long blobID = createEmptyBlob();
      updateBlobFromAnalysis(blobID, analysis);
      return blobID;
   }

   private TemplateDetails insertTemplate(TemplateIdentifier templateId,
        InputStream origTemplateSource,
        InputStream workingTemplateSource,
        TemplateAnalysis analysis,
        InputStream thumbnail) throws SQLException, IOException {

      TemplateDetails details = null;

      BlobDetails workingTemplateResult;
      BlobDetails origTemplateResult;
      if (workingTemplateSource != null) {
         workingTemplateResult = createBlobFromInputStream(workingTemplateSource);
         origTemplateResult = createBlobFromInputStream(origTemplateSource);
         details = new TemplateDetails(templateId,
              origTemplateResult.getByteCount(),
              origTemplateResult.getStoreTimeInMillis(),
              workingTemplateResult.getByteCount(),
              workingTemplateResult.getStoreTimeInMillis(),
              null,
              null);
      } else {
         // Without a working source, the original content is stored in both blobs. The returned
         // details carry 0 for the working size and time.
         byte[] origData = readFully(origTemplateSource);
         workingTemplateResult = createBlobFromInputStream(new ByteArrayInputStream(origData));
         origTemplateResult = createBlobFromInputStream(new ByteArrayInputStream(origData));
         details = new TemplateDetails(templateId,
              origTemplateResult.getByteCount(),
              origTemplateResult.getStoreTimeInMillis(),
              0,
              0,
              null,
              null);
      }

      long templateAnalysisID = 0;
      if (analysis != null) {
         templateAnalysisID = createBlobFromAnalysis(analysis);
      }

      BlobDetails thumbnailResult = null;
      if (thumbnail != null) {
         thumbnailResult = createBlobFromInputStream(thumbnail);
      }

      // The template row is inserted only after every blob it references exists, because all four
      // foreign keys point at lanrarix_blobs.
      long nextID = getNextSequenceValue("template_id_seq");
      String sql = "insert into lanrarix_templates (id, name, context, last_modified_millis, working_template_id, orig_template_id, "
           + "template_analysis_id, thumbnail_id) values (?, ?, ?, ?, ?, ?, ?, ?)";

      PreparedStatement ps = null;
      Connection connection = null;

      try {
         connection = ds.getConnection();
         ps = connection.prepareStatement(sql);

         int index = 0;

         index++;
         ps.setLong(index, nextID);

         index++;
         ps.setString(index, templateId.getName());

         index++;
         ps.setString(index, getContextPath(templateId));

         index++;
         // last_modified_millis records when the original blob was written.
         ps.setLong(index, origTemplateResult.getStoreTimeInMillis());

         index++;
         ps.setLong(index, workingTemplateResult.getBlobID());

         index++;
         ps.setLong(index, origTemplateResult.getBlobID());

         if (templateAnalysisID > 0) {
            index++;
            ps.setLong(index, templateAnalysisID);
         } else {
            index++;
            // A missing analysis is stored as NULL rather than 0, because fk_analysis would reject
            // an ID that has no matching blob row.
            ps.setNull(index, Types.NUMERIC);
         }

         if (thumbnailResult != null) {
            index++;
            ps.setLong(index,
                 (thumbnailResult != null) ? thumbnailResult.getBlobID() : 0);
         } else {
            index++;
            // A missing thumbnail is stored as NULL for the same reason, here to satisfy
            // fk_thumbnail.
            ps.setNull(index, Types.NUMERIC);
         }

         ps.execute();

      } catch (SQLException se) {
         log.error("An error occurred storing a template", se);
         throw se;
      } finally {
         SqlUtilities.closeAll(connection, ps, null);
      }

      return details;
   }

   /**
    * Updates a record, and returns template details for the new template.
    */
   private TemplateDetails updateTemplate(TemplateIdentifier templateId,
        InputStream origTemplateSource,
        InputStream workingTemplateSource,
        TemplateAnalysis analysis,
        InputStream thumbnail) throws SQLException, IOException {

      TemplateDetails details = null;

      // Determine the templateID
      TemplateIDSet idSet = getTemplateIDSet(templateId.getName(), getContextPath(templateId));

      // Update the various blobs
      BlobDetails origTemplateResult;
      // Existing blobs are rewritten in place under their existing IDs. A missing analysis or
      // thumbnail blob is created and referenced by the template row below.
      if (workingTemplateSource != null) {
         BlobDetails workingTemplateResult = updateBlobFromInputStream(idSet.getWorkingBlobID(),
              workingTemplateSource);
         origTemplateResult = updateBlobFromInputStream(idSet.getOrigBlobID(), origTemplateSource);
         details = new TemplateDetails(templateId,
              origTemplateResult.getByteCount(),
              origTemplateResult.getStoreTimeInMillis(),
              workingTemplateResult.getByteCount(),
              workingTemplateResult.getStoreTimeInMillis(),
              null,
              null);
      } else {
         byte[] origData = readFully(origTemplateSource);
         updateBlobFromInputStream(idSet.getWorkingBlobID(), new ByteArrayInputStream(origData));
         origTemplateResult = updateBlobFromInputStream(idSet.getOrigBlobID(),
              new ByteArrayInputStream(origData));
         details = new TemplateDetails(templateId,
              origTemplateResult.getByteCount(),
              origTemplateResult.getStoreTimeInMillis(),
              0,
              0,
              null,
              null);
      }

      // The analysis is rewritten only when a new one is supplied. Otherwise the stored one is
      // kept.
      long analysisBlobID = idSet.getAnalysisBlobID();
      if (analysis != null) {
         if (analysisBlobID > 0) {
            updateBlobFromAnalysis(analysisBlobID, analysis);
         } else {
            analysisBlobID = createBlobFromAnalysis(analysis);
         }
      }

      // The thumbnail is rewritten only when a new one is supplied. Otherwise the stored one is
      // kept.
      long thumbnailBlobID = idSet.getThumbnailBlobID();
      if (thumbnail != null) {
         if (thumbnailBlobID > 0) {
            updateBlobFromInputStream(thumbnailBlobID, thumbnail);
         } else {
            thumbnailBlobID = createBlobFromInputStream(thumbnail).getBlobID();
         }
      }

      // Update the template record
      String contextPath = getContextPath(templateId);
      // The timestamp is updated, along with the analysis and thumbnail IDs, which change when
      // their blob was newly created.
      String sql = "update lanrarix_templates set last_modified_millis = ?, template_analysis_id = ?, "
           + "thumbnail_id = ? where name = ?";
      if (contextPath != null) {
         sql += " and context = ?";
      } else {
         sql += " and context is null";
      }

      PreparedStatement ps = null;
      Connection connection = null;

      try {
         connection = ds.getConnection();
         ps = connection.prepareStatement(sql);

         int index = 0;

         index++;
         ps.setLong(index, origTemplateResult.getStoreTimeInMillis());

         index++;
         if (analysisBlobID > 0) {
            ps.setLong(index, analysisBlobID);
         } else {
            ps.setNull(index, Types.NUMERIC);
         }

         index++;
         if (thumbnailBlobID > 0) {
            ps.setLong(index, thumbnailBlobID);
         } else {
            ps.setNull(index, Types.NUMERIC);
         }

         index++;
         ps.setString(index, templateId.getName());

         if (contextPath != null) {
            index++;
            ps.setString(index, contextPath);
         }

         ps.execute();

      } catch (SQLException se) {
         log.error("An error occurred storing a template", se);
         throw se;
      } finally {
         SqlUtilities.closeAll(connection, ps, null);
      }

      return details;
   }

   private long createEmptyBlob() throws SQLException {
      long nextID = getNextSequenceValue("blob_id_seq");
      // empty_blob() stores a zero-length but non-null BLOB locator. The writers below select this
      // locator FOR UPDATE and stream into it, so a NULL data column would leave them nothing to
      // write through.
      String sql = "insert into lanrarix_blobs (id, data) values (?, empty_blob())";
      PreparedStatement ps = null;
      Connection connection = null;
      try {
         connection = ds.getConnection();
         ps = connection.prepareStatement(sql);
         ps.setLong(1, nextID);
         ps.execute();
      } catch (SQLException se) {
         log.error("An error occurred creating an empty blob.", se);
         throw se;
      } finally {
         SqlUtilities.closeAll(connection, ps, null);
      }

      return nextID;
   }

   /**
    * Both checks run before any SQL, so a null never reaches a query. The context itself may be
    * null, meaning the root.
    */
   private void checkTemplateId(TemplateIdentifier templateId)
        throws IllegalArgumentException {
      if (templateId == null) {
         throw new IllegalArgumentException("Template ID may not be null.");
      }
      if (templateId.getName() == null) {
         throw new IllegalArgumentException("Template name may not be null.");
      }
   }

   private String getContextPath(TemplateIdentifier templateId) {
      String path = null;
      TemplateContext context = templateId.getContext();

      if (context != null) {
         path = context.getPath();
      }

      // Oracle stores an empty string as NULL, so an empty path is treated as no context. Queries
      // then use "context is null", because "context = ''" never matches in Oracle.
      if ("".equals(path)) {
         path = null;
      }

      return path;
   }

   private byte[] readFully(InputStream in) throws IOException {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      FileUtilities.streamOut(in, buffer, new byte[4096]);
      return buffer.toByteArray();
   }

   /**
    * Holds the ID of one template row and the IDs of the four blobs it references. 0 stands for a
    * NULL reference.
    */
   private class TemplateIDSet {
      private final long templateID;
      private final long origBlobID;
      private final long workingBlobID;
      private final long analysisBlobID;
      private final long thumbnailBlobID;

      public TemplateIDSet(long templateID, long origBlobID,
           long workingBlobID, long analysisBlobID, long thumbnailBlobID) {
         this.templateID = templateID;
         this.origBlobID = origBlobID;
         this.workingBlobID = workingBlobID;
         this.analysisBlobID = analysisBlobID;
         this.thumbnailBlobID = thumbnailBlobID;
      }

      public long getTemplateID() {
         return templateID;
      }

      public long getAnalysisBlobID() {
         return analysisBlobID;
      }

      public long getOrigBlobID() {
         return origBlobID;
      }

      public long getThumbnailBlobID() {
         return thumbnailBlobID;
      }

      public long getWorkingBlobID() {
         return workingBlobID;
      }

      public long[] getBlobIDs() {
         // The order must match deleteBlobs, which binds all four positions.
         long[] blobIDs = new long[4];
         blobIDs[0] = origBlobID;
         blobIDs[1] = workingBlobID;
         blobIDs[2] = analysisBlobID;
         blobIDs[3] = thumbnailBlobID;

         return blobIDs;
      }
   }

   /**
    * Result of writing one blob: its ID, the bytes written (-1 if the row was not found) and the
    * time the write finished.
    */
   private class BlobDetails {
      private final long blobID;
      private final long byteCount;
      private final long storeTimeInMillis;

      public BlobDetails(long blobID, long byteCount, long storeTimeInMillis) {
         this.blobID = blobID;
         this.byteCount = byteCount;
         this.storeTimeInMillis = storeTimeInMillis;
      }

      public long getBlobID() {
         return blobID;
      }

      public long getByteCount() {
         return byteCount;
      }

      public long getStoreTimeInMillis() {
         return storeTimeInMillis;
      }

   }
}
