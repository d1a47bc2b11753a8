/*
 * Turns the templateName, outputName and outputFormat request values, each a semicolon-separated
 * list, into validated render instructions or a failure result. createRenderInstructions
 * classifies the request by its template and output counts into one of three Types and normalises
 * output names and extensions. namesToRenderInstructions then builds and validates a combined
 * instruction plus one instruction per template. validateStoreTo afterwards rejects store
 * destinations that would add a second format. Requests missing either name fall back to plain
 * RenderInstruction validation.
 */
package com.lanrarix.web.service.rest.render;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.web.service.common.RenderInstruction;
import com.lanrarix.web.service.common.ServiceResult;
import com.lanrarix.web.service.common.ServiceResultFailure;
import com.lanrarix.web.service.common.destination.StoreDestination;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.rest.RestUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class MultiRenderValidator {

    private static final Pattern NAME_DELIMITER = Pattern.compile(";");

    /**
     * Read once when the class loads; any negative value, including the default -1, turns the
     * template limit off.
     */
    private static final int MAX_TEMPLATES = ServiceProperties.getInt("render.multiTemplate.maxTemplates", -1);

    public enum Type {
        SINGLE_TEMPLATE_SINGLE_OUTPUT, MULTI_TEMPLATE_SINGLE_OUTPUT, MULTI_TEMPLATE_MULTI_OUTPUT
    }

    /**
     * Examples: templateName "a;b" with outputName "x.pdf" gives MULTI_TEMPLATE_SINGLE_OUTPUT.
     * "a;b" with "x;y.docx" and no format gives MULTI_TEMPLATE_MULTI_OUTPUT with outputs "x.docx"
     * and "y.docx". "a;b;c" with "x;y" fails.
     */
    public static RenderInstructionsOrServiceResult createRenderInstructions(DataProvider dp, AccountEnvironment accountEnv) {
        String templateNameStr = dp.getString("templateName");
        String outputNameStr = dp.getString("outputName");
        String formatString = dp.getString("outputFormat");
        
        if (templateNameStr != null && outputNameStr != null){
            String[] templateNames = splitName(templateNameStr);
            String[] outputNames = splitName(outputNameStr);
            // formats is null when outputFormat is absent, whereas an empty outputFormat splits to
            // one empty element; later checks treat these two cases differently.
            String[] formats = splitName(formatString);
            // Pattern.split drops trailing empty strings, so a value made only of semicolons, such
            // as ";", splits to zero elements and is caught here.
            if (templateNames.length < 1 || outputNames.length < 1) {
                //fall back to the standard single render validation
                return new RenderInstructionsOrServiceResult(new RenderInstruction(dp).validate(accountEnv));
            }
            
            final Type type;
            final List<TemplateOutputName> templatesAndOutputs;
            final TemplateOutputName combinedResult;

            // Single template and output need no per-template instructions; the combined
            // instruction alone does the render.
            if (templateNames.length == 1 && outputNames.length == 1) {
                type = Type.SINGLE_TEMPLATE_SINGLE_OUTPUT;
                templatesAndOutputs = null;
                combinedResult = new TemplateOutputName(templateNames[0], outputNames[0], formatString);  
            } else if (templateNames.length > 1 && templateNames.length == outputNames.length) {
                //Can only render to one format when using multiple templates
                if (formats != null && formats.length > 1) {
                    return failureResult(dp, "Only one format allow for multiple template render. Found " + formats.length + " formats in \""+formatString+"\".");
                } else if (StringUtilities.isEmpty(formatString)) {
                    //No format requested explicitly, so apply the single extension found in the outputs to those without one
                    String previousExt = null;
                    // First pass finds the one extension used among outputs that have one,
                    // ignoring case, and fails on a second, different one. With "a.PDF;b;c.pdf" it
                    // keeps "PDF".
                    for (String outputName : outputNames) {
                        String ext = FileUtilities.getFilenameExtension(outputName);
                        if (StringUtilities.isEmpty(ext)) {
                            continue;
                        } else if (previousExt == null) {
                            previousExt = ext;
                        } else if (!previousExt.toLowerCase().equals(ext.toLowerCase())) {
                            return failureResult(dp, "Found multiple output file formats in outputNames All outputs must be of same format.");
                        }
                    }
                    
                    // Second pass appends that extension to outputs lacking one, so "b" becomes
                    // "b.PDF"; if no output has an extension, the names stay unchanged.
                    for (int i = 0; i < outputNames.length; ++i) {
                        String ext = FileUtilities.getFilenameExtension(outputNames[i]);
                        if (previousExt != null && StringUtilities.isEmpty(ext)) {
                            outputNames[i] = outputNames[i] + "." + previousExt;
                        }
                    }
                } 
                // The template limit is checked in this same-count branch and in the single output branch.
                if (MAX_TEMPLATES > -1 && templateNames.length > MAX_TEMPLATES) {
                    return failureResult(dp, "Exceeded maximum number of templates allowed. Maximum is " + MAX_TEMPLATES + ". Found " + templateNames.length + ".");
                }
                
                //Make each output name carry the extension of the requested format
                if (formatString != null) {
                    ConversionFormat outputFileFormat = ConversionFormat.getFormat(formatString);   
                    if (outputFileFormat == null) {
                        return failureResult(dp, "Output format \"" + formatString + "\" is not valid"); 
                    }
                    for (int i = 0; i < outputNames.length; i++) {
                        String n = outputNames[i]; 
                        String xtn = FileUtilities.getFilenameExtension(n);
                        // Whenever a name's extension does not map to the requested format, the
                        // format's extension is appended. The existing suffix is kept rather than
                        // replaced.
                        if (!outputFileFormat.equals(ConversionFormat.getFormat(xtn))) {
                            outputNames[i] = n + outputFileFormat.getExtension();
                        }
                    }
                } 
                type = Type.MULTI_TEMPLATE_MULTI_OUTPUT;
                // The counts are equal here, so zip pairs template i with output i, and every pair
                // carries the same formatString.
                templatesAndOutputs = zip(templateNames, outputNames,formatString);
                //Placeholder formats so the combined instruction can go through the same validation
                String fakeFormats = "pdf,docx";
                combinedResult = new TemplateOutputName(templateNames[0], "result.zip", fakeFormats);  
            } else if (templateNames.length > 1 && outputNames.length == 1) {
                //Multiple templates and a single output, which must be a PDF. Each template is rendered to PDF and then merged
                if (MAX_TEMPLATES > -1 && templateNames.length > MAX_TEMPLATES) {
                    return failureResult(dp, "Exceeded maximum number of templates allowed. Maximum is " + MAX_TEMPLATES + ". Found " + templateNames.length + ".");
                }
                // Accepted when the single output ends in pdf (any case) and the format is absent
                // or one empty value, or when the format is exactly pdf in any case. "x.pdf" with
                // no format passes, "x.jpg" with format "pdf" passes, and "x.jpg" with no format
                // fails.
                if ((onlyOutputNameHasPDFExtension(outputNames) && (formats == null || (formats.length == 1 && StringUtilities.isEmpty(formats[0])))) || onlyFormatIsPDF(formats) || onlyFormatIsPDF(formats)) {
                    type = Type.MULTI_TEMPLATE_SINGLE_OUTPUT;
                    // Each template gets its own numbered output name derived from the single
                    // output.
                    templatesAndOutputs = zipMultiTemplateSingleOutput(templateNames, outputNames,formatString);
                    combinedResult = new TemplateOutputName(templateNames[0], outputNames[0], formatString);
                } else {
                    //Saving as something other than PDF, e.g. jpg, fails rather than producing a pdf
                    return failureResult(dp, "Single output must be PDF when providing multiple templates. Found output \"" + outputNames[0] + "\"" + (formatString == null ? "." : " and outputFormat \"" + formatString + "\".")); 
                }    
            } else {
                // Also reached with one template and several outputs, for example 1 template and 2
                // outputs.
                return failureResult(dp, "For multiple templates, there must be either the same number of outputs, or a single PDF output. Found " + templateNames.length + " templates and " + outputNames.length + " outputs.");
            }
            
            // The combined instruction is validated first and its failure returned before any
            // per-template check.
            final RenderInstructionsOrServiceResult instructions = namesToRenderInstructions(dp, accountEnv, type, templatesAndOutputs, combinedResult);
            if(!instructions.success()){
                return instructions;
            }
            
            return validateStoreTo(dp, instructions);
        } else {
            //fall back to the standard single render validation
            return new RenderInstructionsOrServiceResult(new RenderInstruction(dp).validate(accountEnv));
        }
    }
    
    /**
     * Every failure built by this validator uses code 1001, the true flag and the sanitised
     * requestId taken from the same request.
     */
    private static RenderInstructionsOrServiceResult failureResult(DataProvider dp, String errorMessage) {
        return new RenderInstructionsOrServiceResult(new ServiceResultFailure(null, errorMessage, "1001", true, RestUtils.sanitize(dp
                .getString("requestId"))));
    }

    private static boolean onlyOutputNameHasPDFExtension(String[] outputs) {
        if (outputs == null || outputs.length != 1 || outputs[0] == null) {
            return false;
        }
        // Lower-casing before extracting the extension lets "X.PDF" match.
        return ("pdf".equals(FileUtilities.getFilenameExtension(outputs[0].toLowerCase())));
    }
    
    private static boolean onlyFormatIsPDF(String[] formats) {
        if (formats == null || formats.length != 1 || formats[0] == null) {
            return false;
        }
        
        // Only the bare word matches after lower-casing: "PDF" passes, ".pdf" and " pdf" do not.
        return "pdf".equals(formats[0].toLowerCase());
    }

    /**
     * Null in, null out, so callers can tell an absent value from an empty one. "a;;b" splits into
     * three parts with an empty middle.
     */
    public static String[] splitName(String names) {
        if (names == null) {
            return null;
        }
        return NAME_DELIMITER.split(names);
    }

    /**
     * Pads the shorter array with nulls up to the longer length; the only caller here passes
     * arrays of equal length.
     */
    private static List<TemplateOutputName> zip(String[] templates, String[] outputs, String formatString) {
        TemplateOutputName[] results = new TemplateOutputName[Math.max(templates.length, outputs.length)];
        for (int i = 0; i < results.length; ++i) {
            results[i] = new TemplateOutputName(i < templates.length ? templates[i] : null, i < outputs.length ? outputs[i] : null, formatString);
        }
        return Arrays.asList(results);
    }
    
    /**
     * Percent signs are doubled so String.format keeps them literal, and the index goes before the
     * last extension. For "report.pdf" and 3 templates this yields "report.0.pdf", "report.1.pdf"
     * and "report.2.pdf"; for "out" it yields "out.0" and so on.
     */
    private static List<TemplateOutputName> zipMultiTemplateSingleOutput(String[] templates, String[] outputs, String formatString) {
        TemplateOutputName[] results = new TemplateOutputName[Math.max(templates.length, outputs.length)];
        
        String outputName;
        String base = outputs[0].replace("%", "%%");
        int idx = base.lastIndexOf('.');
        if (idx >= 0) {
            outputName = base.substring(0, idx) + ".%s." + base.substring(idx + 1);
        } else {
            outputName = base + ".%s";
        }
        
        for (int i = 0; i < results.length; ++i) {
            results[i] = new TemplateOutputName(i < templates.length ? templates[i] : null, String.format(outputName, i), formatString);
        }
        
        return Arrays.asList(results);
    }
    
    /**
     * Stops at the first failing sub-instruction. For SINGLE_TEMPLATE_SINGLE_OUTPUT
     * templateOutputNames is null, so the result's individualTemplateInstructions is null too.
     */
    private static RenderInstructionsOrServiceResult namesToRenderInstructions(DataProvider dp, AccountEnvironment accountEnv, Type type, List<TemplateOutputName> templateOutputNames,
            TemplateOutputName combinedTemplateAndOutput) {
        RenderInstruction combinedRenderInstruction = new RenderInstruction(dp, combinedTemplateAndOutput.templateName, combinedTemplateAndOutput.outputName, combinedTemplateAndOutput.outputFormat);
        ServiceResultFailure instructionValidation = combinedRenderInstruction.validate(accountEnv);
        if (instructionValidation != null) {
            return new RenderInstructionsOrServiceResult(instructionValidation);
        }

        final List<RenderInstruction> subRenderInstructions;
        if (templateOutputNames == null) {
            subRenderInstructions = null;
        } else {
            subRenderInstructions = new ArrayList<RenderInstruction>();
            for (TemplateOutputName to : templateOutputNames) {
                RenderInstruction renderInstruction = new RenderInstruction(dp, to.templateName, to.outputName, to.outputFormat);
                ServiceResult subInstructionValidation = renderInstruction.validate(accountEnv);
                if (subInstructionValidation != null) {
                    return new RenderInstructionsOrServiceResult(subInstructionValidation);
                }
                // Every sub-instruction shares the request's DataProvider, and each one is told
                // not to clean it up.
                renderInstruction.getConversionInstruction().setCleanupDataProvider(false);
                subRenderInstructions.add(renderInstruction);
            }
        }
        return new RenderInstructionsOrServiceResult(combinedRenderInstruction, subRenderInstructions, type);
    }
    
    /**
     * Skips the single type, which has no per-template list. Otherwise each store destination may
     * override at most one format, and that format must equal the instruction's first conversion
     * format.
     */
    private static RenderInstructionsOrServiceResult validateStoreTo(DataProvider dp, RenderInstructionsOrServiceResult instructions){
        
        if(instructions.singleTemplateSingleOutput()){
            return instructions;
        }
        
        for(RenderInstruction instruction : instructions.individualTemplateInstructions){
            List<StoreDestination> destinations = instruction.getStoreDestinations();
            if(destinations == null){
                continue;
            }
            
            for(StoreDestination sd : destinations){
                ConversionFormat[] oFormats = sd.getOverridingFormats();
                if(oFormats == null){
                    continue;
                }
                
                if(oFormats.length > 1){
                    return failureResult(dp, "Only one format allow for multiple template render. Found " + oFormats.length + " formats in storeTo.");
                }else if(oFormats.length == 1){
                    ConversionFormat[] cFormats = instruction.getConversionInstruction().getConversionFormats();
                    // An instruction with no conversion formats accepts any single overriding
                    // format.
                    if(cFormats != null && cFormats.length != 0 && !cFormats[0].equals(oFormats[0])){
                        return failureResult(dp, "Only one format allow for multiple template render. Found overriding format in storeTo.");
                    }
                }
            }
        }
        
        return instructions;
    }

    
    /**
     * Holds either instructions or a service result. success() needs both a null serviceResult and
     * a master instruction. The failure constructor leaves type null, so all three type checks
     * return false.
     */
    public static class RenderInstructionsOrServiceResult {
        
        public final RenderInstruction masterInstruction;
        public final List<RenderInstruction> individualTemplateInstructions;
        public final ServiceResult serviceResult;
        public final Type type;
        
        private RenderInstructionsOrServiceResult(RenderInstruction masterInstruction, List<RenderInstruction> individualTemplateInstructions, Type type) {
            super();
            this.masterInstruction = masterInstruction;
            this.individualTemplateInstructions = individualTemplateInstructions;
            this.type = type;
            serviceResult = null;
        }
        
        private RenderInstructionsOrServiceResult(ServiceResult result) {
            super();
            this.serviceResult = result;
            masterInstruction = null;
            individualTemplateInstructions = null;
            type = null;
        }

        public boolean success(){
            return serviceResult == null && masterInstruction != null;
        }
        
        public boolean singleTemplateSingleOutput() {
            return type == Type.SINGLE_TEMPLATE_SINGLE_OUTPUT;
        }
        
        public boolean multiTemplateMultiOutput() {
            return type == Type.MULTI_TEMPLATE_MULTI_OUTPUT;
        }
        
        public boolean multiTemplateSingleOutput() {
            return type == Type.MULTI_TEMPLATE_SINGLE_OUTPUT;
        }
    }
    
    /**
     * One template, output and format triple; fields are null where zip padded a shorter array.
     */
    private static class TemplateOutputName {
        final String templateName;
        final String outputName;
        final String outputFormat;
        private TemplateOutputName(String templateName, String outputName, String outputFormat) {
            super();
            this.templateName = templateName;
            this.outputName = outputName;
            this.outputFormat = outputFormat;
        }
        
    }

}
