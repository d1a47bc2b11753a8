package com.lanrarix.template.population;

/**
 * Something holding resources (temp files, streams) that are released by cleanup().
 */
public interface Cleanable {

    public void cleanup();
}
