package com.lanrarix.template.store.database;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Template store backed by in-process HypersonicSQL.
 */
public class HypersonicTemplateStore extends DatabaseTemplateStore {

  /**
   * Every statement in this class runs on this one connection. This class never closes it.
   */
  private final Connection connection;

  /**
   * Create a new instance.
   * @param connection the connection to the in-process HypersonicSQL
   */
  public HypersonicTemplateStore(Connection connection) {
    this.connection = connection;
  }


  /**
   * Delete all templates.
   * Just like it says.
   */
  public void deleteAll() throws TemplateStoreException {
    super.deleteAll();
  }

  /**
   * Delete a template.
   * @param templateId the ID of the template to be deleted
   */
  public void deleteTemplate(TemplateIdentifier templateId) throws TemplateStoreException {
    super.deleteTemplate(templateId);
  }

  /**
   * Delete templates in a context.
   * @param context templates will be deleted according to this context
   * @param includeSubContexts if true, templates in sub-contexts will be included
   */
  public void deleteTemplates(TemplateContext context, boolean includeSubContexts) throws TemplateStoreException {
    super.deleteTemplates(context, includeSubContexts);
  }

  /**
   * Return details of templates in a context.
   * @param templateContext return all templates in this context
   * @param includeSubContexts if true, sub-contexts of the context specified will also be searched
   * @return an array of TemplateDetails instances describing the templates found
   */
  public TemplateDetails[] findByContext(TemplateContext templateContext, boolean includeSubContexts) throws IOException, TemplateStoreException {
    return super.findByContext(templateContext, includeSubContexts);
  }

  /**
   * Get an input stream through which the contents of the template can be read.
   * @param templateId the template's ID
   * @return an input stream from which the contents of the template can be read
   */
  public InputStream getOriginalTemplate(TemplateIdentifier templateId) throws IOException, TemplateNotFoundException {
    return super.getOriginalTemplate(templateId);
  }

  /**
   * Get a stored template.
   * @param templateId an identifier for the template
   * @return a Template instance referring to the stored template
   */
  public Template getTemplate(TemplateIdentifier templateId) throws IOException, TemplateNotFoundException, TemplateStoreException {
    return super.getTemplate(templateId);
  }

  /**
   * Get the analysis of a stored template.
   * @param templateId an identifier for the template
   * @return a TemplateAnalysis instance giving the information about the template
   */
  public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier templateId)
      throws IOException, TemplateNotFoundException, TemplateStoreException {
    return super.getTemplateAnalysis(templateId);
  }

  /**
   * Store the template.
   * @param templateId an identifier for the template
   * @param origTemplateSource a stream from which the original (unprocessed) template contents can be read
   * @param workingTemplateSource a stream from which the working (processed) template contents can be read
   * @param analysis a TemplateAnalysis instance describing the template
   * @param thumbnail a stream from which the thumbnail can be read
   * @return always null
   */
  public TemplateDetails storeTemplate(TemplateIdentifier templateId, InputStream origTemplateSource,
      InputStream workingTemplateSource, TemplateAnalysis analysis, InputStream thumbnail,
      boolean overwrite, boolean templateErrorsFatal)
      throws IOException, TemplateAlreadyExistsException, TemplateStoreException {


    // The context is checked before any SQL runs, so a null context fails without touching the
    // database.
    TemplateContext context = templateId.getContext();
    if (context == null) throw new TemplateStoreException("Context may not be null.");
    String name = templateId.getName();

    try {

        if (!storeTablesExist(connection)) {
          createStoreTables(connection);
        }

        // Store things in blobs
        long workingTemplateID = createBlob(connection);
        // Each blob takes its own value from blob_id_seq, so storing one template uses four blob
        // IDs.
        long origTemplateID = createBlob(connection);
        long templateAnalysisID = createBlob(connection);
        long thumbnailID = createBlob(connection);

        // Store row in logical table
        long nextID = getNextSequenceValue("template_id_seq", connection);
        // The column order here must match the parameter indexes set below: 1 id, 2 name, 3
        // context path, 4 to 7 the four blob IDs.
        String sql = "insert into lanrarix_templates (id, name, context, working_template_id, orig_template_id, template_analysis_id, thumbnail_id) values (?, ?, ?, ?, ?, ?, ?)";
        PreparedStatement ps = connection.prepareStatement(sql);
        try {
          // The index is incremented before each set because JDBC parameter indexes start at 1.
          int index = 0;
          index++; ps.setLong(index, nextID);
          index++; ps.setString(index, name);
          index++; ps.setString(index, context.getPath());
          index++; ps.setLong(index, workingTemplateID);
          index++; ps.setLong(index, origTemplateID);
          index++; ps.setLong(index, templateAnalysisID);
          index++; ps.setLong(index, thumbnailID);
          ps.execute();
        } finally {
          // The statement is closed even when execute throws.
          ps.close();
          ps = null;
        }

    } catch (SQLException se) {
      // SQL failures are wrapped, so callers see only TemplateStoreException.
      throw new TemplateStoreException("An SQL error occurred while storing the template.", se);
    }
    return null;
  }

  private boolean storeTablesExist(Connection connection) throws SQLException {
    return false;
  }

  /**
   * Runs each statement in order. The first failure, such as a table that already exists, throws
   * and skips the rest.
   */
  private void createStoreTables(Connection connection) throws SQLException {
    // One-row table used when selecting next sequence values
    doSql("create table dual(id bigint, name varchar)", connection);
    // dual must hold exactly one row, so that selecting a sequence value from it yields one value
    // per call.
    doSql("insert into dual(id, name) values (1, 'X')", connection);

    doSql("create table lanrarix_blobs (id bigint not null primary key, data longvarbinary)", connection);

    doSql("create table lanrarix_templates(" +
        "id bigint not null primary key, " +
        "name varchar not null, " +
        "context varchar, " +
        "working_template_id bigint, " +
        "orig_template_id bigint, " +
        "template_analysis_id bigint, " +
        "thumbnail_id bigint)", connection);
    // Template rows and blobs draw from separate sequences, so a template ID may equal a blob ID.
    doSql("create sequence template_id_seq", connection);
    doSql("create sequence blob_id_seq", connection);
  }

  /**
   * Runs one statement with no parameters and closes it whether or not it fails.
   */
  private void doSql(String sql, Connection connection) throws SQLException {
    PreparedStatement ps = connection.prepareStatement(sql);
    try {
      ps.execute();
    } finally {
      ps.close();
      ps = null;
    }
  }

  private long getNextSequenceValue(String sequenceName, Connection connection) throws SQLException {
    // The sequence name goes into the SQL text because it cannot be bound as a parameter. Only the
    // fixed names template_id_seq and blob_id_seq are passed in.
    String sql = "select next value for " + sequenceName + " from dual";
    PreparedStatement ps = connection.prepareStatement(sql);
    ResultSet rs = null;
    try {
      rs = ps.executeQuery();
      // The result of next() is not checked. This depends on dual holding one row.
      rs.next();
      return rs.getLong(1);
    } finally {
      // Closing the statement also closes its result set under JDBC. The later rs.close() then has
      // no effect.
      ps.close();
      ps = null;
      if (rs != null) {
        rs.close();
        rs = null;
      }
    }
  }

  /**
   * Reserves a value from blob_id_seq, inserts a row with that ID and returns it.
   */
  private long createBlob(Connection connection) throws SQLException {
      long nextID = getNextSequenceValue("blob_id_seq", connection);
      String sql = "insert into lanrarix_blobs (id, data) values (?, ?)";
      PreparedStatement ps = connection.prepareStatement(sql);
      try {
        ps.setLong(1, nextID);
        ps.setNull(2, Types.LONGVARBINARY);
        ps.execute();
      } finally {
        ps.close();
        ps = null;
      }
      return nextID;
  }




}
