package com.lanrarix.template.population.render;

import java.util.HashMap;
import java.util.Map;

/**
 * The field renderers of one render, by field renderer name and by value class. A lookup that
 * finds none falls back to the defaults set globally (DocumentProcessor.setDefaultRenderer).
 */
public class RendererRegistry {

    private static final Map defaultsByName = new HashMap();
    private static final Map defaultsByClass = new HashMap();

    private final Map byName = new HashMap();
    private final Map byClass = new HashMap();

    public RendererRegistry() {
    }

    /**
     * A copy of the given registry's renderers (none when null).
     */
    public RendererRegistry(RendererRegistry cloneFrom) {
        if (cloneFrom != null) {
            byName.putAll(cloneFrom.byName);
            byClass.putAll(cloneFrom.byClass);
        }
    }

    public void setRendererByName(String name, FieldRenderer renderer) {
        byName.put(name, renderer);
    }

    public void setRendererByClass(Class forClass, FieldRenderer renderer) {
        byClass.put(forClass, renderer);
    }

    public FieldRenderer findByName(String name) {
        FieldRenderer renderer = (FieldRenderer) byName.get(name);
        if (renderer == null) {
            synchronized (defaultsByName) {
                renderer = (FieldRenderer) defaultsByName.get(name);
            }
        }
        return renderer;
    }

    public FieldRenderer findByClass(Class forClass) {
        FieldRenderer renderer = (FieldRenderer) byClass.get(forClass);
        if (renderer == null) {
            synchronized (defaultsByClass) {
                renderer = (FieldRenderer) defaultsByClass.get(forClass);
            }
        }
        return renderer;
    }

    public static void setDefaultRendererByName(String name, FieldRenderer renderer) {
        synchronized (defaultsByName) {
            defaultsByName.put(name, renderer);
        }
    }

    public static void setDefaultRendererByClass(Class forClass, FieldRenderer renderer) {
        synchronized (defaultsByClass) {
            defaultsByClass.put(forClass, renderer);
        }
    }

    /**
     * Nothing to set up: the defaults registered so far stay.
     */
    public static void initialise() {
    }

    /**
     * Drops the default renderers.
     */
    public static void shutdown() {
        synchronized (defaultsByName) {
            defaultsByName.clear();
        }
        synchronized (defaultsByClass) {
            defaultsByClass.clear();
        }
    }
}
