package com.lanrarix.template;

/**
 * The user on whose behalf templates are fetched.
 */
public interface UserContext {

    public String getName();

    public String getTopic();
}
