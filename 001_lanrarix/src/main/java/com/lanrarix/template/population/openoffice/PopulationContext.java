package com.lanrarix.template.population.openoffice;

import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.SteppableRangeIterator;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.barcode.BarcodeException;
import com.lanrarix.template.analysis.barcode.BarcodeGenerator;
import com.lanrarix.template.analysis.barcode.BarcodeGeneratorFactory;
import com.lanrarix.template.analysis.barcode.BarcodeInfo;
import com.lanrarix.template.analysis.barcode.BarcodeInfoFactory;
import com.lanrarix.template.analysis.barcode.BarcodeType;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.template.population.DataProvisionFetchException;
import com.lanrarix.template.population.DataProvisionNotFoundException;
import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.population.ImageSupplierInfo;
import com.lanrarix.template.population.render.DataProvisionMetaDataCollector;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The <code>PopulationContext</code> holds the data-provider, section, index and
 * variables in effect while a section of the template is populated.
 */
public class PopulationContext implements Cloneable {

    private static final Logger log = LogManager.getLogger(PopulationContext.class);

    /**
     * Read once at class load. When false, data-provider failures are still recorded through
     * DataProvisionMetaDataCollector but are not logged.
     */
    private static final boolean LOG_DELEGATE_EXCEPTIONS = DMProperties.getBoolean(
            "lanrarix.populator.error.delegate.logErrors", true);

    /**
     * The chain of parents is walked for variable lookup, data-provider lineage and the table row
     * index.
     */
    private PopulationContext parentContext;

    /**
     * The name we use to locate our data-provider from our parent's provider.
     */
    private String sectionName;

    private TemplateSection section;

    private DataProvider delegate;

    private PopulationIndex populationIndex = new PopulationIndex();

    /**
     * Population variables defined in this context
     */
    protected Map populationVariables;

    /**
     * These are population variables that are created temporarily for processing this
     * section and are then thrown away.
     */
    private Set temporaryPopVariables;

    public PopulationContext(DataProvider dp) {
        this(dp, null);
    }

    /**
     * The starting map is kept by reference, so setVariable writes into the caller's map.
     */
    public PopulationContext(DataProvider dp, Map startingPopulationVariables) {
        delegate = dp;
        populationVariables = startingPopulationVariables;
    }

    /**
     * Returns null and logs the error instead of throwing.
     */
    static PopulationContext cloneIt(PopulationContext other) {
        try {
            return (PopulationContext) other.clone();
        } catch (CloneNotSupportedException e) {
            log.error("Unexpected", e);
            return null;
        }
    }

    /**
     * The parent chain and the index are cloned all the way up, so moving indexes on the copy
     * leaves the original untouched. The variable map, temporary set, section and delegate stay
     * shared, so a variable set through either copy is seen by both.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // make a semi-shallow copy
        PopulationContext newContext = (PopulationContext) super.clone();
        if (parentContext != null) {
            newContext.parentContext = (PopulationContext) parentContext.clone();
        }
        if (populationIndex != null) {
            newContext.populationIndex = (PopulationIndex) populationIndex.clone();
        }
        // reference only:
        newContext.populationVariables = populationVariables;
        newContext.temporaryPopVariables = temporaryPopVariables;
        newContext.sectionName = sectionName;
        newContext.section = section;
        newContext.delegate = delegate;
        return newContext;
    }

    public PopulationContext getParentContext() {
        return parentContext;
    }

    public int getCurrentIndex() {
        return populationIndex.getDataIndex();
    }

    public int getSize() {
        return populationIndex.getSize();
    }

    /**
     * One-based item number. For example, rangeIndex 0 gives item 1.
     */
    public int getItemNumber() {
        return populationIndex.getRangeIndex() + 1;
    }

    public int getRowNumber() {
        return populationIndex.getRowNumber();
    }

    /**
     * The stored row number is one-based, so this gives a zero-based index.
     */
    public int getRowIndex() {
        return populationIndex.getRowNumber() - 1;
    }

    /**
     * Set up a new context for the section that is according to the section name given.
     * This method is responsible for managing parent/child population contexts.
     * 
     * @param section
     *            the section being started
     * @param term
     *            the name of the section's data, or null to keep the current data-provider
     * @param idx
     *            the index of the data-provider to use
     * @return the new child context
     */
    public PopulationContext startSection(TemplateSection section, ParsedField.NameTerm term, int idx) {
        // The child starts with an empty index and no variables of its own. Variable lookups reach
        // this context through parentContext.
        PopulationContext newContext;

        String newSectionName = term == null ? null : term.getLookupName();
        if (newSectionName != null) {
            // Inside this branch the name is never null, so only a null delegate skips the lookup.
            // The child then has no data either.
            DataProvider newDP = delegate == null || newSectionName == null ? delegate
                    : getDataProvider(term, idx);
            newContext = new PopulationContext(newDP);
            newContext.sectionName = newSectionName;
        } else {
            // We didn't change the data provider context, so just keep ours.
            newContext = new PopulationContext(delegate);
            newContext.sectionName = this.sectionName;
        }
        newContext.parentContext = this;
        newContext.section = section;
        return newContext;
    }

    /**
     * The argument is ignored. Callers must continue with the returned parent, which is null at
     * the root.
     */
    public PopulationContext endSection(TemplateSection section) {
        return parentContext;
    }

    public void setCurrentIndex(final SteppableRangeIterator rangeIterator) {
        // The iterator's row index is zero-based and is stored one-based. For example, rowIdx 0
        // gives row 1, which isFirstRow and isEvenRow rely on.
        populationIndex.setIndexes(rangeIterator.rangeIndex(), rangeIterator.dataIndex(),
                rangeIterator.rowIdx() + 1, rangeIterator.rowCount(), rangeIterator.size());
    }

    /**
     * Returns the index of the nearest context, starting with this one, whose section came from a
     * repeating table row, or null if there is none.
     */
    public PopulationIndex getTableRepeatingIndex() {
        // walk-back through the parent contexts to find one that will have a table index.
        PopulationContext walker = this;
        PopulationIndex idx = null;
        while (walker != null
                && !(walker.section instanceof SimpleTemplateRepeatableSection && ((SimpleTemplateRepeatableSection) walker.section)
                        .isDerivedFromRepeatingTableRow())) {
            walker = walker.parentContext;
        }
        if (walker != null) {
            idx = walker.populationIndex;
        }
        return idx;
    }

    /**
     * The data-providers of this context and all its parent contexts.
     * 
     * @return the data-providers, starting with this context's
     */
    public DataProvider[] getDataProviderLineage() {
        // Contexts without a delegate contribute a null entry, so the array length always equals
        // the depth of the chain.
        PopulationContext walker = this;
        List items = new ArrayList();
        while (walker != null) {
            items.add(walker.delegate);
            walker = walker.parentContext;
        }
        DataProvider[] result = new DataProvider[items.size()];
        items.toArray(result);
        return result;
    }

    /**
     * Get the string relative to the context sections that may have been set.
     * 
     * @param term
     *            in which to search for data. Null signifies the current
     *            data-provider.
     * @return data string value, or null if no value was found.
     */
    public String getString(ParsedField.NameTerm term) {

        if (delegate == null) {
            return null;
        }

        // An empty key means the current data-provider.
        String key = term != null ? term.getLookupName() : "";
        try {
            // The term is recorded before the lookup so that any failure report can name the
            // field.
            DataProvisionMetaDataCollector.get().setNameTerm(term);

            return delegate.getString(key);
        } catch (DataProvisionNotFoundException e) {
            // key is unknown
            if (LOG_DELEGATE_EXCEPTIONS) {
                log.error("Cannot fetch data", e);
            }

            DataProvisionMetaDataCollector.failNotFound(e.getReflectedDelegateClass(),
                    e.getReflectedDelegate(), e.getMessage(), null);
            // Spelling suggestions are offered only when the key is unknown, not when fetching
            // fails.
            addSuggestions(key, DPMethod.GET_STRING);

        } catch (DataProvisionFetchException e) {
            if (LOG_DELEGATE_EXCEPTIONS) {
                log.error("Cannot fetch data", e);
            }

            DataProvisionMetaDataCollector.failFetchError(e.getReflectedDelegateClass(),
                    e.getReflectedDelegate(), e.getMessage(), null, e);

        } catch (RuntimeException e) {
            // Provider runtime failures are swallowed and recorded, and the method returns null,
            // so one bad field does not stop population.
            if (LOG_DELEGATE_EXCEPTIONS) {
                log.error("Cannot fetch data", e);
            }

            DataProvisionMetaDataCollector.failFetchError(null, null,
                    "Cannot fetch data:" + e.getMessage(), null, e);
        }

        // fell through, could not find value
        return null;
    }

    /**
     * Probes parentage + "." + field, dropping the last segment of parentage after each miss. Only
     * the first hit is suggested. For example, key "a.b.c" probes "a.b.c" and then "a.c".
     */
    private void addSuggestions1(String parentage, String field, final DPMethod method) {
        if (delegate == null) {
            return;
        }
        try {
            boolean found = false;

            if (method.equals(DPMethod.GET_STRING)) {
                found = delegate.hasStringKey(parentage + "." + field);
            } else if (method.equals(DPMethod.GET_BOOLEAN)) {
                found = delegate.hasBooleanKey(parentage + "." + field);
            } else if (method.equals(DPMethod.GET_DP)) {
                found = delegate.hasDataProviderKey(parentage + "." + field);
            } else if (method.equals(DPMethod.GET_IMAGE)) {
                found = delegate.hasImageKey(parentage + "." + field);
            } else {
                // No suggestion is made for any other method.
                return;
            }

            if (found) {
                DataProvisionMetaDataCollector.addErrorSuggestion("Did you mean " + parentage
                        + "." + field + "?");
            } else {
                int dotIdx = parentage.lastIndexOf('.');
                // A parentage with no dot, or one ending in a dot, stops the search.
                if (dotIdx != -1 && dotIdx < parentage.length() - 1) {
                    addSuggestions1(parentage.substring(0, dotIdx), field, method);
                }
            }
        } catch (RuntimeException e) {
            // unfortunately we don't have enough information to do anything here except
            // to use this as an opportunity to log the error.
            if (LOG_DELEGATE_EXCEPTIONS) {
                // Suggestions are best-effort, so a failure here must not replace the not-found
                // report already recorded.
                log.error(e);
            }
        }
    }

    /**
     * A key with no dot, or one ending in a dot, gets no suggestions.
     */
    private void addSuggestions(String key, final DPMethod method) {
        if (key == null)
            return;
        int dotIdx = key.lastIndexOf('.');
        if (dotIdx != -1 && dotIdx < key.length() - 1) {
            addSuggestions1(key.substring(0, dotIdx), key.substring(dotIdx + 1), method);
        }
    }

    /**
     * Get a data provider within the current context
     * 
     * @param term
     *            null means use this data-provider, not a nested one
     * @param index
     *            indicates the index of the data-provider to return if more
     *            than one is defined under that name.
     * @return null if we cannot find a data-provider at that location.
     */
    public DataProvider getDataProvider(ParsedField.NameTerm term, int index) {
        if (delegate == null) {
            return null;
        }

        // The VARIABLE_THIS variable maps to the empty key, meaning the current data-provider
        // rather than a nested one.
        boolean thisRequested = (term != null
                && term.isVariable() && ContentStreamPopulatorObfImpl.VARIABLE_THIS
                    .nameEquals(term.getLookupName()));

        String key = term == null || thisRequested ? "" : term.getLookupName();
        try {
            DataProvisionMetaDataCollector.get().setNameTerm(term);

            return delegate.getDataProvider(key, index);
        } catch (DataProvisionNotFoundException e) {
            // key is unknown
            if (LOG_DELEGATE_EXCEPTIONS) {
                log.error("Cannot fetch data", e);
            }

            DataProvisionMetaDataCollector.failNotFound(e.getReflectedDelegateClass(),
                    e.getReflectedDelegate(), e.getMessage(), null);
            addSuggestions(key, DPMethod.GET_DP);
        } catch (DataProvisionFetchException e) {
            if (LOG_DELEGATE_EXCEPTIONS) {
                log.error("Cannot fetch data", e);
            }

            DataProvisionMetaDataCollector.failFetchError(e.getReflectedDelegateClass(),
                    e.getReflectedDelegate(), e.getMessage(), null, e);

        } catch (RuntimeException e) {
            if (LOG_DELEGATE_EXCEPTIONS) {
                log.error("Cannot fetch data", e);
            }

            DataProvisionMetaDataCollector.failFetchError(null, null,
                    "Cannot fetch data:" + e.getMessage(), null, e);
        }
        // fell through, could not find data-provider
        return null;
    }

    /**
     * Get the boolean value relative to the context sections that may have been set.
     * In the case where the data is not found, or a data-provider processing error occurs,
     * false will be returned.
     * 
     * @param term
     *            in which to search for data. Null signifies the current
     *            data-provider.
     * @return true for a value that is true, and false for anything else
     */
    public boolean getBoolean(ParsedField.NameTerm term) {
        if (delegate == null) {
            return false;
        }

        String key = term == null ? "" : term.getLookupName();

        try {
            DataProvisionMetaDataCollector.get().setNameTerm(term);
            return delegate.getBoolean(key);
        } catch (DataProvisionNotFoundException e) {
            // we couldn't find the key at all, so return false
            if (LOG_DELEGATE_EXCEPTIONS) {
                log.error("Cannot fetch data", e);
            }
            DataProvisionMetaDataCollector.failNotFound(e.getReflectedDelegateClass(),
                    e.getReflectedDelegate(), e.getMessage(), null);
            addSuggestions(key, DPMethod.GET_BOOLEAN);
        } catch (DataProvisionFetchException e) {
            if (LOG_DELEGATE_EXCEPTIONS) {
                log.error("Cannot fetch data", e);
            }

            DataProvisionMetaDataCollector.failFetchError(e.getReflectedDelegateClass(),
                    e.getReflectedDelegate(), e.getMessage(), null, e);

        } catch (RuntimeException e) {
            if (LOG_DELEGATE_EXCEPTIONS) {
                log.error("Cannot fetch data", e);
            }

            DataProvisionMetaDataCollector.failFetchError(null, null,
                    "Cannot fetch data:" + e.getMessage(), null, e);
        }

        // no useable value found
        return false;
    }

    /**
     * Get the InputStream that gives access to the image data for a given key. The key can be
     * a lanrarix field name (or field-wise path) within the current data-provider, and the
     * value of that field used as the argument to ImageSupplier.getImage(..), or some
     * key interpreted by ImageSupplier.getImage(..)
     * 
     * @param term
     *            represents the name definition for the image data to be retrieved. Must not be null.
     * @param isc
     *            the image supplier to consult, may be null
     * @param templateImage
     *            the image in the template, which may carry barcode information
     * @return null if an appropriate image was not found.
     * @throws ImageSupplierException
     * @throws BarcodeException
     */
    public InputStream getImage(ParsedField.NameTerm term, ImageSupplier isc, SimpleTemplateImage templateImage)
            throws ImageSupplier.ImageSupplierException, BarcodeException {
        // A barcode can be built without any data-provider, so a null delegate is tolerated only
        // when the template image carries barcode info.
        boolean isBarcode = templateImage != null && templateImage.getBarcodeInfo() != null;

        if (delegate == null && !isBarcode) {
            return null;
        }

        String key = (term == null) ? "" : term.getLookupName();

        try {
            String value;
            if (term.isLiteral()) {
                value = String.valueOf(term.getLiteral());
            } else {
                DataProvisionMetaDataCollector.get().setNameTerm(term);
                if (delegate != null) {
                    value = delegate.getString(key);
                } else {
                    value = null;
                }

            }

            // If the object recorded for this lookup is an InputStream, it is returned as is and
            // the string value is ignored.
            final Object dataObject = DataProvisionMetaDataCollector.get().getValue();
            if (dataObject instanceof InputStream) {
                return (InputStream) DataProvisionMetaDataCollector.get().getValue();

            } else {
                // see if image supplier can generate the image
                if (isc != null) {
                    // The image supplier gets the first chance, before any barcode is generated.
                    ImageSupplierInfo info = isc.getImage(key, value);
                    if (info.isImageSupplied()) {
                        return info.getImageStream();
                    }
                }

                // see if we can generate a barcode
                BarcodeType bcType = BarcodeInfoFactory.getBarcodeType(value);

                if (isBarcode || bcType != null) {
                    if (bcType == null) {
                        bcType = templateImage.getBarcodeInfo().getType();
                    }
                    // For example, with a maximum of 20, a 25-character value fails here before
                    // generation is attempted.
                    if (value != null && bcType != null && value.length() > bcType.getMaxDataLen())
                        throw new BarcodeException("Barcode value too long (" + value.length() + " chars)",
                                new String[] { "Reduce the barcode data to below " + bcType.getMaxDataLen() + " characters" });

                    // We'll attempt to generate the barcode image
                    BarcodeInfo bcInfo = BarcodeInfoFactory.generate(templateImage.getBarcodeInfo(), value);
                    if (bcInfo != null) {
                        BarcodeGenerator barcodeGen = BarcodeGeneratorFactory.getGenerator(bcInfo.getType());
                        if (barcodeGen != null)
                            return barcodeGen.generate(bcInfo);
                    }
                }

                // have not found anything yet, return the image from the data provider given
                // the image key
                DataProvisionMetaDataCollector.get().setNameTerm(term);
                // Last resort after the supplier and barcode paths: the image is fetched by its
                // key.
                return delegate.getImage(key);
            }

        } catch (DataProvisionNotFoundException e) {
            if (LOG_DELEGATE_EXCEPTIONS) {
                log.error("Cannot fetch data", e);
            }

            DataProvisionMetaDataCollector.failNotFound(e.getReflectedDelegateClass(),
                    e.getReflectedDelegate(), e.getMessage(), null);
            addSuggestions(key, DPMethod.GET_IMAGE);
        } catch (DataProvisionFetchException e) {
            if (LOG_DELEGATE_EXCEPTIONS) {
                log.error("Cannot fetch data", e);
            }

            DataProvisionMetaDataCollector.failFetchError(e.getReflectedDelegateClass(),
                    e.getReflectedDelegate(), e.getMessage(), null, e);

        } catch (RuntimeException e) {
            if (LOG_DELEGATE_EXCEPTIONS) {
                log.error("Cannot fetch data", e);
            }

            DataProvisionMetaDataCollector.failFetchError(null, null,
                    "Cannot fetch data:" + e.getMessage(), null, e);
        }
        // fell through, could not find InputStream
        return null;

    }

    /**
     * Get the number of data-provider counts that are defined in the name key, or context
     * thereof.
     * 
     * @param term
     *            the name of the data-providers, null for the current one
     * @return 0 if not found.
     */
    public int getDataProviderCount(ParsedField.NameTerm term) {
        // Both a missing key and a fetch error return 0, so an empty list is told apart from a
        // failure only through the collector.
        if (delegate == null) {
            return 0;
        }

        boolean thisRequested = term != null
                && term.isVariable() && ContentStreamPopulatorObfImpl.VARIABLE_THIS
                        .nameEquals(term.getLookupName());

        final String key = term == null || thisRequested ? "" : term.getLookupName();

        try {
            DataProvisionMetaDataCollector.get().setNameTerm(term);
            return delegate.getDataProviderCount(key);

        } catch (DataProvisionNotFoundException e) {
            if (LOG_DELEGATE_EXCEPTIONS) {
                log.error("Cannot fetch data", e);
            }

            DataProvisionMetaDataCollector.failNotFound(e.getReflectedDelegateClass(),
                    e.getReflectedDelegate(), e.getMessage(), null);
            addSuggestions(key, DPMethod.GET_DP);
        } catch (DataProvisionFetchException e) {
            if (LOG_DELEGATE_EXCEPTIONS) {
                log.error("Cannot fetch data", e);
            }

            DataProvisionMetaDataCollector.failFetchError(e.getReflectedDelegateClass(),
                    e.getReflectedDelegate(), e.getMessage(), null, e);

        } catch (RuntimeException e) {
            if (LOG_DELEGATE_EXCEPTIONS) {
                log.error("Cannot fetch data", e);
            }

            DataProvisionMetaDataCollector.failFetchError(null, null,
                    "Cannot fetch data:" + e.getMessage(), null, e);
        }

        return 0;
    }

    /**
     * The nearest definition wins. containsKey is used, so a name mapped to null still hides the
     * same name in the parents and yields null.
     */
    public PopulationVariable getVariable(String name) {
        if (populationVariables != null && populationVariables.containsKey(name)) {
            return (PopulationVariable) populationVariables.get(name);
        } else if (parentContext != null) {
            return parentContext.getVariable(name);
        } else
            return null;
    }

    /**
     * Only this context's temporaries are removed. Because the map may be shared with clones or
     * the starting map, the removal shows there too.
     */
    public void clearTempVariables() {
        if (temporaryPopVariables != null) {
            Iterator it = temporaryPopVariables.iterator();
            while (it.hasNext()) {
                String varName = (String) it.next();
                populationVariables.remove(varName);
                it.remove(); // remove from the temporaryPopVariables set.
            }
        }
    }

    /**
     * Only this context's temporaries are returned, as name to value. Together with
     * addTempVariables this carries them to another context.
     */
    public Map getTempVariables() {
        Map result = new HashMap();
        if (temporaryPopVariables != null) {
            Iterator it = temporaryPopVariables.iterator();
            while (it.hasNext()) {
                String varName = (String) it.next();
                result.put(varName, populationVariables.get(varName));
            }
        }
        return result;
    }

    /**
     * Every entry becomes a temporary of this context.
     */
    public void addTempVariables(Map vars) {
        if (!vars.isEmpty()) {
            Iterator keyIt = vars.keySet().iterator();
            while (keyIt.hasNext()) {
                String key = (String) keyIt.next();
                setVariable(key, (PopulationVariable) vars.get(key), true);
            }
        }
    }

    /**
     * Returns the variable with the specified name if it is a temporary variable.
     */
    public PopulationVariable isTempVariable(String name) {
        // Returns the value, not a flag. The result is null when the name is temporary nowhere in
        // the chain.
        if (temporaryPopVariables != null && temporaryPopVariables.contains(name)) {
            return (PopulationVariable) populationVariables.get(name);
        } else if (parentContext != null) {
            return parentContext.isTempVariable(name);
        } else
            return null;
    }

    /**
     * Always writes into this context's map. A non-temporary value also overwrites the nearest
     * ancestor that defines the name, and that ancestor passes it further up. A name once set as
     * temporary stays in the temporary set, so clearTempVariables still removes it even after a
     * later non-temporary set.
     */
    public void setVariable(String name, PopulationVariable value, boolean temporary) {
        if (populationVariables == null) {
            populationVariables = new HashMap();
        }
        populationVariables.put(name, value);
        if (temporary) {
            if (temporaryPopVariables == null)
                temporaryPopVariables = new HashSet();
            temporaryPopVariables.add(name);
        }
        // need to make sure that the value is changed in any other existing parent contexts
        if (!temporary) {
            updateVariableInParentContexts(parentContext, name, value);
        }
    }

    private static void updateVariableInParentContexts(final PopulationContext ctx,
            String name, PopulationVariable value) {
        if (ctx != null) {
            // Calling setVariable on ctx carries the update on to ctx's own ancestors.
            if (ctx.populationVariables != null && ctx.populationVariables.containsKey(name)) {
                ctx.setVariable(name, value, false);
            } else {
                updateVariableInParentContexts(ctx.parentContext, name, value);
            }
        }
    }

    /**
     * Requires a delegate.
     */
    public String toStringPretty() {
        return delegate.toStringPretty();
    }

    public String toStringPretty(ParsedField.NameTerm term) {
        String key = term != null ? term.getLookupName() : "";
        // A nested data-provider list is rebuilt into one provider so that every entry is printed.
        // A string key prints its value, and anything else prints the whole provider.
        if (delegate.hasDataProviderKey(key)) {
            DataProviderBuilder dpb = new DataProviderBuilder();
            for (int i = 0; i < delegate.getDataProviderCount(key); i++) {
                dpb.add(delegate.getDataProvider(key, i), key);
            }
            return dpb.getDataProvider().toStringPretty();
        } else if (delegate.hasStringKey(key)) {
            return delegate.getString(key);
        } else {
            return delegate.toStringPretty();
        }
    }

    /**
     * The information that is maintained about the current coordinates in which the data
     * (and its row, size etc) is accessed as template processing continues.
     * 
     * @see PopulationContext
     */
    public static class PopulationIndex implements Cloneable {
        /**
         * rowNumber is one-based, while rangeIndex is zero-based.
         */
        private int rangeIndex;
        private int dataIndex;
        private int rowNumber;
        private int nRows;
        private int size;

        @Override
        protected Object clone() throws CloneNotSupportedException {
            // All fields are primitives, so the default clone is a full copy.
            return super.clone();
        }

        public void setIndexes(final int rangeIndex, final int dataIndex, final int rownum, final int nRows,
                final int size) {
            this.rangeIndex = rangeIndex;
            this.dataIndex = dataIndex;
            this.rowNumber = rownum;
            this.nRows = nRows;
            this.size = size;
        }

        public int getSize() {
            return size;
        }

        /**
         * Uses the one-based row number, so the second row is even.
         */
        public boolean isEvenRow() {
            return rowNumber % 2 == 0;
        }

        public boolean isOnlyRow() {
            return nRows == 1;
        }

        public boolean isFirstRow() {
            return rowNumber == 1;
        }

        public boolean isLastRow() {
            return rowNumber == nRows;
        }

        public int getRowNumber() {
            return rowNumber;
        }

        public int getRowCount() {
            return nRows;
        }

        public int getDataIndex() {
            return dataIndex;
        }

        public int getRangeIndex() {
            return rangeIndex;
        }
    }

    /**
     * Selects which has*Key probe is used for suggestions. Instances compare by name.
     */
    private static class DPMethod {
        // possible values

        public static final DPMethod GET_STRING = new DPMethod("getString");
        public static final DPMethod GET_BOOLEAN = new DPMethod("getBoolean");
        public static final DPMethod GET_DP = new DPMethod("getDP");
        public static final DPMethod GET_IMAGE = new DPMethod("getImage");

        private final String name;

        public DPMethod(final String string) {
            name = string;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof DPMethod && Equivalence.equivalentObjects(name, ((DPMethod) o).name);
        }

        @Override
        public int hashCode() {
            // Matches equals, which compares names.
            return name == null ? 0 : name.hashCode();
        }
    }

}
