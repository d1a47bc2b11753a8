package com.lanrarix.example;

import com.lanrarix.SystemManager;
import com.lanrarix.document.DocumentProcessor;
import com.lanrarix.document.ProcessingException;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.population.CompoundDataProvider;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.MemoryDataProvider;
import com.lanrarix.template.population.ReflectiveDataProvider;
import com.lanrarix.template.population.render.FieldDetails;
import com.lanrarix.template.population.render.FieldRenderer;
import com.lanrarix.template.population.render.RenderedField;
import com.lanrarix.template.store.DropStoreHelper;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A simple resume / CV example using many available fields.  This example includes:
 * <ul>
 *     <li>loading template(s) from the current directory</li>
 *     <li>populating a template using data from a number of data objects (use a 
 *     compound data object which delegates to a reflective data object and a 
 *     memory data provider).</li>
 *     <li>Rendering the data onto a row by row basis for a few fields.</li>
 * </ul>
 */
public class ResumeExample {

    /**
     * Standard logger definition.
     */
    private static final Logger log = LogManager.getLogger(ResumeExample.class);

    /**
     * Loads the template(s) found in the current directory into the template
     * store.  The template is an existing Word document which is rendered to
     * other formats using Lanrarix's built in conversion services.
     */
    private static void prepareTemplates() throws IOException, ConversionException, ConverterPoolException, TemplateStoreException, NoConvertersRunningException
    {
        // use the DropStoreHelper class to load all file system templates from
        // this directory.
        DropStoreHelper storeHelper = new DropStoreHelper(TemplateStoreFactory.getStore());
        // Only files directly inside the working directory are loaded. Recursing would also load
        // source and class files found below it.
        storeHelper.process(new File("."), false); // don't recurse, or you will suck in your classes source too

        log.info("Template(s) loaded into store");
    }

    /**
     * Shows how to add a custom field renderer. This method is called to add
     * the <code>ResumeFieldRenderer</code> defined below to the
     * <code>ConversionInstruction</code> under the name "renderer1".
     */
    private static void prepareRenderer(ConversionInstruction instruction)
    {
        // The renderer is registered on this instruction only, under the key "renderer1". Renaming
        // the key changes the name it is known by when fields are rendered.
        instruction.setRenderer("renderer1", new ResumeFieldRenderer());
    }

    /**
     * Render the CV.  The data source is passed as the <code>dp</code> parameter.
     *
     * @param dp the <code>DataProvider</code> from which to populate the template.
     */
    private static void renderCV(DataProvider dp) throws
            IOException, ConversionException, ConverterPoolException, TemplateStoreException, ProcessingException
    {
        // this is deployed on the virtual contenxt
        TemplateIdentifier templateId = new TemplateIdentifier("resumeTemplate.doc", new TemplateContext(""));

        // we want to convert the docs to Word DOC and Acrobat PDF formats.
        ConversionInstruction instruction = new ConversionInstruction();
        // Two output formats are requested, and both go to the single stream opened below as
        // resume.zip.
        instruction.setConversionFormats(new ConversionFormat[]{
                ConversionFormat.FORMAT_WORD,
                ConversionFormat.FORMAT_PDF
        });

        // register the field renderer to customise the contents on a
        // row by row basis
        prepareRenderer(instruction);

        // use the person name as resulting file name if it exists
        String personName = dp.getString("personName");
        // Falls back to "unknown" when no personName is supplied. The output name then becomes
        // "unknowncv".
        personName = personName == null ? "unknown" : personName;
        // No separator is added. With the sample data the name is "Alex Samplecv".
        instruction.setOutputFileName(personName + "cv");

        // perform the rendering
        FileOutputStream streamTo =
                new FileOutputStream("resume.zip");
        // The file is created before rendering starts. If renderDoc throws, a partial resume.zip
        // may be left behind.
        try {
            // The timing covers only renderDoc, not opening or closing the stream.
            long start = System.currentTimeMillis();
            DocumentProcessor.renderDoc(templateId, dp, instruction, streamTo);

            log.info(
                    "resume.zip generated in " +
                    (System.currentTimeMillis() - start) + " milliseconds");
        }
        finally {
            // Runs whether or not rendering succeeded, so the stream is always closed.
            FileUtilities.close(streamTo);
        }
    }

    /**
     * Build data from which to populate and render the resume.  This method 
     * creates a series of bean objects which are populated by hand, wraps them
     * in a <code>ReflectiveDataProvider</code> and combines that with a
     * <code>MemoryDataProvider</code> holding overriding values.
     */
    private static DataProvider getPersonData()
    {
        // The same value feeds both the Person bean and the "personName" override, so the header
        // and body show the same name.
        String name = "Alex Sample";
        
        // date of birth
        Calendar c = Calendar.getInstance();
        // Calendar.getInstance() starts at the current moment. Only year, month and day are
        // replaced, so the time of day is still the current time.
        c.set(Calendar.YEAR, 1966);
        // Calendar months are zero-based, so use the constant rather than the number 1.
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DATE, 15);

        // Skill years are 3, 1.5, 2 and 7. The renderer leaves 1.5 unshaded, shades 2 and 3 with
        // #77AA77, and shades 7 with #77EE77 in bold.
        Person person = new Person(name, c.getTime());

        // person skills
        person.setSkills(new Skill[]{
                new Skill(3, "Java Programming (J2EE, Swing)"),
                new Skill(1.5f, "Database Development (Oracle, Sybase)"),
                new Skill(2, "Team Leading"),
                new Skill(7, "CV re-writing")});

        // education
        person.setEducation(new Education("Feb 1977", "Nov 1979", "Vancouver Labs",
                new String[]{
                        "BA Social Engineering",
                        "BA of BS",
                        "Punchcard Mastery"}));

        // interests
        person.setInterests("Running, swimming, candle-lit dinners for three");

        // jobs
        ArrayList employmentHistory = new ArrayList();
        // Jobs are kept in insertion order. The embedded "\n" gives a multi-line description.
        employmentHistory.add(new Job("1980", "1984", "Mintwell", "General Hand",
                "Manual tasks since it was early days for computing.\n" +
                "Mostly photocopying and fetching coffee.  In fact I was affectionately known as 'gofer' during this time."));
        employmentHistory.add(new Job("1984", "1985", "IBMB", "Punch Card Legend",
                "Tried my hand at computer programming with the newest punchcard technology.  I got plenty of time to read magazines and drink coffee while the programs compiled"));
        employmentHistory.add(new Job("1986", "1987", "MacroSAFT", "Team Superior",
                "Now I was hitting my stride, writing hundreds of lines (of comments) and running a dilligent team of staff (myself included (myself only))"));

        person.setEmploymentHistory(employmentHistory);

        // boolean field to check
        person.setDriversLicense(Boolean.TRUE);

        // references
        Reference[] references = new Reference[]{new Reference("Robin Tester", "000 000 000"),
                                                 new Reference("Casey Demo", "+00 000 00000")};

        // put the data into an object for the template
        CVDetails cvDetails = new CVDetails(new Date(), person, references);
        
        // create the data provider for the above object using reflection to
        // automate the data binding, then override some of the  values 
        // for  our purposes
        ReflectiveDataProvider rdp = ReflectiveDataProvider.getInstance(cvDetails, false);
        // This holds the fields that have no property on CVDetails or Person.
        MemoryDataProvider overridingValues = new MemoryDataProvider();

        // because the template uses 'personName' in the header we have to
        // make sure its valid: we dont have a 'personName' property on  our
        // object model above so we set this in the memory based data provider
        overridingValues.setString("personName", name);

        // fields the template needs that are not part of our object model
        overridingValues.setString("address", "10 the burbs\nSuburbia 6101");
        overridingValues.setString("objective", "To be the best programmer in the world without the need to go through years of gaining experience");

        // the two objects are combined into one and used as context for the
        // document
        CompoundDataProvider cdp = new CompoundDataProvider();
        // The overriding values are added before the reflective provider. Keep this order if they
        // are to take precedence for keys both supply.
        cdp.addDataObject(overridingValues);
        cdp.addDataObject(rdp);

        // The caller gets a single provider covering both sources.
        return cdp;
    }

    /**
     * Render the CV using the template stored.  Takes no arguments; any
     * argument prints the usage and exits.
     */
    public static void main(String[] args) throws
            IOException, ConversionException, ConverterPoolException, TemplateStoreException, ProcessingException, NoConvertersRunningException
    {
        // Any argument, including -h, prints usage and exits. This happens before
        // SystemManager.initialise(), so there is nothing to release.
        if (args != null && args.length > 0) {
            printUsageAndExit();
        }

        // Usually we would do this on the web servers servlet startup
        SystemManager.initialise();

        // get the data object for rendering
        DataProvider dp = getPersonData();

        // initialise() sits outside the try, so release() runs only once initialisation has
        // succeeded.
        try {
            // presumbing this app only does one task you would normally set this up on your servlet/jsp startup
            prepareTemplates();

            // Templates must already be in the store, because renderCV looks up
            // "resumeTemplate.doc" there.
            renderCV(dp);
        }
        finally {
            // Runs even when loading or rendering throws.
            SystemManager.release();
        }
    }

    private static void printUsageAndExit()
    {
        System.err.println("usage: java " + ResumeExample.class.getName() + " [-h]");
        System.err.println("  -h        : print this usage");
        System.err.println("  <no args> : render a CV (creates resume.zip)");
        // Exits with status 1 even when -h was requested.
        System.exit(1);
    }

    /** a simple object to make and store document fields in */
    public static class CVDetails
    {
        /**
         * These package-private fields are exposed to data binding through the getters below.
         */
        Date cvDate;
        Person person;
        Reference[] references;

        public CVDetails(Date cvDate, Person person, Reference[] references)
        {
            this.cvDate = cvDate;
            this.person = person;
            this.references = references;
        }

        public Date getCvDate()
        {
            return cvDate;
        }

        public Person getPerson()
        {
            return person;
        }

        public Reference[] getReferences()
        {
            return references;
        }
    }

    /** objects below here just represent bean objects for simple rendering, not
    templates */
    public static class Person
    {
        String name;
        Date dob;

        Skill[] skills;
        List employmentHistory;
        Education education;   // not repeating, but multi-line
        String interests;
        /**
         * This flag is never set here, so it keeps the primitive default of false. driversLicense
         * is a Boolean, so it can be null when unset.
         */
        boolean australianCitizen; // show how to render a boolean field
        Boolean driversLicense;

        public Person(String name, Date dob)
        {
            this.name = name;
            this.dob = dob;
        }

        public Date getDob()
        {
            return dob;
        }

        public void setDob(Date dob)
        {
            this.dob = dob;
        }

        public List getEmploymentHistory()
        {
            return employmentHistory;
        }

        public void setEmploymentHistory(List employmentHistory)
        {
            this.employmentHistory = employmentHistory;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public Skill[] getSkills()
        {
            return skills;
        }

        public void setSkills(Skill[] skills)
        {
            this.skills = skills;
        }

        public Education getEducation()
        {
            return education;
        }

        public void setEducation(Education education)
        {
            this.education = education;
        }

        public String getInterests()
        {
            return interests;
        }

        public void setInterests(String interests)
        {
            this.interests = interests;
        }

        public boolean isAustralianCitizen()
        {
            return australianCitizen;
        }

        public void setAustralianCitizen(boolean australianCitizen)
        {
            this.australianCitizen = australianCitizen;
        }

        public Boolean getDriversLicense()
        {
            return driversLicense;
        }

        public void setDriversLicense(Boolean driversLicense)
        {
            this.driversLicense = driversLicense;
        }
    }

    public static class Education
    {
        private String from;
        private String to;
        private String location;
        private String[] history;

        public Education(String from, String to, String location, String[] history)
        {
            this.from = from;
            this.to = to;
            this.location = location;
            this.history = history;
        }

        public String getFrom()
        {
            return from;
        }

        public String[] getHistory()
        {
            return history;
        }

        public String getTo()
        {
            return to;
        }

        public String getLocation()
        {
            return location;
        }

    }

    public static class Skill
    {
        /**
         * Kept as float because the renderer casts yearsExperience values to Float. Integer
         * arguments such as 3 are widened to 3.0f.
         */
        float yearsExperience;
        String skillName;

        public Skill(float yearsExperience, String skillName)
        {
            this.yearsExperience = yearsExperience;
            this.skillName = skillName;
        }

        public String getSkillName()
        {
            return skillName;
        }

        /**
         * Changing this return type breaks the Float cast in ResumeFieldRenderer.render.
         */
        public float getYearsExperience()
        {
            return yearsExperience;
        }
    }

    /** another complex object for rendering */
    public static class Job
    {
        String start;
        String end;
        String companyName;
        String jobDesc;
        String title;

        public Job(String start, String end, String companyName, String title, String jobDesc)
        {
            this.start = start;
            this.end = end;
            this.companyName = companyName;
            this.title = title;
            this.jobDesc = jobDesc;
        }

        public String getCompanyName()
        {
            return companyName;
        }

        public String getEnd()
        {
            return end;
        }

        public String getJobDesc()
        {
            return jobDesc;
        }

        public String getStart()
        {
            return start;
        }

        public String getTitle()
        {
            return title;
        }
    }

    /** another complex object for rendering */
    public static class Reference
    {
        private String name;
        private String phone;

        public Reference(String name, String phone)
        {
            this.name = name;
            this.phone = phone;
        }

        public String getName()
        {
            return name;
        }

        public String getPhone()
        {
            return phone;
        }
    }

    /**
     * Field renderer for the resume example.
     * <p>
     * This class shades the background cell of <code>yearsExperience</code>
     * fields when the years exceed certain values (and makes the text bold for
     * the highest level).  Date fields are formatted as dd/MM/yyyy.
     * </p>
     */
    private static class ResumeFieldRenderer implements FieldRenderer
    {
        /**
         * SimpleDateFormat keeps internal state between calls, so every use below synchronises on
         * this instance.
         */
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");

        /**
         * Renders a field.  Changes the row background cell colours to show
         * experience and formats date values.
         *
         * @param field describes the field being rendered
         * @param renderedField the object which should be populated with the rendered text
         * @return a RenderedField with the value rendered
         */
        @Override
        public RenderedField render(FieldDetails field, RenderedField renderedField)
        {
            // The guard avoids building the long message when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("field=" + field.getFieldName() +
                        " val=" + field.getFieldValue() +
                        " rendererName=" + field.getRendererName() +
                        " row=" + field.getRowNum() +
                        " valueClass=" + field.getValueClass() +
                        " valueObject=" + field.getValueObject() +
                        " containerClass=" + field.getContainerClass() +
                        " containerObject=" + field.getContainerObject());
            }

            String colour = null;
            boolean embolden = false;
            // Experience bands: up to 1.5 has no shading; above 1.5 up to 3 gets #77AA77; above 3
            // gets #77EE77 and bold. For example, 2 falls in the middle band.
            if ("yearsExperience".equals(field.getFieldName())) {
                // Requires a non-null Float value object.
                float yearsExperince = ((Float) field.getValueObject()).floatValue();
                if (yearsExperince <= 1.5) {
                    colour = null; // no shading for little experience
                }
                else if (yearsExperince <= 3) {
                    colour = "#77AA77";
                }
                else {
                    colour = "#77EE77";
                    embolden = true;
                }
            }

            String value = null;
            // The match is on the exact Date class, so values of a Date subclass are not formatted
            // here.
            if (field.getValueClass() != null && field.getValueClass().equals(Date.class)) {

                // format simply here; a null value leaves the default behaviour
                synchronized (dateFormatter) {
                    value = dateFormatter.format((Date) field.getValueObject());
                }
            }

            // fill in the RenderedField
            RenderedField rendered = renderedField;
            // All three setters run for every field. Fields other than yearsExperience get a null
            // colour, a null value and no bold.
            rendered.setCellBackgroundColour(colour);
            rendered.setValue(value);
            rendered.setBold(embolden);

            return rendered;
        }
    }
}
