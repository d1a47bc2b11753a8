package com.lanrarix.web.service.rest.render.pickup;

public class PickupRenderConstants {
    
    /**
     * Property available to bypass the policy-based permission checks for pickup documents
     * obtained via the render function.
     */
    public final static String PICKUP_BYPASS_GLOBAL_STORE_PERMISSIONS_PROPERTY = "security.lanrarix.storage.pickup.bypass";

}
