package com.lanrarix.web.service.common;

/**
 * A document stored for pickup: its name, its storage path and the URL it is picked up from.
 */
public class PickupResult {

    private final String fileName;
    private final String path;
    private final String urlPrefix;

    /**
     * @param urlPrefix the pickup URL up to and including the last '/' before the path
     */
    public PickupResult(String fileName, String path, String urlPrefix) {
        this.fileName = fileName;
        this.path = path;
        this.urlPrefix = urlPrefix;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return urlPrefix + path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PickupResult)) {
            return false;
        }
        PickupResult other = (PickupResult) o;
        return java.util.Objects.equals(fileName, other.fileName) && java.util.Objects.equals(path, other.path)
                && java.util.Objects.equals(urlPrefix, other.urlPrefix);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(fileName, path, urlPrefix);
    }

    @Override
    public String toString() {
        return "PickupResult[" + fileName + " " + getUrl() + "]";
    }
}
