package com.lanrarix.template.analysis.openoffice.expression;

/**
 * Converts one numeric parameter to the single character with that code. A null, empty or literal
 * "null" parameter gives null rather than an error.
 */
public class CharFunction implements StringExpressionFunction {

    public String getName() {
        return "char";
    }

    public String execute(String[] params) throws ExpressionFunctionException {
        if (params.length != 1) {
            throw new ExpressionFunctionException("requires 1 parameter");
        }
        String val = params[0];
        if ("null".equals(val) || val == null || "".equals(val)) {
            return null;
        }
        // Supported forms (case insensitive):
        // &#x hex entity, &# decimal entity, 0x hex, backslash-u hex,
        // otherwise a plain number

        val = val.trim().toLowerCase();
        boolean isHex;
        if (val.startsWith("&#x")) {
            isHex = true;
            val = val.substring(3);
            // Trailing semicolons are stripped only for the entity forms, so "0x41;" still fails
            // to parse.
            while (val.endsWith(";")) {
                val = val.substring(0, val.length() - 1); // n.b. ; must be last!
            }
        } else if (val.startsWith("&#")) {
            isHex = false;
            val = val.substring(2);
            while (val.endsWith(";")) {
                val = val.substring(0, val.length() - 1); // n.b. ; must be last!
            }
        } else if (val.startsWith("0x")) {
            isHex = true;
            val = val.substring(2);
        } else if (val.startsWith("\\u")) {
            isHex = true;
            val = val.substring(2);
        } else {
            isHex = false;
        }

        // hex, or int (parsed as double)
        try {
            int intVal;
            if (isHex) {
                intVal = Integer.parseInt(val, 16);
            } else {
                // Decimal input is parsed as a double and truncated, so "65.9" gives code 65.
                intVal = (int) Double.parseDouble(val);
            }
            // Codes above 0xFFFF give a surrogate pair; codes outside the Unicode range are rejected.
            if (!Character.isValidCodePoint(intVal)) {
                throw new ExpressionFunctionException("Parameter is not a valid character code");
            }
            return new String(Character.toChars(intVal));
        } catch (NumberFormatException e) {
            throw new ExpressionFunctionException("Parameter must be an integer or hexadecimal");
        }
    }
}
