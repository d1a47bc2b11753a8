/*
 * Holds what is gathered while an ODF document is populated. It records pictures to add, kept by
 * name with their input streams, and pictures to remove, kept by path. It also holds the
 * population variables, an error flag and the list styles. Both picture collections are created
 * only on first use, so their getters return null until something has been added.
 * isPictureToRemove allows for that null set.
 */
package com.lanrarix.template.population.openoffice;

import com.lanrarix.template.analysis.TemplateImage;
import com.lanrarix.template.analysis.list.ListStyles;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Information gathered while populating an ODF document.
 */
public class ODFPopulationInformation {

    // mapping of image names to inputStreams
    private Map             picturesToAdd;
    private Set             picturesToRemove;
    private Map             populationVariables;
    private boolean         errorsDetected;
    private ListStyles      listStyles;

    /**
     * A name that is already present has its earlier stream replaced, since the map keeps one
     * stream per name.
     */
    public void addPicture(String pictureName, InputStream pictureInputStream) {
        if (picturesToAdd == null) {
            picturesToAdd = new HashMap();
        }

        picturesToAdd.put(pictureName, pictureInputStream);
    }

    /**
     * Removing the same path twice leaves a single entry, because the paths are kept in a set.
     */
    public void removePicture(TemplateImage picture) {
        if (picturesToRemove == null) {
            picturesToRemove = new HashSet();
        }

        // Kept by its path (Pictures/...), the name that isPictureToRemove is asked with.
        picturesToRemove.add(picture.getImagePath());
    }

    /**
     * Returns null, not an empty map, until addPicture has been called at least once.
     */
    public Map getPicturesToAdd() {
        return picturesToAdd;
    }

    public Set getPicturesToRemove() {
        return picturesToRemove;
    }

    /**
     * Returns false before any picture has been marked for removal.
     */
    public boolean isPictureToRemove(String pictureName) {
        return picturesToRemove != null && picturesToRemove.contains(pictureName);
    }

    public Map getPopulationVariables() {
        return populationVariables;
    }

    public void setPopulationVariables(Map populationVariables) {
        this.populationVariables = populationVariables;
    }

    public boolean isErrorsDetected() {
        return errorsDetected;
    }

    /**
     * Each call overwrites the flag, so a later false clears an earlier true.
     */
    public void setErrorsDetected(boolean errorDetected) {
        this.errorsDetected = errorDetected;
    }

    public ListStyles getListStyles() {
        return listStyles;
    }

    public void setListStyles(ListStyles listStyles) {
        this.listStyles = listStyles;
    }

}
