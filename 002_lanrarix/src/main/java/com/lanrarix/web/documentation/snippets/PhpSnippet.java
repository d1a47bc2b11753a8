/*
 * Generates PHP example code, as text, that calls one API endpoint through curl: a GET, a JSON
 * POST or a multipart form POST. Each snippet opens with phpHeader; the POST forms build $request
 * and $headers, then share appendCurlPost to set curl options, run the request, print or save the
 * response and close the PHP tag. The url, parameters and the statusOnly and savesToFile choices
 * come from the SnippetGenerator base.
 */
package com.lanrarix.web.documentation.snippets;

import com.lanrarix.web.documentation.generator.ApiSpec;
import com.lanrarix.web.documentation.generator.ApiSpec.Parameter;
import com.lanrarix.web.documentation.generator.Languages;
import com.lanrarix.web.documentation.generator.SnippetGenerator;
import java.util.Arrays;
import java.util.Map;

public class PhpSnippet extends SnippetGenerator {
	
	// Constructor
	public PhpSnippet(ApiSpec spec) {
		super(spec, Languages.Language.PHP, "Php");
	}

	@Override
	public String multipartSnippet() {
		// Builds the variable assignments and the $request array entries in one pass, each entry
		// ending in a comma and newline.
		StringBuilder sb = phpHeader();
		StringBuilder sbVariables = new StringBuilder();
		StringBuilder sbArray = new StringBuilder();
		String format;
		String arrFormat;
		for (Map.Entry<String, Parameter> entry : parameters.entrySet()) {
            String key = entry.getKey();
            Parameter param = entry.getValue();
            String value = param.getValue();
            format = "$%s =";
            arrFormat = "    \"%s\" =>";
            if (param.isFile()) {
            	// A file's value serves both as the name under the placeholder path and as the
            	// posted file name; its array format has only two slots, and String.format ignores
            	// the third argument.
            	format += " curl_file_create(\"full/path/to/%s\", null, \"%s\");";
            	arrFormat += " $%s";
            } else {
            if (param.isMultiline()) {
            	value = indent(escapeBody(value), false);
            	format += "\n%s\n;";
            	arrFormat += " $%s";
            } else {
            if (param.isArray()) {
            	// The request sends only element [0] of this one-value array.
            	format += " array( \"%s\" );";
            	arrFormat += " $%s[0]";
            } else {
            		// Only parameters typed "string" are quoted, so numbers stay PHP numbers.
            		format += (param.type.equals("string") ? " \"%s\";" : " %s;");
            		arrFormat += " $%s";
            }}}
            // Variable
            if (param.isFile()) {
            	sbVariables.append(String.format(format, toVariableName(key), value, value));
            } else {
            	sbVariables.append(String.format(format, toVariableName(key), value));
            }
            sbVariables.append("\n");
            // Array entry
            if (param.isFile()) {
            	sbArray.append(String.format(arrFormat, key, toVariableName(key), value));
            } else {
            	sbArray.append(String.format(arrFormat, key, toVariableName(key)));
            }
            sbArray.append(",");
            sbArray.append("\n");
        }
		sb.append(sbVariables.toString());
		sb.append("\n");
		// Each entry ends with a comma then a newline, so deleting the character at length minus 2
		// drops just the final comma before the closing ');'.
		if (sbArray.length() > 1) {
			// remove last comma
			sbArray.deleteCharAt(sbArray.length()-2);
		}
		// With no parameters, no $request array is written.
		if (sbArray.length() > 0) {
			sb.append("$request = array(");
			sb.append("\n");
			sb.append(sbArray.toString());
			sb.append(");");
		}
		sb.append("\n");
		sb.append("\n");
		sb.append("$headers = array(\"Content-Type: multipart/form-data\");");
		sb.append("\n");
		appendCurlPost(sb);
		
		return finish(sb);
	}

  @Override
  public String jsonSnippet() {
	  StringBuilder sb = phpHeader();
		// The escaped JSON sits in a single-quoted PHP string; decoding and re-encoding it leaves
		// the JSON text in $request for the application/json post.
		sb.append("$json = json_decode('");
		sb.append(escapeBody(jsonBody().toString()));
		sb.append("');");
		sb.append("\n");
		sb.append("\n");
		sb.append("$request = json_encode($json);");
		sb.append("\n");
		sb.append("\n");
		sb.append("$headers = array(\"Content-Type: application/json\");");
		sb.append("\n");
		appendCurlPost(sb);
		
		return finish(sb);
	}

	@Override
	public String getSnippet() {
		StringBuilder sb = phpHeader();	
		String arrFormat = "$curl = curl_init(\"%s\");";
		sb.append(String.format(arrFormat, url));
		sb.append("\n");
		sb.append("\n");
		// CURLOPT_HEADER 1 puts the response headers ahead of the body in $response;
		// RETURNTRANSFER keeps the result in $response instead of printing it.
		sb.append("curl_setopt($curl, CURLOPT_HEADER, 1);");
		sb.append("\n");
		sb.append("curl_setopt($curl, CURLOPT_RETURNTRANSFER, 1);");
		sb.append("\n");
		sb.append("\n");
		sb.append("$response = curl_exec($curl);");
		sb.append("\n");
		if (statusOnly()) {
			sb.append("$httpcode = curl_getinfo($curl, CURLINFO_HTTP_CODE);");
			sb.append("\n");
		}
		sb.append("\n");
		sb.append("curl_close($curl);");
		sb.append("\n");
		sb.append("\n");
		if (statusOnly()) {
			sb.append("echo $httpcode;");
		} else {
			sb.append("echo $response;");
		}
		sb.append("\n");
		sb.append("\n");
		sb.append("?>");
		
		return finish(sb);
	}

	/**
	 * Renders the parameters as PHP array entry lines, each preceded by a newline and all but the
	 * last followed by a comma, ending with a newline; with no parameters only that newline is
	 * returned.
	 */
	protected String phpArrayEntries() {
		String arrFormat;
		StringBuilder sb = new StringBuilder();
		if (parameters.size() > 0) {
			// Get keys and write entries
			Object[] o = parameters.keySet().toArray();
			String[] s = Arrays.copyOf(o, o.length, String[].class);
			for (int i = 0; i < s.length; i++) {
				sb.append("\n");
				String key = s[i];
				Parameter param = parameters.get(key);
				arrFormat = "    \"%s\" => ";
				// A file entry keeps only the key and arrow, as this one-slot format ignores the
				// value argument.
				if (param.isFile()) {
					// do nothing
				} else {
				if (param.isMultiline()) {
					arrFormat += "%s";
				} else {
				if (param.isArray()) {
					arrFormat += "[\"%s\"]";
				} else {
					arrFormat += "\"%s\"";
				}}}
				// Multiline values are escaped, wrapped in single quotes and each line prefixed
				// with eight spaces by the multiline ^ anchor; other values are inserted
				// unchanged.
				sb.append(String.format(arrFormat,  key, param.isMultiline() ? "\'\n" + escapeBody(param.getValue()).replaceAll("(?m)^", "        ") + "\'" : param.getValue()));
				if (i != s.length -1) {
					sb.append(",");
				}
			}
		}
		sb.append("\n");
		return sb.toString();
	}
	
	private StringBuilder phpHeader() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?php");
		sb.append("\n");
		sb.append("\n");
		return sb;
	}
	
	private StringBuilder appendCurlPost (StringBuilder sb) {
		String format;
		sb.append("\n");
		format = "$curl = curl_init(\"%s\");";
		sb.append(String.format(format, url));
		sb.append("\n");
		sb.append("\n");
		// Header output is off here, so $response is only the body, which is what gets saved to
		// the output file.
		sb.append("curl_setopt($curl, CURLOPT_HEADER, 0);");
		sb.append("\n");
		sb.append("curl_setopt($curl, CURLOPT_POST, 1);");
		sb.append("\n");
		sb.append("curl_setopt($curl, CURLOPT_POSTFIELDS, $request);");
		sb.append("\n");
		sb.append("curl_setopt($curl, CURLOPT_HTTPHEADER, $headers);");
		sb.append("\n");
		sb.append("curl_setopt($curl, CURLOPT_FOLLOWLOCATION, 0);");
		sb.append("\n");
		sb.append("curl_setopt($curl, CURLOPT_RETURNTRANSFER, 1);");
		sb.append("\n");
		sb.append("\n");
		sb.append("$response = curl_exec($curl);");
		sb.append("\n");
		if (savesToFile()) {
			// the status checked below must be read before the handle is closed
			sb.append("$status = curl_getinfo($curl, CURLINFO_HTTP_CODE);");
			sb.append("\n");
		}
		sb.append("\n");
		sb.append("curl_close($curl);");
		sb.append("\n");
		sb.append("\n");
		if (savesToFile()) {
			// The strict comparison relies on curl_getinfo returning the code as an integer.
			sb.append("if ($status === 200) {");
			sb.append("\n");
			format = "    $outputFile = file_put_contents(\"%s\", $response);";
			sb.append(String.format(format, this.outputPath()));
			sb.append("\n");
			format = "    echo \"Saved to %s\";";
			sb.append(String.format(format, this.outputPath()));
			sb.append("\n");
			sb.append("} else {");
			sb.append("\n");
			sb.append("    echo $response;");
			sb.append("\n");
			sb.append("}");
		} else {
			sb.append("echo $response;");
		}
		sb.append("\n");
		sb.append("\n");
		sb.append("?>");
		
		return sb;
	}
}
