package com.lanrarix.web.service.common;

import com.lanrarix.web.service.init.ServiceProperties;

import java.util.regex.Pattern;

public class TemplateNameValidator {
    
    /**
     * A single filename component with an optional leading '/'.
     * Allows letters, marks and numbers of any language, spaces and some punctuation.
     */
    public static final String DEFAULT_REGEX_VALID_FILENAME
            = "(/){0,1}" // capture group with a single optional leading "/"
            + "[\\p{L}\\p{M}\\p{N} .,+'()~_#&\\[\\]=@-]+";
    
    private final Pattern regexValidFilenameOptionalPath;

    public TemplateNameValidator(String validFileNameOptionalPathRegex) {
        this.regexValidFilenameOptionalPath = Pattern.compile(validFileNameOptionalPathRegex);
    }
    
    
    /**
     * matches() requires the whole string to match, not just a part of it.
     */
    public boolean isValid(String templatePath) {
        return regexValidFilenameOptionalPath.matcher(templatePath).matches();
    }
    
    
    public static TemplateNameValidator getTemplateNameValidator(String nameRegexProp, String nameAndPathRegexProp) {
        String regexValidFilenameStr = ServiceProperties.getString(nameRegexProp, DEFAULT_REGEX_VALID_FILENAME);        
        // Default path regex: zero or more components each followed by "/", then one final
        // component. "a/b/c.docx" matches, "a/" does not. "*+" is possessive, so it never
        // backtracks.
        String defaultRegexValidFilenameAndOptionalPathStr =
                "(" + regexValidFilenameStr + "/)*+"
                + regexValidFilenameStr + ""    // last component of the path may not be an in-path capture group
                ;
        // A configured path regex replaces the whole default, and the name regex is then not used.
        String regexValidFilenameOptionalPathStr = ServiceProperties.getString(nameAndPathRegexProp, defaultRegexValidFilenameAndOptionalPathStr);
        
        return new TemplateNameValidator(regexValidFilenameOptionalPathStr);
    }
    
}
