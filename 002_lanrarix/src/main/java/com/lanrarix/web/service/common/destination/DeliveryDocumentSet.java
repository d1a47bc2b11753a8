package com.lanrarix.web.service.common.destination;

import com.lanrarix.web.service.common.util.NamedFile;

import java.util.List;

/**
 * The files one store destination delivers, with their delivery names.
 */
public class DeliveryDocumentSet {

    private final List<NamedFile> files;

    public DeliveryDocumentSet(List<NamedFile> files) {
        this.files = files;
    }

    public List<NamedFile> getFiles() {
        return files;
    }
}
