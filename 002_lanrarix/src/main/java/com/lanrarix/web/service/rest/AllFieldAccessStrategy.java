/*
 * Makes JSON-B treat every field as a property and every method as hidden, so accessors are never
 * serialized.
 */
package com.lanrarix.web.service.rest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.json.bind.config.PropertyVisibilityStrategy;

public class AllFieldAccessStrategy implements PropertyVisibilityStrategy {

    @Override
    public boolean isVisible(Field field) { return true; }

    @Override
    public boolean isVisible(Method method) { return false; }
}
