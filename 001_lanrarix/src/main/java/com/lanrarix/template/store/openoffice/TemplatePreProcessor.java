package com.lanrarix.template.store.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.openoffice.style.TemplatePreProcessorExplicitMasterPageReferencer;
import com.lanrarix.template.analysis.openoffice.style.TemplatePreProcessorStyleRenamer;

import java.io.IOException;

/**
 * Pre-processes an exploded template before it is analysed: its styles are renamed to unique
 * names, then the first element is made to name a master page explicitly.
 */
public class TemplatePreProcessor {

    /**
     * The master page every ODF text document made by LibreOffice has.
     */
    private static final String DEFAULT_MASTER_PAGE = "Standard";

    public TemplatePreProcessor() {
    }

    public void preProcess(ODFAnalyzingStore.ExplodedFileSet explodedSet)
            throws IOException, TemplateParseException {
        TemplatePreProcessorStyleRenamer renamer = new TemplatePreProcessorStyleRenamer();
        renamer.preProcess(explodedSet);

        // the default master page carries its new name after the renaming
        String masterPage = renamer.getRenamedStyle(DEFAULT_MASTER_PAGE);
        if (masterPage == null) {
            masterPage = DEFAULT_MASTER_PAGE;
        }
        new TemplatePreProcessorExplicitMasterPageReferencer(masterPage).preProcess(explodedSet);
    }
}
