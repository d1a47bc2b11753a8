/*
 * Keeps one PermissionArea object per name in a static map, so each call to forName with the same
 * name returns the same object and areas can be compared by reference. The constants below are
 * created through forName when the class loads. Dotted names such as account.role are separate
 * keys with no link to account in this code.
 */
package com.lanrarix.service.user.permission;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A named permission area; one shared instance is kept per name.
  */
public class PermissionArea {
    
    /**
     * This map must stay declared above the constants. Static fields initialize in textual order,
     * and each constant below calls forName, which reads this map.
     */
    private static final Map<String, PermissionArea> AREAS = 
        Collections.synchronizedMap(new HashMap<String, PermissionArea>());

    public static final PermissionArea  ACCOUNT           = forName("account");
    public static final PermissionArea  ACCOUNT_ROLE      = forName("account.role");
    public static final PermissionArea  BILLING           = forName("billing");
    public static final PermissionArea  EMAIL             = forName("email");
    public static final PermissionArea  USER              = forName("user");


    public static final PermissionArea  ENVIRONMENT       = forName("environment");
    public static final PermissionArea  ENVIRONMENT_ROLE  = forName("environment.role");
    public static final PermissionArea  WEB_HOOK          = forName("webhook");

    public static final PermissionArea  PLAN              = forName("plan");
    public static final PermissionArea  QUOTA             = forName("quota");
    public static final PermissionArea  STATISTIC         = forName("statistic");
    
    public static final PermissionArea  ERROR             = forName("error");

    public static final PermissionArea  API               = forName("api");
    public static final PermissionArea  API_KEY           = forName("api.key");
    
    public static final PermissionArea  USAGE             = forName("usage"); 
    public static final PermissionArea  TEMPLATE          = forName("template");
    public static final PermissionArea  IMAGE             = forName("image");
    public static final PermissionArea  RENDER            = forName("render");
    public static final PermissionArea  TEMPLATE_AUDIT    = forName("template.audit");
    
    private final String     name ;
    
    private PermissionArea(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    
    /**
     * Synchronized on the class so that the get and the put happen as one step. Without that, two
     * threads asking for the same new name at once could each create an area, and one would
     * replace the other in the map.
     */
    public static synchronized PermissionArea forName(String name) {
        PermissionArea area = AREAS.get(name);
        
        if (area==null) {
            area = new PermissionArea(name);
            
            AREAS.put(name, area);
        }
        
        return area;
    }

}
