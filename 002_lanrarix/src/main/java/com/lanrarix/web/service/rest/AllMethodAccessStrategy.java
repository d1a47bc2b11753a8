/*
 * Makes JSON-B treat every method as a property and every field as hidden, so properties come only
 * from getters and setters.
 */
package com.lanrarix.web.service.rest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.json.bind.config.PropertyVisibilityStrategy;

public class AllMethodAccessStrategy implements PropertyVisibilityStrategy {

    @Override
    public boolean isVisible(Field field) { return false; }

    @Override
    public boolean isVisible(Method method) { return true; }
}
