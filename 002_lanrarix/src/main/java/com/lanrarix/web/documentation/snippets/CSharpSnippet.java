/*
 * Generates C# example code, as text, that calls one API endpoint with HttpClient: a GET, a JSON
 * POST or a multipart form POST. Each snippet method starts from newClientHeader, appends its
 * request lines and hands the builder to finish. The two POST forms share appendPostCall for
 * sending and handling the response. The url, parameters and the statusOnly and savesToFile
 * choices come from the SnippetGenerator base.
 */
package com.lanrarix.web.documentation.snippets;

import com.lanrarix.web.documentation.generator.ApiSpec;
import com.lanrarix.web.documentation.generator.ApiSpec.Parameter;
import com.lanrarix.web.documentation.generator.Languages;
import com.lanrarix.web.documentation.generator.SnippetGenerator;
import java.util.Map;

public class CSharpSnippet extends SnippetGenerator {
	
	// Constructor
		public CSharpSnippet(ApiSpec spec) {
			super(spec, Languages.Language.C_SHARP, "C#");
		}

	@Override
	public String multipartSnippet() {
		// Builds variable declarations and matching content.Add lines in one pass, then emits
		// every declaration before the MultipartFormDataContent so each variable exists when it is
		// added.
		StringBuilder sb = newClientHeader();
		sb.append("\n");
		String format;
		StringBuilder sbVariables = new StringBuilder();
		StringBuilder sbContent = new StringBuilder();
        for (Map.Entry<String, Parameter> entry : parameters.entrySet()) {
            String key = entry.getKey();
            Parameter param = entry.getValue();
            String value = param.getValue();
            String csharpType = "";
            format = "%s %s =";
            String contentFormat = "content.Add(new StringContent(%s), \"%s\");";
            // ifArr is the number of %s slots contentFormat needs: 2 (variable, field key), or 3
            // for files, whose line repeats the variable to send its file Name.
            int ifArr = 2;
            if (param.isFile()) {
            	csharpType = "FileInfo";
            	format += " new FileInfo(\"%s\");";
            	contentFormat = "content.Add(new StreamContent(%s.OpenRead()), \"%s\", %s.Name);";
            	ifArr = 3;
            } else {
            if (param.isMultiline()) {
            	csharpType = "string";
            	// The escaped, quoted literal goes on its own line between the '=' and the
            	// semicolon.
            	value = quoteLiteral(escapeBody(value));
            	format += "\n%s\n;";
            } else {
            if (param.isArray()) {
            	csharpType = csharpType(param) + "[]";
            	// Only the single parameter value goes inside the braces, quoted for string[]; the
            	// content line then sends only element [0].
            	format += " new " + csharpType + (csharpType.equals("string[]") ? " {\"%s\"};" : " {%s};");
            	contentFormat = "content.Add(new StringContent(%s[0]" + (csharpType.equals("string[]") ? "" : ".ToString()") + "), \"%s\");";
            } else {
            	csharpType = csharpType(param);
            	// Non-string values stay unquoted and are sent via ToString(), since StringContent
            	// takes a string; e.g. an integer with value 5 gives "int v = 5;" and
            	// StringContent(v.ToString()).
            	format += (csharpType.equals("string") ? " \"%s\";" : " %s;");
            	if (!csharpType.equals("string")) {
            		contentFormat = "content.Add(new StringContent(%s.ToString()), \"%s\");";
            	}
            }}}
            // Variable
        	sbVariables.append(String.format(format, csharpType, toVariableName(key), value));
            sbVariables.append("\n");
            // Content entry
            if (ifArr > 2) {
            	sbContent.append(String.format(contentFormat, toVariableName(key), key, toVariableName(key)));
            } else {
            	sbContent.append(String.format(contentFormat, toVariableName(key), key));
            }
            sbContent.append("\n");
        }
        sb.append(sbVariables.toString());
        sb.append("\n");
        sb.append("MultipartFormDataContent content = new MultipartFormDataContent();");
        sb.append("\n");
        sb.append(sbContent.toString());
		appendPostCall(sb);
		
		return finish(sb);
	}

	@Override
	public String jsonSnippet() {
		// Sends the base class's jsonBody as a C# string literal in UTF-8 StringContent typed
		// application/json.
		StringBuilder sb = newClientHeader();
		sb.append("\n");
		sb.append("string json = ");
		sb.append("\n");
		// json body
		String body = quoteLiteral(escapeBody(jsonBody().toString()));
		// The escaped, quoted body forms a C# string literal.
		sb.append(String.format("%s;", body));
		sb.append("\n");
		sb.append("\n");
		sb.append("StringContent content = new StringContent(json, Encoding.UTF8, \"application/json\");");
		sb.append("\n");
		appendPostCall(sb);
		
		return finish(sb);
	}

	@Override
	public String getSnippet() {
		StringBuilder sb = newClientHeader();
		String format;
		// statusOnly chooses between printing the status code and reading the body as text.
		format = "using (HttpResponseMessage response = await client.GetAsync(\"%s\")) {";
		sb.append(String.format(format, url));
		sb.append("\n");
		if (statusOnly()) {
			sb.append("Console.WriteLine(response.StatusCode);");
		} else {
			sb.append("string responseString = await response.Content.ReadAsStringAsync();");
			sb.append("\n");
			sb.append("Console.WriteLine(responseString);");
		}
		// close the using block opened above
		sb.append("\n");
		sb.append("}");
		
		return finish(sb);
	}

	private StringBuilder newClientHeader() {
		StringBuilder sb = new StringBuilder();
		sb.append("HttpClient client = new HttpClient();");
		sb.append("\n");
		return sb;
	}

	/**
	 * Appends the PostAsync call shared by both POST snippets, using the content variable each
	 * declares, and returns the same builder. With savesToFile, a 200 OK body is streamed into
	 * outputPath and any other status prints the body text.
	 */
	private StringBuilder appendPostCall(StringBuilder sb) {
		sb.append("\n");
		String format;
		format = "using (HttpResponseMessage response = await client.PostAsync(\"" + url + "\", content)) {";
		sb.append(format);
		sb.append("\n");
		if (savesToFile()) {
			sb.append("    if (response.StatusCode == HttpStatusCode.OK) {");
			sb.append("\n");
			format = "        using (FileStream outputFile = File.Create(\"%s\")) {";
			sb.append(String.format(format, this.outputPath()));
			sb.append("\n");
			sb.append("            using (Stream outputStream = await response.Content.ReadAsStreamAsync()) {");
			sb.append("\n");
			sb.append("                await outputStream.CopyToAsync(outputFile);");
			sb.append("\n");
			sb.append("                Console.WriteLine(\"File saved to:\" + outputFile.Name);");
			sb.append("\n");
			sb.append("            }");
			sb.append("\n");
			sb.append("        }");
			sb.append("\n");
			sb.append("    } else {");
			sb.append("\n");
			sb.append("        string responseString = await response.Content.ReadAsStringAsync();");
			sb.append("\n");
			sb.append("        Console.WriteLine(responseString);");
			sb.append("\n");
			sb.append("    }");
		} else {
			sb.append("    string responseString = await response.Content.ReadAsStringAsync();");
			sb.append("\n");
			sb.append("    Console.WriteLine(responseString);");
		}
		sb.append("\n");
		sb.append("}");
		return sb;
	}
	
	/**
	 * Maps the parameter's type and format strings to a C# type; unknown types and unlisted string
	 * formats fall back to string, and any number format but float becomes double. format must be
	 * non-null for number and string, as switching on a null String throws NullPointerException.
	 */
	private String csharpType(Parameter param) {
		switch (param.type) {
		case "boolean":
			return "bool";
		case "integer":
			return "int";
		case "number":
			switch (param.format) {
			case "float":
				return "float";
			case "double":
			default:
				return "double";
			}
		case "string":
			switch (param.format) {
			case "byte":
				return "byte[]";
			case "binary":
				return "FileInfo";
			case "date":
			case "date-time":
				return "DateTime";
			default:
				return "string";
			}
		case "object":
		default:
			return "string";
		}
	}

}
