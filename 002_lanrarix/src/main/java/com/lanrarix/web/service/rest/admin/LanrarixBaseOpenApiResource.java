/*
 * Holds one lazily created public OpenAPI resource that the OpenAPI endpoints share, configured
 * once with buildConfig(false). It exposes the base class's getOpenApi overloads with isAdmin
 * fixed to false.
 */
package com.lanrarix.web.service.rest.admin;

import io.swagger.v3.oas.models.OpenAPI;

import javax.servlet.ServletConfig;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Public (non-admin) OpenApi resource, built once.
 */
public class LanrarixBaseOpenApiResource extends LanrarixAbstractBaseOpenApiResource {

   /**
    * Set by whichever get overload runs first; later calls to either overload return this same
    * instance, so classes passed to get(String[]) after that are not applied.
    */
   public static LanrarixBaseOpenApiResource ONE_TIME_BUILD = null;

   /**
    * Synchronized so that concurrent first calls create a single instance.
    */
   public synchronized static LanrarixBaseOpenApiResource get() {
      if (ONE_TIME_BUILD == null) {
         ONE_TIME_BUILD = new LanrarixBaseOpenApiResource();
      }
      return ONE_TIME_BUILD;
   }

   public synchronized static LanrarixBaseOpenApiResource get(String[] clazzes) {
      if (ONE_TIME_BUILD == null) {
         ONE_TIME_BUILD = new LanrarixBaseOpenApiResource(clazzes);
      }
      return ONE_TIME_BUILD;
   }

   private LanrarixBaseOpenApiResource() {
      setOpenApiConfiguration(buildConfig(false));
   }

   /**
    * Passes the extra resource class names on to buildConfig.
    */
   private LanrarixBaseOpenApiResource(String[] clazzes) {
      setOpenApiConfiguration(buildConfig(false, clazzes));
   }

   public Response getOpenApi(HttpHeaders headers, ServletConfig config, Application app, UriInfo uriInfo, String type) throws Exception {
      return super.getOpenApi(headers, config, app, uriInfo, type, false);
   }

   public String getOpenApi(ServletConfig config, Application app, String type) throws Exception {
      return super.getOpenApi(config, app, type, false);
   }

   public OpenAPI getOpenApi(ServletConfig config, Application app) throws Exception {
      return super.getOpenApi(config, app, false);
   }
}
