/*
 * Builds and serves OpenAPI documents for the REST services through the Swagger JAX-RS
 * integration, in a public variant and an admin variant. A subclass first stores the
 * OpenAPIConfiguration from buildConfig on the inherited resource fields. Each getOpenApi overload
 * then builds or looks up a context keyed by getContextId and reads the spec from it. It applies
 * any configured spec filter with the request's query parameters, cookies and headers, and
 * serialises the result to JSON or YAML. The admin variant differs in its context id, extra tags,
 * admin token security scheme and use of the default scanner.
 */
package com.lanrarix.web.service.rest.admin;

import com.lanrarix.aws.s3.region.LanrarixEndPoint;
import com.lanrarix.web.service.init.ServerProperties;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;

import io.swagger.v3.core.filter.OpenAPISpecFilter;
import io.swagger.v3.core.filter.SpecFilter;
import io.swagger.v3.jaxrs2.integration.JaxrsOpenApiContextBuilder;
import io.swagger.v3.jaxrs2.integration.ServletConfigContextUtils;
import io.swagger.v3.jaxrs2.integration.resources.BaseOpenApiResource;
import io.swagger.v3.oas.integration.SwaggerConfiguration;
import io.swagger.v3.oas.integration.api.OpenAPIConfiguration;
import io.swagger.v3.oas.integration.api.OpenApiContext;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.info.License;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.oas.models.tags.Tag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.ServletConfig;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses must store a configuration via setOpenApiConfiguration before any getOpenApi call,
 * because the context builder reads the inherited resourcePackages, configLocation and
 * openApiConfiguration fields.
 */
@Slf4j
public abstract class LanrarixAbstractBaseOpenApiResource extends BaseOpenApiResource {

   /**
    * Keys under components.securitySchemes that the security requirement in buildConfig also
    * lists, so a rename must change both places or the requirement names no scheme.
    */
   private static final String ACCESS_KEY_GLOBAL_HEADER_NAME = "accessKeyAuthorization";
   private static final String ADMIN_TOKEN_GLOBAL_HEADER_NAME = "adminTokenAuthorization";

   /**
    * Admin documentation uses its own context id, separate from the public one.
    */
   protected String getContextId(ServletConfig config, boolean isAdmin) {
      // The context is looked up by id, so the suffix keeps the admin spec apart from the public
      // one built from a different configuration; for example, an id X becomes XAdmin for admin.
      if (isAdmin) {
         return ServletConfigContextUtils.getContextIdFromServletConfig(config) + "Admin";
      }
      return ServletConfigContextUtils.getContextIdFromServletConfig(config);
   }

   /**
    * Serves the spec for one request: its headers and query parameters feed the spec filter, and
    * the answer is 404 when no spec is read, otherwise 200 with the serialised text.
    */
   protected Response getOpenApi(HttpHeaders headers, ServletConfig config, Application app, UriInfo uriInfo, String type, boolean isAdmin) throws Exception {
      OpenApiContext ctx = getOpenAPIContext(config, app, isAdmin);
      OpenAPI oas = getOpenAPIObject(ctx, headers, uriInfo);
      String openApiSpec = getOpenAPIString(oas, ctx, type);
      // For a null spec, getOpenAPIString has already returned null without using either mapper.
      if (oas == null) {
         return Response.status(404).build();
      }
      // This is the same test as in getOpenAPIString, so the content type matches the
      // serialisation: "yaml" in any case and with surrounding spaces, e.g. " YAML ", gives
      // application/yaml, and null, blank or any other value gives JSON.
      if (StringUtils.isNotBlank(type) && type.trim().equalsIgnoreCase("yaml")) {
         return Response.status(Response.Status.OK).entity(openApiSpec).type("application/yaml").build();
      }
      return Response.status(Response.Status.OK).entity(openApiSpec).type(MediaType.APPLICATION_JSON_TYPE).build();
   }

   /**
    * Variant without a request: no headers or query parameters reach the filter, and a null spec
    * comes back as null instead of a 404.
    */
   protected String getOpenApi(ServletConfig config, Application app, String type, boolean isAdmin) throws Exception {
      OpenApiContext ctx = getOpenAPIContext(config, app, isAdmin);
      OpenAPI oas = getOpenAPIObject(ctx, null, null);
      return getOpenAPIString(oas, ctx, type);
   }

   /**
    * Returns the model itself, filtered but not serialised, again with empty request maps.
    */
   protected OpenAPI getOpenApi(ServletConfig config, Application app, boolean isAdmin) throws Exception {
      return getOpenAPIObject(getOpenAPIContext(config, app, isAdmin), null, null);
   }

   /**
    * buildContext(true) initialises a new context for ctxId, or returns the one already registered
    * under that id, so the configuration takes effect the first time each id is used.
    */
   private OpenApiContext getOpenAPIContext(ServletConfig config, Application app, boolean isAdmin) throws Exception {
      String ctxId = getContextId(config, isAdmin);
      OpenApiContext ctx = new JaxrsOpenApiContextBuilder().servletConfig(config).application(app).resourcePackages(resourcePackages).configLocation(configLocation).openApiConfiguration(openApiConfiguration).ctxId(ctxId).buildContext(true);
      return ctx;
   }

   private OpenAPI getOpenAPIObject(OpenApiContext ctx, HttpHeaders headers, UriInfo uriInfo) throws Exception {
      OpenAPI oas = ctx.read();
      // Filtering happens only when the context's configuration names a filter class; buildConfig
      // sets none itself.
      if (oas != null && ctx.getOpenApiConfiguration() != null && ctx.getOpenApiConfiguration().getFilterClass() != null) {
         // Without request data (the String and OpenAPI overloads), the filter gets empty maps
         // rather than null.
         Map<String, List<String>> paramsMap = uriInfo == null ? new MultivaluedHashMap() : getQueryParams(uriInfo.getQueryParameters());
         Map<String, String> cookiesMap = headers == null ? new HashMap<>() : getCookies(headers);
         Map<String, List<String>> headersMap = headers == null ? new HashMap<>() : getHeaders(headers);
         try {
            // The filter is instantiated by reflection on every call, so it must be an
            // OpenAPISpecFilter with a public no-argument constructor.
            OpenAPISpecFilter filterImpl = (OpenAPISpecFilter) Class.forName(ctx.getOpenApiConfiguration().getFilterClass()).newInstance();
            SpecFilter f = new SpecFilter();
            oas = f.filter(oas, filterImpl, paramsMap, cookiesMap, headersMap);
         } catch (Exception e) {
            log.error("failed to load filter", e);
         }
      }
      return oas;
   }

   private String getOpenAPIString(OpenAPI oas, OpenApiContext ctx, String type) throws Exception {
      // Pretty printing follows the context's configuration; buildConfig sets it to true, and a
      // null flag counts as false.
      boolean pretty = false;
      if (ctx.getOpenApiConfiguration() != null && Boolean.TRUE.equals(ctx.getOpenApiConfiguration().isPrettyPrint())) {
         pretty = true;
      }
      if (oas == null) {
         return null;
      }
      if (StringUtils.isNotBlank(type) && type.trim().equalsIgnoreCase("yaml")) {
         // Both mappers come from the context, so its serialisation settings apply;
         // DefaultPrettyPrinter only adds indentation and line breaks.
         return pretty ? ctx.getOutputYamlMapper().writer(new DefaultPrettyPrinter()).writeValueAsString(oas) : ctx.getOutputYamlMapper().writeValueAsString(oas);
      }
      return pretty ? ctx.getOutputJsonMapper().writer(new DefaultPrettyPrinter()).writeValueAsString(oas) : ctx.getOutputJsonMapper().writeValueAsString(oas);
   }

   /**
    * Copies the JAX-RS multimap into the plain map type that SpecFilter takes; each key keeps the
    * same value list object.
    */
   private static Map<String, List<String>> getQueryParams(MultivaluedMap<String, String> params) {
      Map<String, List<String>> output = new HashMap<>();
      if (params != null) {
         params.forEach(output::put);
      }
      return output;
   }

   /**
    * Reduces each cookie to its value, keyed by cookie name, dropping attributes such as path and
    * domain.
    */
   private static Map<String, String> getCookies(HttpHeaders headers) {
      Map<String, String> output = new HashMap<>();
      if (headers != null) {
         headers.getCookies().forEach((k, v) -> {
            String s = output.put(k, v.getValue());
         });
      }
      return output;
   }

   /**
    * Keeps each request header with its full list of values.
    */
   private static Map<String, List<String>> getHeaders(javax.ws.rs.core.HttpHeaders headers) {
      Map<String, List<String>> output = new HashMap<>();
      if (headers != null) {
         headers.getRequestHeaders().forEach(output::put);
      }
      return output;
   }

   /**
    * Shorthand with no extra resource classes.
    */
   protected static OpenAPIConfiguration buildConfig(boolean isAdmin) {
      return buildConfig(isAdmin, null);
   }

   /**
    * Builds the fixed part of the spec plus the scan settings; the reader later adds paths and
    * operations to this OpenAPI object.
    */
   protected static OpenAPIConfiguration buildConfig(boolean isAdmin, String[] additionalClasses) {
      OpenAPI oas = new OpenAPI();

      // External documentation page (high level doc)
      ExternalDocumentation webServiceGuide = new ExternalDocumentation().url("https://resources.vendor.example/content/documentation/cloud-dws3-web-services-guide").description("Cloud DWS4 Web Services Guide - This manual is intended to be a complete reference for software developers and integrators for making the most of Lanrarix Cloud services. This manual covers the complete Lanrarix Cloud services REST-based API.");
      oas.externalDocs(webServiceGuide);

      // API Information (describe API Version)
      Info info = new Info()
         .title("Lanrarix Cloud Web Services")
         .version("Lanrarix Web Services")
         .description("")
         .termsOfService("https://www.vendor.example/company/legal-privacy.html")
         .contact(new Contact().email("support@vendor.example"))
         .license(new License().name("Lanrarix - Software License Agreement").url("https://www.vendor.example/company/legal-privacy.html"));
      oas.info(info);

      // Below links to end points that were generated by regions
      if (ServerProperties.getLanrarixRegions() != null && ServerProperties.getLanrarixRegions().getAllEndPoints() != null) {
         // Adds one server entry per endpoint, with its services URL as address and its location
         // as description. The fixed entry in the else branch is used only when the regions or
         // their endpoint list are null; an empty list adds no server.
         for (LanrarixEndPoint dep : ServerProperties.getLanrarixRegions().getAllEndPoints()) {
            oas.addServersItem(new Server().url(dep.getServicesUrl()).description(dep.getLocation()));
         }
      } else {
         oas.addServersItem(new Server().url("DUMMY").description("DUMMY LOCATION"));
      }

      // Below tags group the resources together in the swagger-ui
      oas.addTagsItem(new Tag().name("Render"));
      oas.addTagsItem(new Tag().name("Convert"));
      oas.addTagsItem(new Tag().name("Templates"));
      oas.addTagsItem(new Tag().name("Images"));
      oas.addTagsItem(new Tag().name("Admin"));
      // Only the admin document lists these eight tags, so it has thirteen in total against the
      // public document's five.
      if (isAdmin) {
         oas.addTagsItem(new Tag().name("Private Admin"));
         oas.addTagsItem(new Tag().name("Private Account Admin"));
         oas.addTagsItem(new Tag().name("Private Environment Admin"));
         oas.addTagsItem(new Tag().name("Private User Admin"));
         oas.addTagsItem(new Tag().name("Private Template Admin"));
         oas.addTagsItem(new Tag().name("Private Image Admin"));
         oas.addTagsItem(new Tag().name("Private Storage Admin"));
         oas.addTagsItem(new Tag().name("Private Webhook Admin"));
      }

      // Add swagger components (headers, responses, security schemes)
      oas.components(getComponents(isAdmin));

      // Add the standard security header requirement info (admin token only for admin)
      SecurityRequirement securityReq = new SecurityRequirement();
      // Both names go into one requirement object, which under OpenAPI means the admin document
      // needs the access key and the admin token together, not either one.
      securityReq.addList(ACCESS_KEY_GLOBAL_HEADER_NAME);
      if (isAdmin) {
         securityReq.addList(ADMIN_TOKEN_GLOBAL_HEADER_NAME);
      }
      oas.addSecurityItem(securityReq);

      // A cacheTTL of 0 turns off the library's caching of the read spec, so each read rescans;
      // scanning covers the given package, plus any classes added below.
      SwaggerConfiguration oasConfig = new SwaggerConfiguration()
         .openAPI(oas)
         .readAllResources(false)
         .prettyPrint(true)
         .cacheTTL(0L)
         .resourcePackages(Stream.of("com.lanrarix.web.service").collect(Collectors.toSet()));

      // The admin document keeps the library's default scanner, while the public one names a
      // scanner class that is loaded by name when the scan runs, so moving or renaming that class
      // affects only the public document.
      if (!isAdmin) {
         // Non-admin documentation uses the public endpoint scanner
         oasConfig.setScannerClass("com.lanrarix.web.documentation.LanrarixPublicEndpointApplicationAndAnnotationScanner");
      }

      // Null or empty leaves resourceClasses unset; otherwise these class names are passed as
      // resourceClasses.
      if (additionalClasses != null && additionalClasses.length > 0) {
         oasConfig.resourceClasses(Stream.of(additionalClasses).collect(Collectors.toSet()));
      }

      return oasConfig;
   }

   /**
    * Builds the reusable headers, responses and security schemes that operations refer to by name.
    */
   private static Components getComponents(boolean isAdmin) {
      Components cp = new Components();

      // Create headers
      Header xServerHeader = new Header()
         .description("An identifier for this service, eg “dws4” or “tornado”.")
         .schema(new Schema<String>().type("string"))
         .style(Header.StyleEnum.SIMPLE);

      Header xRequestID = new Header()
         .description("Returned if the original request provided a requestId.")
         .schema(new Schema<String>().type("string"))
         .style(Header.StyleEnum.SIMPLE);

      Header xPagesRendered = new Header()
         .description("The number of pages rendered")
         .schema(new Schema<String>().type("string"))
         .style(Header.StyleEnum.SIMPLE);

      Header xErrorsDetected = new Header()
         .description("Whether or not errors were detected in the document rendering.  This is useful in “dev mode” to be able to quickly determine whether the document created is known to have errors.")
         .schema(new Schema<String>().type("string"))
         .style(Header.StyleEnum.SIMPLE);

      Header xZipCreated = new Header()
         .description("Set to true if the result being returned is a zip file.")
         .schema(new Schema<String>().type("string"))
         .style(Header.StyleEnum.SIMPLE);

      // Add the shared headers to the swagger components, and also make a reusable generic mediatype definition
      cp.addHeaders("X-Lanrarix-Server", xServerHeader);
      // The names registered here are what the bare header $ref values below resolve against, e.g.
      // the server header's name expands to #/components/headers/ followed by that name, so the
      // spellings must match.
      cp.addHeaders("X-Lanrarix-RequestId", xRequestID);
      cp.addHeaders("X-Lanrarix-PagesRendered", xPagesRendered);
      cp.addHeaders("X-Lanrarix-Document-Errors-Detected", xErrorsDetected);
      cp.addHeaders("X-Lanrarix-Zip-Created", xZipCreated);

      // A bare $ref of Response expands to #/components/schemas/Response; the 200 and 400
      // responses share this one media type object.
      io.swagger.v3.oas.models.media.MediaType sharedMediaType = new io.swagger.v3.oas.models.media.MediaType()
         .schema(new Schema<>().$ref("Response"));

      // Create re-usable responses which use the above shared headers
      ApiResponse standard200Response = new ApiResponse()
         .description("Request succeeded")
         .addHeaderObject("X-Lanrarix-Server", new Header().$ref("X-Lanrarix-Server"))
         .content(new Content().addMediaType(MediaType.APPLICATION_JSON.toString(), sharedMediaType));

      // Only the 200 and 400 responses carry the server header and a JSON body; 404, 415 and 500
      // have a description alone.
      ApiResponse standard400Response = new ApiResponse()
         .description("Bad Request.")
         .addHeaderObject("X-Lanrarix-Server", new Header().$ref("X-Lanrarix-Server"))
         .content(new Content().addMediaType(MediaType.APPLICATION_JSON.toString(), sharedMediaType));

      ApiResponse standard404Response = new ApiResponse()
         .description("Check the url.");

      ApiResponse standard415Response = new ApiResponse()
         .description("The content type is unsupported.");

      ApiResponse standard500Response = new ApiResponse()
         .description("An unexpected error has occurred. The error has been logged and is being investigated.");

      //Add responses to components
      cp.addResponses("200", standard200Response);
      // Response components are keyed by status code string, so operations refer to them as e.g.
      // #/components/responses/400.
      cp.addResponses("400", standard400Response);
      cp.addResponses("404", standard404Response);
      cp.addResponses("415", standard415Response);
      cp.addResponses("500", standard500Response);

      // Define security settings
      SecurityScheme accessKeyHeader = new SecurityScheme()
         .name("accessKey")
         .description("Your unique access key that you can find on the Account page in the Cloud Console.")
         .in(SecurityScheme.In.HEADER)
         .type(SecurityScheme.Type.APIKEY);
      // Clients send the key in a header named by the scheme's name, accessKey, not by the
      // component key it is registered under.
      cp.addSecuritySchemes(ACCESS_KEY_GLOBAL_HEADER_NAME, accessKeyHeader);

      // The admin token scheme exists only in the admin document and matches the second name added
      // to the security requirement in buildConfig.
      if (isAdmin) {
         SecurityScheme adminTokenHeader = new SecurityScheme()
            .name("adminToken")
            .in(SecurityScheme.In.HEADER)
            .type(SecurityScheme.Type.APIKEY);
         cp.addSecuritySchemes(ADMIN_TOKEN_GLOBAL_HEADER_NAME, adminTokenHeader);
      }

      return cp;
   }
}
