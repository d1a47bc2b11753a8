package com.lanrarix.web.documentation.codesamples;

/**
 * Represents a single code sample for the x-codeSamples extension, which is
 * rendered from the lang, label and source of each sample:
 *
 * x-codeSamples:
 * - lang: Shell
 * label: cURL
 * source: |
 * curl ...
 */
public class CodeSample {
    /**
     * The name is not written into the x-codeSamples extension; the generator uses it only to name
     * exported files.
     */
    private String name;
    private String codeSample;
    private Language language;
    private String label;

    /**
     * Arguments are stored as given, with no null checks. The generator calls language.getValue()
     * and language.getExtension(), so a null language fails there.
     */
    public CodeSample(String name, String codeSample, Language lang, String label) {
        this.name = name;
        this.codeSample = codeSample;
        this.language = lang;
        this.label = label;
    }

    /**
     * The actual code
     */
    public String getCodeSample() {
        return codeSample;
    }

    public void setCodeSample(String codeSample) {
        this.codeSample = codeSample;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Not part of the renderer but good for naming the file and external references if required
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The value becomes the "lang" entry of the extension and part of generated names. The
     * extension is the suffix of exported files, e.g. JAVA gives "<name>.java".
     */
    public enum Language {
        // Display name, file extension
        C("C","c"),
        C_SHARP("C#","cs"),
        C_PLUS_PLUS("C++","cpp"),
        COFFEE_SCRIPT("CoffeeScript","coffee"),
        CSS("CSS","css"),
        DART("Dart","dart"),
        DM("DM","dm"),
        ELIXER("Elixir","ex"),
        GO("Go","go"),
        GROOVY("Groovy","groovy"),
        HTML("HTML","html"),
        JAVA("Java","java"),
        JS("JavaScript", "js"),
        KOTLIN("Kotlin","kts"),
        OBJECTIVE_C("Objective-C","m"),
        PERL("Perl","pl"),
        PHP("PHP","php"),
        POWERSHELL("PowerShell","ps1"),
        PYTHON("Python","py"),
        RUBY("Ruby","rb"),
        RUST("Rust","rs"),
        SCALA("Scala","scala"),
        SHELL("Shell","sh"),
        SWIFT("Swift","swift"),
        TS("TypeScript","ts"),
        DUMMY("Dummy","txt");
        
        
        private final String value;
        private final String extension;
        
        private Language(String value, String extension) {
        	this.value = value;
        	this.extension = extension;
        }
        
        public String getValue() {
        	return value;
        }
        
        public String getExtension() {
        	return extension;
        }
    }
}
