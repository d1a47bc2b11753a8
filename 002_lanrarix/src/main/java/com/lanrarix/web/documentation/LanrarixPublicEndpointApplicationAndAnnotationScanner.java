package com.lanrarix.web.documentation;

import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.web.service.rest.LanrarixRestService;

import io.swagger.v3.jaxrs2.integration.JaxrsApplicationAndAnnotationScanner;

import java.util.HashSet;
import java.util.Set;

/**
 * OpenAPI scanner of the public document: of the classes found in the application and by
 * annotation, it keeps those marked @LanrarixRestService with docVisibility PUBLIC.
 */
public class LanrarixPublicEndpointApplicationAndAnnotationScanner extends JaxrsApplicationAndAnnotationScanner {

    @Override
    public Set<Class<?>> classes() {
        Set<Class<?>> result = new HashSet<Class<?>>();
        for (Class<?> clazz : super.classes()) {
            LanrarixRestService service = clazz.getAnnotation(LanrarixRestService.class);
            if (service != null
                    && service.docVisibility() == AccountEnvironmentError.DocumentationVisibility.PUBLIC) {
                result.add(clazz);
            }
        }
        return result;
    }
}
