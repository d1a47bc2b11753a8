/*
 * Converts webhook definitions to and from JSON with Gson, using a hand-written writer for both
 * definition types and a hand-written reader that always yields a WebHookDefinition. Both shared
 * Gson instances keep null fields and leave HTML characters unescaped; they differ only in pretty
 * printing. Body params are encoded according to the content type, and the reader picks the
 * matching decoding from the contentType it has just read. The params-group methods serialize the
 * four parameter lists apart from the rest of a definition.
 */
package com.lanrarix.service.webhook.defn;

import com.amazonaws.util.Base64;
import com.lanrarix.web.service.rest.DWSResponseBaseEntity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;

/**
 * Methods accessing serialization methods for {@link WebHookDefinition} instances.
 *
 */
public class WebHookDefinitionSerializer {

	/*
	 * Shared instances, created once and reused by every call.
	 */

  private static final Gson gson =  new GsonBuilder()
      .registerTypeAdapter(WebHookDefinition.class, new WebHookSerializer())
      .registerTypeAdapter(ImmutableWebHookDefinition.class, new WebHookSerializer())
      .registerTypeAdapter(WebHookDefinition.class, new WebHookDeserializer())
      .serializeNulls()
      .disableHtmlEscaping().create();

  /**
   * Same adapters and settings as gson, plus indentation for readable output.
   */
  private static final Gson gsonPretty = new GsonBuilder()
      .registerTypeAdapter(WebHookDefinition.class, new WebHookSerializer())
      .registerTypeAdapter(ImmutableWebHookDefinition.class, new WebHookSerializer())
      .registerTypeAdapter(WebHookDefinition.class, new WebHookDeserializer())
      .setPrettyPrinting()
      .serializeNulls()
	  .disableHtmlEscaping()
      .create();

  /**
   * Goes through WebHookDeserializer, so missing numbers read as 0, missing strings as null and
   * missing flags as false.
   */
  public static WebHookDefinition fromString(String json) {
      return gson.fromJson(json, WebHookDefinition.class);
  }

	public static String toJsonString(WebHookDefinition defn) {
		
		return gson.toJson(defn);
	}
	
	/**
	 * No adapter is registered for response entities, so Gson writes them with its default
	 * field-by-field handling and the shared settings.
	 */
	public static String toJsonString(DWSResponseBaseEntity response) {

		return gson.toJson(response);
	}
	
	public static String toJsonStringPretty(WebHookDefinition defn) {
	
		return gsonPretty.toJson(defn);
	}

  /**
   * The shared gson's adapters cover only definition types, so the group's four lists are read and
   * written field by field as name/value objects.
   */
  public static WebHookParametersGroupPersist paramsFromString(String json) {
      return gson.fromJson(json, WebHookParametersGroupPersist.class);
  }

  public static String paramsToJsonString(WebHookParametersGroupPersist webHookParametersGroupPersist) {
    return gson.toJson(webHookParametersGroupPersist);
  }

  public static String paramsToJsonStringPretty(WebHookParametersGroupPersist webHookParametersGroupPersist) {
    return gsonPretty.toJson(webHookParametersGroupPersist);
  }

  /**
   * Writes every definition field explicitly, including nulls; its own plain Gson, which has no
   * custom adapters, turns the param lists into arrays of name/value objects.
   */
  private static class WebHookSerializer implements JsonSerializer<ImmutableWebHook<ImmutableWebHookParam>> {
    
		private static Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    
		@Override
    public JsonElement serialize(ImmutableWebHook<ImmutableWebHookParam> src, Type typeOfSrc, JsonSerializationContext context) {
      
			JsonObject e = new JsonObject();
      e.addProperty("id", src.getId());
      e.addProperty("accountEnvId", src.getAccountEnvironmentId());
      e.addProperty("name", src.getName());
      e.addProperty("url", src.getUrl());
      // The method is written as the enum constant name, which the reader turns back into the enum
      // with valueOf.
      e.addProperty("httpMethod", src.getHttpMethod().toString());
      e.addProperty("contentType", src.getContentType());
      e.addProperty("httpAuthUser", src.getHttpAuthUser());
      e.addProperty("httpAuthPw", src.getHttpAuthPw());
      e.addProperty("createdTime", src.getCreatedTime());
      e.addProperty("lastUpdatedTime", src.getLastUpdatedTime());
      e.addProperty("disabled", src.isDisabled());
      e.addProperty("disabledReason", src.getDisabledReason());
      e.add("headers", gson.toJsonTree(src.getHeaders()));
      // a JSON body is written as parsed JSON, an XML body as a Base64 string
      if ("application/json".equalsIgnoreCase(src.getContentType())){
        // Only the first entry is written: a value of {"a":1} becomes params
        // [{"name":null,"value":{"a":1}}], and an empty list gives [].
        List<ImmutableWebHookParam> params = src.getParams();
				JsonArray a = new JsonArray();
        if (params.size() > 0){
					String json = params.get(0).getValue();
					JsonObject o = new JsonObject();
					o.add("name", null);
					o.add("value", new JsonParser().parse(json));
					a.add(o);
        }
				e.add("params", a);
			} else
      if ("application/xml".equalsIgnoreCase(src.getContentType())){
        List<ImmutableWebHookParam> params = src.getParams();
        JsonArray a = new JsonArray();
        if (params.size() > 0){
          String xml = params.get(0).getValue();
          // getBytes uses the platform default charset, and the reader uses the same default when
          // it rebuilds the string.
          String xmlB64 = new String(Base64.encodeAsString(xml.getBytes()));
            JsonObject o = new JsonObject();
            o.add("name", null);
            o.add("value", new JsonPrimitive(xmlB64));
            a.add(o);
        }
				e.add("params", a);
      } else {
        e.add("params", gson.toJsonTree(src.getParams()));
      }
      e.add("responseHeaders", gson.toJsonTree(src.getResponseHeaders()));
      e.add("responseParams", gson.toJsonTree(src.getResponseParams()));
      return e;
    }
  }
  
  /**
   * Builds a WebHookDefinition by reading each field through JsonKeyExtractor, so a field that is
   * absent or of the wrong JSON kind gets a default instead of failing.
   */
  private static class WebHookDeserializer implements JsonDeserializer<WebHookDefinition> {
    
		private static Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    
		class JsonKeyExtractor {
    
			private JsonObject jo;
      
			JsonKeyExtractor(JsonElement je) {
        jo = je.getAsJsonObject();
      }
      
			/**
			 * A JSON null is not a primitive, so null and absent keys both give 0; an id therefore
			 * reads back as 0 rather than null.
			 */
			private long getLong(String key) {
        if (jo.has(key) && jo.get(key).isJsonPrimitive()) {
          return jo.get(key).getAsLong();
        } else {
          return 0;
        }
      }
      private String getString(String key) {
        if (jo.has(key) && jo.get(key).isJsonPrimitive()) {
          return jo.get(key).getAsString();
        } else {
          return null;
        }
      }
      private boolean getBoolean(String key) {
        if (jo.has(key) && jo.get(key).isJsonPrimitive()) {
          return jo.get(key).getAsBoolean();
        } else {
          return false;
        }
      }
      
			/**
			 * Returns an empty list, never null, when the key is absent or is not an array.
			 */
			private List<WebHookDefinitionParam> getParamList(String key) {
        List<WebHookDefinitionParam> list = new ArrayList<WebHookDefinitionParam>();
        if (jo.has(key) && jo.get(key).isJsonArray()) {
          JsonArray ja = jo.get(key).getAsJsonArray();
          for (JsonElement e : ja) {
            JsonObject j = e.getAsJsonObject();
            // Each element must be an object; a missing or null name or value reads as null.
            JsonKeyExtractor p = new JsonKeyExtractor(j);
            list.add(new WebHookDefinitionParam(p.getString("name"), p.getString("value")));
          }
          return list;
        } else {
          return list;
        }
      }
      
			/**
			 * Each kept value is re-serialized to compact JSON with a null name, reversing the
			 * writer: a value of {"a":1} becomes a param whose value is the string {"a":1}.
			 */
			private List<WebHookDefinitionParam> getJsonBody(String key) {
        List<WebHookDefinitionParam> list = new ArrayList<WebHookDefinitionParam>();
        if (jo.has(key) && jo.get(key).isJsonArray()) {
          JsonArray ja = jo.get(key).getAsJsonArray();
          for (JsonElement e : ja) {
            JsonObject j = e.getAsJsonObject();
            JsonElement value = j.get("value");
            // only JSON objects and arrays are kept; null and primitive values are skipped
            if (!value.isJsonNull() && !value.isJsonPrimitive()) {
              list.add(new WebHookDefinitionParam(null, gson.toJson(value)));
            }
          }
          return list;
        } else {
          return list;
        }
      }

			/**
			 * Decodes each Base64 string back to text with the default charset and stores it as a
			 * value-only param.
			 */
			private List<WebHookDefinitionParam> getXmlBody(String key) {
        List<WebHookDefinitionParam> list = new ArrayList<WebHookDefinitionParam>();
        if (jo.has(key) && jo.get(key).isJsonArray()) {
          JsonArray ja = jo.get(key).getAsJsonArray();
          for (JsonElement e : ja) {
            JsonObject j = e.getAsJsonObject();
            JsonElement value = j.get("value");
            // only Base64 string values are kept and decoded
            if (!value.isJsonNull() && value.isJsonPrimitive()) {
              String b64 = value.getAsString();
              String xml = new String(Base64.decode(b64));
              list.add(new WebHookDefinitionParam(null, xml));
            }
          }
          return list;
        } else {
          return list;
        }
			}
		}

		@Override
		public WebHookDefinition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
      JsonKeyExtractor j = new JsonKeyExtractor(json);
      
			WebHookDefinition wh = new WebHookDefinition();
      wh.setId(j.getLong("id"));
      wh.setAccountEnvironmentId(j.getLong("accountEnvId"));
      wh.setName(j.getString("name"));
			wh.setUrl(j.getString("url"));
			// Enum.valueOf throws for an unknown name or for a missing, and so null, httpMethod,
			// so a definition without a valid method cannot be read.
			wh.setHttpMethod(ImmutableWebHook.WebHookMethod.valueOf(j.getString("httpMethod")));
			wh.setContentType(MediaType.valueOf(j.getString("contentType")));
			wh.setHttpAuthUser(j.getString("httpAuthUser"));
			wh.setHttpAuthPw(j.getString("httpAuthPw"));
			wh.setCreatedTime(j.getLong("createdTime"));
			wh.setLastUpdatedTime(j.getLong("lastUpdatedTime"));
			wh.setDisabled(j.getBoolean("disabled"));
			wh.setDisabledReason(j.getString("disabledReason"));
			wh.setHeaders(j.getParamList("headers"));
        // The content type must be set before this point because the params decoding is chosen
        // from it. The match is on the exact text, so application/json;charset=UTF-8 falls through
        // to the plain list branch.
        if ("application/json".equalsIgnoreCase(wh.getContentType())){
          wh.setParams(j.getJsonBody("params"));
        } else if ("application/xml".equalsIgnoreCase(wh.getContentType())){
          wh.setParams(j.getXmlBody("params"));
        } else {
          wh.setParams(j.getParamList("params"));
        }
      wh.setResponseHeaders(j.getParamList("responseHeaders"));
      wh.setResponseParams(j.getParamList("responseParams"));
      
			
			return wh;
		}
		
	}
}
