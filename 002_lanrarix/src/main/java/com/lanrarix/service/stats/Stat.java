package com.lanrarix.service.stats;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.util.HashMap;

/**
 * Declare the statistics (counters) kept by Lanrarix here.
 */
public class Stat {
    /**
     * Used only when valueOf builds a stat with no known base, never during class initialisation.
     * Its position relative to the constants therefore does not matter.
     */
    private static final Logger log = LogManager.getLogger(Stat.class);
    
    /**
     * This map is declared above every Stat constant on purpose. Static initialisers run in
     * textual order, and each constant's constructor registers itself here. If the map were moved
     * below the first constant it would still be null at that point, and class initialisation
     * would fail with ExceptionInInitializerError. Keys are the strings passed to the constructor,
     * not the field names. The map is a plain HashMap: writes happen only during class
     * initialisation, which the JVM runs once under its own lock, and afterwards only inside the
     * synchronized valueOf.
     */
    private static final HashMap<String, Stat> STAT_MAP = new HashMap<String, Stat>();
    
    /**
     * Describes how to deal with a particular stat.
     */
    public static enum Type { INCREMENTING, LATEST_VALUE, LOW_WATER_MARK, HIGH_WATER_MARK };

    
    // -------------------------------------------------------------------
    // PUBLIC STATS
    // Put all the statistics we collect in PUBLIC fields here!
    // -------------------------------------------------------------------
    
    /**
     * Total of pages rendered
     */
    public static final Stat COUNT_PAGES = new Stat("COUNT_PAGES", true, Type.INCREMENTING);
    
    /**
     * Total of documents rendered
     */
    public static final Stat COUNT_DOCUMENTS = new Stat("COUNT_DOCUMENTS", true, Type.INCREMENTING);
    
    /**
     * An error occurred that caused the render to fail
     */
    public static final Stat COUNT_RENDER_FAILURES = new Stat("COUNT_RENDER_FAILURES", true, Type.INCREMENTING);
    
    /**
     * A client error caused the render to fail
     */
    public static final Stat COUNT_RENDER_FAILURES_CLIENT = new Stat("COUNT_RENDER_FAILURES_CLIENT", true, Type.INCREMENTING);
    
    /**
     * A server error occurred that caused the render to fail
     */
    public static final Stat COUNT_RENDER_FAILURES_SERVER = new Stat("COUNT_RENDER_FAILURES_SERVER", true, Type.INCREMENTING);
    
    /**
     * Total of email renders
     */
    public static final Stat COUNT_EMAILS = new Stat("COUNT_EMAILS", true, Type.INCREMENTING);
    
    /**
     * Using secondary key
     */
    public static final Stat COUNT_USE_SECONDARY_ACCESS_KEY = new Stat("COUNT_USE_SECONDARY_ACCESS_KEY", true, Type.INCREMENTING);
    
    /**
     * Last render time in ms
     */
    public static final Stat LAST_RENDER_TIME = new Stat("LAST_RENDER_TIME", true, Type.LATEST_VALUE);
    
    /**
     * Render duration render success count
     */
    public static final Stat RENDER_DURATION_SUCCESS_COUNT = new Stat("RENDER_DURATION_SUCCESS_COUNT", true, Type.INCREMENTING);

    /**
     * Render duration minimum, render success count
     */
    public static final Stat RENDER_DURATION_SUCCESS_MS_MIN = new Stat("RENDER_DURATION_SUCCESS_MS_MIN", true, Type.LOW_WATER_MARK);

    /**
     * Render duration maximum, render success count
     */
    public static final Stat RENDER_DURATION_SUCCESS_MS_MAX = new Stat("RENDER_DURATION_SUCCESS_MS_MAX", true, Type.HIGH_WATER_MARK);

    /**
     * Render duration total, render success count
     */
    public static final Stat RENDER_DURATION_SUCCESS_MS_TOT = new Stat("RENDER_DURATION_SUCCESS_MS_TOT", true, Type.INCREMENTING);

    /**
     * Render duration render failure count
     */
    public static final Stat RENDER_DURATION_FAILURE_COUNT = new Stat("RENDER_DURATION_FAILURE_COUNT", true, Type.INCREMENTING);

    /**
     * Render duration minimum, render failure count
     */
    public static final Stat RENDER_DURATION_FAILURE_MS_MIN = new Stat("RENDER_DURATION_FAILURE_MS_MIN", true, Type.LOW_WATER_MARK);

    /**
     * Render duration maximum, render failure count
     */
    public static final Stat RENDER_DURATION_FAILURE_MS_MAX = new Stat("RENDER_DURATION_FAILURE_MS_MAX", true, Type.HIGH_WATER_MARK);

    /**
     * Render duration total, render failure count
     */
    public static final Stat RENDER_DURATION_FAILURE_MS_TOT = new Stat("RENDER_DURATION_FAILURE_MS_TOT", true, Type.INCREMENTING);

    
    
    /**
     * Render multi time, render success count
     */
    public static final Stat RENDER_MULTI_DURATION_SUCCESS_COUNT = new Stat("RENDER_MULTI_DURATION_SUCCESS_COUNT", true, Type.INCREMENTING);

    /**
     * Render multi time, minimum, render success count
     */
    public static final Stat RENDER_MULTI_DURATION_SUCCESS_MS_MIN = new Stat("RENDER_MULTI_DURATION_SUCCESS_MS_MIN", true, Type.LOW_WATER_MARK);

    /**
     * Render multi time, maximum, render success count
     */
    public static final Stat RENDER_MULTI_DURATION_SUCCESS_MS_MAX = new Stat("RENDER_MULTI_DURATION_SUCCESS_MS_MAX", true, Type.HIGH_WATER_MARK);

    /**
     * Render multi time, total, render success count
     */
    public static final Stat RENDER_MULTI_DURATION_SUCCESS_MS_TOT = new Stat("RENDER_MULTI_DURATION_SUCCESS_MS_TOT", true, Type.INCREMENTING);

    /**
     * Render multi time, render failure count
     */
    public static final Stat RENDER_MULTI_DURATION_FAILURE_COUNT = new Stat("RENDER_MULTI_DURATION_FAILURE_COUNT", true, Type.INCREMENTING);

    /**
     * Render multi time, minimum, render failure count
     */
    public static final Stat RENDER_MULTI_DURATION_FAILURE_MS_MIN = new Stat("RENDER_MULTI_DURATION_FAILURE_MS_MIN", true, Type.LOW_WATER_MARK);

    /**
     * Render multi time, maximum, render failure count
     */
    public static final Stat RENDER_MULTI_DURATION_FAILURE_MS_MAX = new Stat("RENDER_MULTI_DURATION_FAILURE_MS_MAX", true, Type.HIGH_WATER_MARK);

    /**
     * Render multi time, total, render failure count
     */
    public static final Stat RENDER_MULTI_DURATION_FAILURE_MS_TOT = new Stat("RENDER_MULTI_DURATION_FAILURE_MS_TOT", true, Type.INCREMENTING);

    

    /**
     * Render coordinates time, render success count
     */
    public static final Stat RENDER_COORD_DURATION_SUCCESS_COUNT = new Stat("RENDER_COORD_DURATION_SUCCESS_COUNT", true, Type.INCREMENTING);

    /**
     * Render coordinates time, minimum, render success count
     */
    public static final Stat RENDER_COORD_DURATION_SUCCESS_MS_MIN = new Stat("RENDER_COORD_DURATION_SUCCESS_MS_MIN", true, Type.LOW_WATER_MARK);

    /**
     * Render coordinates time, maximum, render success count
     */
    public static final Stat RENDER_COORD_DURATION_SUCCESS_MS_MAX = new Stat("RENDER_COORD_DURATION_SUCCESS_MS_MAX", true, Type.HIGH_WATER_MARK);

    /**
     * Render coordinates time, total, render success count
     */
    public static final Stat RENDER_COORD_DURATION_SUCCESS_MS_TOT = new Stat("RENDER_COORD_DURATION_SUCCESS_MS_TOT", true, Type.INCREMENTING);

    /**
     * Render coordinates time, render failure count
     */
    public static final Stat RENDER_COORD_DURATION_FAILURE_COUNT = new Stat("RENDER_COORD_DURATION_FAILURE_COUNT", true, Type.INCREMENTING);

    /**
     * Render coordinates time, minimum, render failure count
     */
    public static final Stat RENDER_COORD_DURATION_FAILURE_MS_MIN = new Stat("RENDER_COORD_DURATION_FAILURE_MS_MIN", true, Type.LOW_WATER_MARK);

    /**
     * Render coordinates time, maximum, render failure count
     */
    public static final Stat RENDER_COORD_DURATION_FAILURE_MS_MAX = new Stat("RENDER_COORD_DURATION_FAILURE_MS_MAX", true, Type.HIGH_WATER_MARK);

    /**
     * Render coordinates time, total, render failure count
     */
    public static final Stat RENDER_COORD_DURATION_FAILURE_MS_TOT = new Stat("RENDER_COORD_DURATION_FAILURE_MS_TOT", true, Type.INCREMENTING);
    
       
    /**
     * Highest number of queued tasks
     */
    public static final Stat RENDER_QUEUE_COUNT_MAX = new Stat("RENDER_QUEUE_COUNT_MAX", true, Type.HIGH_WATER_MARK);
    
    /**
     * Highest number of threads working on the queue
     */
    public static final Stat RENDER_QUEUE_RUNNING_MAX = new Stat("RENDER_QUEUE_RUNNING_MAX", true, Type.HIGH_WATER_MARK);
    
    /**
     * Largest system worker thread wait time 
     */
    public static final Stat RENDER_QUEUE_WAIT_MS_MAX = new Stat("RENDER_QUEUE_WAIT_MS_MAX", true, Type.HIGH_WATER_MARK);
    
    /**
     * Number of rejected or cancelled tasks
     */
    public static final Stat RENDER_QUEUE_REJECTED_COUNT = new Stat("RENDER_QUEUE_REJECTED_COUNT", true, Type.INCREMENTING);
    
    /**
     * Number of times a task waited too long in the queue
     */
    public static final Stat RENDER_QUEUE_WAIT_TOO_LONG_COUNT = new Stat("RENDER_QUEUE_WAIT_TOO_LONG_COUNT", true, Type.INCREMENTING);
    
    /**
     * Highest number of queued tasks across all environments
     */
    public static final Stat RENDER_QUEUE_COUNT_ALL_ENVS_MAX = new Stat("RENDER_QUEUE_COUNT_ALL_ENVS_MAX", true, Type.HIGH_WATER_MARK);
    
    /**
     * Number of renders picked up 
     */
    public static final Stat RENDER_PICKUP_SUCCESS_COUNT = new Stat("RENDER_PICKUP_SUCCESS_COUNT", true, Type.INCREMENTING);
    
    /**
     * Render attempts failed to find document
     */
    public static final Stat RENDER_PICKUP_FAILURE_COUNT = new Stat("RENDER_PICKUP_FAILURE_COUNT", true, Type.INCREMENTING);
    
    /**
     * Number of template renders
     */
    public static final Stat RENDER_TEMPLATE= new Stat("RENDER_TEMPLATE", true, Type.INCREMENTING);
    
    /**
     * Number of template pages (approx)
     */
    public static final Stat RENDER_TEMPLATE_PAGES = new Stat("RENDER_TEMPLATE_PAGES", true, Type.INCREMENTING);
    
    /**
     * Number of output requests (approx)
     */
    public static final Stat RENDER_OUTPUT_FORMATS = new Stat("RENDER_OUTPUT_FORMATS", true, Type.INCREMENTING);
    
    /**
     * Number of usages of the dest. spec. facility
     */
    public static final Stat RENDER_DEST_SPEC = new Stat("RENDER_DEST_SPEC", true, Type.INCREMENTING);
    
    /** Use of destination body stream with Base64 encoding */
    public static final Stat RENDER_DEST_STREAM_BASE64 = new Stat("RENDER_DEST_STREAM_BASE64", true, Type.INCREMENTING);
    
    
    /**
     * Nr renders with multiple templates
     */
    public static final Stat RENDER_MULTI_COUNT = new Stat("RENDER_MULTI_COUNT", true, Type.INCREMENTING);
    
    
    /**
     * Number of template pages for multi-doc renders (total)
     */
    public static final Stat RENDER_MULTI_PAGES = new Stat("RENDER_MULTI_PAGES", true, Type.INCREMENTING);
    
    /**
     * Max number of templates in a render
     */
    public static final Stat RENDER_MULTI_TEMPLATES_MAX = new Stat("RENDER_MULTI_TEMPLATES_MAX", true, Type.HIGH_WATER_MARK);
    
    /**
     * Max number of pages in a render
     */
    public static final Stat RENDER_MULTI_PAGES_MAX = new Stat("RENDER_MULTI_PAGES_MAX", true, Type.HIGH_WATER_MARK);
    
    /**
     * Number of output requests (approx) for multi-render
     */
    public static final Stat RENDER_MULTI_OUTPUT_FORMATS = new Stat("RENDER_MULTI_OUTPUT_FORMATS", true, Type.INCREMENTING);
    
    /**
     * Nr renders with coordinates
     */
    public static final Stat RENDER_COORD_COUNT = new Stat("RENDER_COORD_COUNT", true, Type.INCREMENTING);
    
    /**
     * Number of total template pages for coordinate renders (total)
     */
    public static final Stat RENDER_COORD_PAGES = new Stat("RENDER_COORD_PAGES", true, Type.INCREMENTING);
    
    /**
     * Max number of templates in a coordinate render
     */
    public static final Stat RENDER_COORD_TEMPLATES_MAX = new Stat("RENDER_COORD_TEMPLATES_MAX", true, Type.HIGH_WATER_MARK);
    
    /**
     * Max number of pages in a coordinate render
     */
    public static final Stat RENDER_COORD_PAGES_MAX = new Stat("RENDER_COORD_PAGES_MAX", true, Type.HIGH_WATER_MARK);
    
    /**
     * Number of output requests (approx) for coordinate render
     */
    public static final Stat RENDER_COORD_OUTPUT_FORMATS = new Stat("RENDER_COORD_OUTPUT_FORMATS", true, Type.INCREMENTING);
    
    /**
     * Storage usage in KB (not reset each month)
     */
    public static final Stat LANRARIX_STORAGE_USAGE_KB = new Stat("LANRARIX_STORAGE_USAGE", false, Type.LATEST_VALUE);
    
    // -------------------------
    // AUXILIARY STATS
    // -------------------------
    
    /**
     * Source Id for derived auxilary stats
     */
    public static final Stat SOURCE_ID = new Stat("SOURCE_ID", true, Type.INCREMENTING);
    
    /** 
     * Largest Emailed Content specifically
     */
    public static final Stat MAIL_SIZE_MAX_KB = new Stat("MAIL_SIZE_MAX_KB", true, Type.HIGH_WATER_MARK);
    
    /**
     * Smallest Emailed Content specifically
     */
    public static final Stat MAIL_SIZE_MIN_KB = new Stat("MAIL_SIZE_MIN_KB", true, Type.LOW_WATER_MARK);

    /** 
     * Total Emailed Content specifically
     */
    public static final Stat MAIL_SIZE_TOT_KB = new Stat("MAIL_SIZE_TOT_KB", true, Type.INCREMENTING);
    
    /**
     * The maximum individual attachment size emailed.
     */
    public static final Stat MAIL_ATTACHMENT_MAX_INDIV_SIZE_KB = new Stat("MAIL_ATTACHMENT_MAX_INDIV_SIZE_KB", true, Type.HIGH_WATER_MARK);
    
    /**
     * The maximum attachment size (total) ever emailed in one mail.
     */
    public static final Stat MAIL_ATTACHMENTS_MAX_SIZE_KB = new Stat("MAIL_ATTACHMENTS_MAX_SIZE_KB", true, Type.HIGH_WATER_MARK);
    
    /**
     * The total attachment size emailed across all mails.
     */
    public static final Stat MAIL_ATTACHMENTS_SIZE_TOT_KB = new Stat("MAIL_ATTACHMENTS_SIZE_TOT_KB", true, Type.INCREMENTING);
    
    
    /**
     * Total Emailed Attachments specifically
     */
    public static final Stat MAIL_ATTACHMENT_COUNT = new Stat("MAIL_ATTACHMENT_COUNT", true, Type.INCREMENTING);
    
    /** 
     * Emailed Content Ready To Be Sent specifically
     */
    public static final Stat MAIL_DISPATCH_READY_COUNT = new Stat("MAIL_DISPATCH_READY_COUNT", true, Type.INCREMENTING);

    /** 
     * Emailed Content Sent specifically
     */
    public static final Stat MAIL_DISPATCH_SUCCESS_COUNT = new Stat("MAIL_DISPATCH_SUCCESS_COUNT", true, Type.INCREMENTING);
    
    /** 
     * Mail Sent specifically minimum sending time
     */
    public static final Stat MAIL_DISPATCH_SUCCESS_TIME_MIN_MS = new Stat("MAIL_DISPATCH_SUCCESS_TIME_MIN_MS", true, Type.LOW_WATER_MARK);
    
    /**
     *  Mail Sent specifically maximum sending time
     */
    public static final Stat MAIL_DISPATCH_SUCCESS_TIME_MAX_MS = new Stat("MAIL_DISPATCH_SUCCESS_TIME_MAX_MS", true, Type.HIGH_WATER_MARK);
    
    /**
     *  Mail Sent specifically total sending time
     */
    public static final Stat MAIL_DISPATCH_SUCCESS_TIME_TOT_MS = new Stat("MAIL_DISPATCH_SUCCESS_TIME_TOT_MS", true, Type.INCREMENTING);
    
    /** 
     * Emailed Content Failures specifically
     */
    public static final Stat MAIL_DISPATCH_FAIL_COUNT = new Stat("MAIL_DISPATCH_FAIL_COUNT", true, Type.INCREMENTING);
    
    /** 
     * Mail Sent Failures minimum sending time
     */
    public static final Stat MAIL_DISPATCH_FAIL_TIME_MIN_MS = new Stat("MAIL_DISPATCH_FAIL_TIME_MIN_MS", true, Type.LOW_WATER_MARK);
    
    /**
     * Mail Sent Failures maximum sending time
     */
    public static final Stat MAIL_DISPATCH_FAIL_TIME_MAX_MS = new Stat("MAIL_DISPATCH_FAIL_TIME_MAX_MS", true, Type.HIGH_WATER_MARK);
    
    /**
     *  Mail Sent Failures total sending time
     */
    public static final Stat MAIL_DISPATCH_FAIL_TIME_TOT_MS = new Stat("MAIL_DISPATCH_FAIL_TIME_TOT_MS", true, Type.INCREMENTING);
    
    /**
     * Failed to select a mail gateway or to find a user's email address
     */
    public static final Stat MAIL_GATEWAY_SELECT_FAIL_COUNT = new Stat("MAIL_GATEWAY_SELECT_FAIL_COUNT", true, Type.INCREMENTING);
    
    /**
     * Total number of render payloads.
     */
    public static final Stat RENDER_PAYLOAD_COUNT  = new Stat("RENDER_PAYLOAD_COUNT", true, Type.INCREMENTING);
    
    /**
     * Total of json payloads.
     */
    public static final Stat RENDER_PAYLOAD_COUNT_JSON = new Stat("RENDER_PAYLOAD_COUNT_JSON", true, Type.INCREMENTING);
    
    /**
     * Total of xml payloads.
     */
    public static final Stat RENDER_PAYLOAD_COUNT_XML = new Stat("RENDER_PAYLOAD_COUNT_XML", true, Type.INCREMENTING);
    
    /**
     * Total of multipart payloads.
     */
    public static final Stat RENDER_PAYLOAD_COUNT_MULTIPART = new Stat("RENDER_PAYLOAD_COUNT_MULTIPART", true, Type.INCREMENTING);
    
    /**
     * Total of encoded form payloads.
     */
    public static final Stat RENDER_PAYLOAD_COUNT_ENCODED_FORM = new Stat("RENDER_PAYLOAD_COUNT_ENCODED_FORM", true, Type.INCREMENTING);
    
    /**
     * Minimum size payload, in bytes.
     */
    public static final Stat RENDER_DATA_SIZE_BYTES_MIN = new Stat("RENDER_DATA_SIZE_BYTES_MIN", true, Type.LOW_WATER_MARK);
    
    /**
     * Maximum size payload, in bytes.
     */
    public static final Stat RENDER_DATA_SIZE_BYTES_MAX = new Stat("RENDER_DATA_SIZE_BYTES_MAX", true, Type.HIGH_WATER_MARK);
    
    /**
     * Total of all support encoded payload sizes, in bytes.
     */
    public static final Stat RENDER_DATA_SIZE_BYTES_TOT = new Stat("RENDER_DATA_SIZE_BYTES_TOT", true, Type.INCREMENTING);
    
    /**
     * Template get tags / info
     */
    public static final Stat RENDER_GET_TAGS_COUNT = new Stat("RENDER_GET_TAGS_COUNT", true, Type.INCREMENTING);
    
    /**
     * Number of templates uploaded.
     */
    public static final Stat TEMPLATE_UPLOAD_COUNT  = new Stat("TEMPLATE_UPLOAD_COUNT", true, Type.INCREMENTING);
    
    /**
     * Number of templates uploaded without errors.
     */
    public static final Stat TEMPLATE_UPLOAD_WITHOUT_ERRORS_COUNT   = new Stat("TEMPLATE_UPLOAD_WITHOUT_ERRORS_COUNT", true, Type.INCREMENTING);
    
    /**
     * Number of templates uploaded with errors.
     */
    public static final Stat TEMPLATE_UPLOAD_WITH_ERRORS_COUNT   = new Stat("TEMPLATE_UPLOAD_WITH_ERRORS_COUNT", true, Type.INCREMENTING);
    
    /**
     * Minimum size of template in bytes.
     */
    public static final Stat TEMPLATE_UPLOAD_SIZE_BYTES_MIN   = new Stat("TEMPLATE_UPLOAD_SIZE_BYTES_MIN", true, Type.LOW_WATER_MARK);
    
    /**
     * Maximum size of template in bytes.
     */
    public static final Stat TEMPLATE_UPLOAD_SIZE_BYTES_MAX   = new Stat("TEMPLATE_UPLOAD_SIZE_BYTES_MAX", true, Type.HIGH_WATER_MARK);
    
    /**
     * Total size of template bytes.
     */
    public static final Stat TEMPLATE_UPLOAD_SIZE_BYTES_TOT   = new Stat("TEMPLATE_UPLOAD_SIZE_BYTES_TOT", true, Type.INCREMENTING);
    
    /**
     * Minimum number of fields in template.
     */
    public static final Stat TEMPLATE_UPLOAD_NUM_FIELDS_MIN   = new Stat("TEMPLATE_UPLOAD_NUM_FIELDS_MIN", true, Type.LOW_WATER_MARK);
    
    /**
     * Maximum number of fields in template.
     */
    public static final Stat TEMPLATE_UPLOAD_NUM_FIELDS_MAX   = new Stat("TEMPLATE_UPLOAD_NUM_FIELDS_MAX", true, Type.HIGH_WATER_MARK);
    
    /**
     * Total number of fields in templates.
     */
    public static final Stat TEMPLATE_UPLOAD_NUM_FIELDS_TOT   = new Stat("TEMPLATE_UPLOAD_NUM_FIELDS_TOT", true, Type.INCREMENTING);
    
    /**
     * Minimum number of repeating fields in template.
     */
    public static final Stat TEMPLATE_UPLOAD_NUM_REPEATS_MIN   = new Stat("TEMPLATE_UPLOAD_NUM_REPEATS_MIN", true, Type.LOW_WATER_MARK);
    
    /**
     * Maximum number of repeating fields in template.
     */
    public static final Stat TEMPLATE_UPLOAD_NUM_REPEATS_MAX   = new Stat("TEMPLATE_UPLOAD_NUM_REPEATS_MAX", true, Type.HIGH_WATER_MARK);
    
    /**
     * Total number of repeating fields in templates.
     */
    public static final Stat TEMPLATE_UPLOAD_NUM_REPEATS_TOT   = new Stat("TEMPLATE_UPLOAD_NUM_REPEATS_TOT", true, Type.INCREMENTING);
    
    /**
     * Minimum number of conditions in templates.
     */
    public static final Stat TEMPLATE_UPLOAD_NUM_CONDITIONS_MIN   = new Stat("TEMPLATE_UPLOAD_NUM_CONDITIONS_MIN", true, Type.LOW_WATER_MARK);
    
    /**
     * Maximum number of conditions in templates.
     */
    public static final Stat TEMPLATE_UPLOAD_NUM_CONDITIONS_MAX   = new Stat("TEMPLATE_UPLOAD_NUM_CONDITIONS_MAX", true, Type.HIGH_WATER_MARK);
    
    /**
     * Total number of conditions in templates.
     */
    public static final Stat TEMPLATE_UPLOAD_NUM_CONDITIONS_TOT   = new Stat("TEMPLATE_UPLOAD_NUM_CONDITIONS_TOT", true, Type.INCREMENTING);
   
    /**
     * Minimum number of images in templates.
     */
    public static final Stat TEMPLATE_UPLOAD_NUM_IMAGES_MIN   = new Stat("TEMPLATE_UPLOAD_NUM_IMAGES_MIN", true, Type.LOW_WATER_MARK);
    
    /**
     * Maximum number of images in templates.
     */
    public static final Stat TEMPLATE_UPLOAD_NUM_IMAGES_MAX   = new Stat("TEMPLATE_UPLOAD_NUM_IMAGES_MAX", true, Type.HIGH_WATER_MARK);
    
    /**
     * Total number of images in templates.
     */
    public static final Stat TEMPLATE_UPLOAD_NUM_IMAGES_TOT   = new Stat("TEMPLATE_UPLOAD_NUM_IMAGES_TOT", true, Type.INCREMENTING);
    
    /**
     * Minimum number of template references in templates.
     */
    public static final Stat TEMPLATE_UPLOAD_NUM_TEMPLATE_REFS_MIN   = new Stat("TEMPLATE_UPLOAD_NUM_TEMPLATE_REFS_MIN", true, Type.LOW_WATER_MARK);
    
    /**
     * Maximum number of template references in templates.
     */
    public static final Stat TEMPLATE_UPLOAD_NUM_TEMPLATE_REFS_MAX   = new Stat("TEMPLATE_UPLOAD_NUM_TEMPLATE_REFS_MAX", true, Type.HIGH_WATER_MARK);
    
    /**
     * Total number of template references in templates.
     */
    public static final Stat TEMPLATE_UPLOAD_NUM_TEMPLATE_REFS_TOT   = new Stat("TEMPLATE_UPLOAD_NUM_TEMPLATE_REFS_TOT", true, Type.INCREMENTING);
    
    /**
     * Check if template invalid.
     */
    public static final Stat TEMPLATE_UPLOAD_CHECK_FAIL = new Stat("TEMPLATE_UPLOAD_CHECK_FAIL", true, Type.INCREMENTING);
    
    /**
     * Template generate sample data for json.
     */
    public static final Stat TEMPLATE_GET_SAMPLE_DATA_JSON_COUNT   = new Stat("TEMPLATE_GET_SAMPLE_DATA_JSON_COUNT", true, Type.INCREMENTING);
    
    /**
     * Template generate sample data for xml.
     */
    public static final Stat TEMPLATE_GET_SAMPLE_DATA_XML_COUNT   = new Stat("TEMPLATE_GET_SAMPLE_DATA_XML_COUNT", true, Type.INCREMENTING);
    
    /**
     * Number of times a document has been converted.
     */
    public static final Stat CONVERT_DOCUMENT_COUNT  = new Stat("CONVERT_DOCUMENT_COUNT", true, Type.INCREMENTING);
    
    /**
     * Number of pages converted.
     */
    public static final Stat CONVERT_PAGES_COUNT  = new Stat("CONVERT_PAGES_COUNT", true, Type.INCREMENTING);
    
    /**
     * Number of oversized payloads.
     */
    public static final Stat PAYLOAD_OVERSIZED  = new Stat("PAYLOAD_OVERSIZED", true, Type.INCREMENTING);
    
    /**
     * Maximum number of payload bytes read.
     */
    public static final Stat PAYLOAD_OVERSIZED_BYTES_READ_MAX  = new Stat("PAYLOAD_OVERSIZED_BYTES_MAX", true, Type.HIGH_WATER_MARK);
    
    /**
     * Maximum stated amount of payload bytes.
     */
    public static final Stat PAYLOAD_OVERSIZED_BYTES_STATED_MAX  = new Stat("PAYLOAD_OVERSIZED_BYTES_STATED_MAX", true, Type.HIGH_WATER_MARK);
    
    /**
     * Total payloads received.
     */
    public static final Stat PAYLOAD_COUNT  = new Stat("PAYLOAD_COUNT", true, Type.INCREMENTING);
    
    /**
     * Minimum size of payloads received.
     */
    public static final Stat PAYLOAD_BYTES_MIN  = new Stat("PAYLOAD_BYTES_MIN", true, Type.LOW_WATER_MARK);
    
    /**
     * Maximum size of payloads received.
     */
    public static final Stat PAYLOAD_BYTES_MAX  = new Stat("PAYLOAD_BYTES_MAX", true, Type.HIGH_WATER_MARK);
    
    /**
     * Total bytes of payloads received.
     */
    public static final Stat PAYLOAD_BYTES_TOTAL  = new Stat("PAYLOAD_BYTES_TOTAL", true, Type.INCREMENTING);
    
    /**
     * Minimum stated bytes of payload received.
     */
    public static final Stat PAYLOAD_BYTES_STATED_MIN  = new Stat("PAYLOAD_BYTES_STATED_MIN", true, Type.LOW_WATER_MARK);
    
    /**
     * Maximum stated bytes of payload received.
     */
    public static final Stat PAYLOAD_BYTES_STATED_MAX  = new Stat("PAYLOAD_BYTES_STATED_MAX", true, Type.HIGH_WATER_MARK);
    
    /**
     * Check if image invalid.
     */
    public static final Stat IMAGE_UPLOAD_CHECK_FAIL = new Stat("IMAGE_UPLOAD_CHECK_FAIL", true, Type.INCREMENTING);
    
    /**
     * Number of successful web hook callbacks.
     */
    public static final Stat WEB_HOOK_EXECUTION_SUCCESS = new Stat("WEB_HOOK_EXECUTION_SUCCESS", true, Type.INCREMENTING);
    
    
    /**
     * Number of failed web hook callbacks.
     */
    public static final Stat WEB_HOOK_EXECUTION_FAILURE = new Stat("WEB_HOOK_EXECUTION_FAILURE", true, Type.INCREMENTING);
    
    /**
     * Latest web hook callback value.
     */
    public static final Stat WEB_HOOK_EXECUTION_LATEST = new Stat("WEB_HOOK_EXECUTION_LATEST", true, Type.LATEST_VALUE);
    

    /**
     * Latest page quota value.
     */
    public static final Stat PAGE_QUOTA_LATEST = new Stat("PAGE_QUOTA_LATEST", true, Type.LATEST_VALUE);
    
    
    
    
    
    // -------------------------------------------------------------------
    // METHODS
    // -------------------------------------------------------------------
    
    /** Stat name */
    private final String name;
    
    /** Stat should be reset at the start of the month */
    private final boolean resetEachMonth;
    
    /** How the stat's value is updated */
    private final Type type;
    
    /**
     * Every instance registers itself under its name. The constructor is private, so instances
     * come only from the constants above and from valueOf.
     */
    private Stat(String name, boolean resetEachMonth, Type type) {
        this.name = name;
        this.resetEachMonth = resetEachMonth;
        this.type = type;
        register(name, this);
    }
    
    /**
     * Register a stat singleton on the internal map.
     */
    private static void register(String name, Stat stat) {
        // Duplicate names are rejected rather than overwritten, so each name maps to exactly one
        // instance. For the constants this throws during class initialisation, which leaves the
        // whole class unusable: a copied name string fails on the first use of Stat.
        if (STAT_MAP.containsKey(name)) {
            throw new IllegalStateException("Stat class in bad shape - \"" + name + "\" is defined twice.");
        }
        STAT_MAP.put(name, stat);
    }
    
    /**
     * Returns the registered key, which can differ from the constant's field name. For example,
     * LANRARIX_STORAGE_USAGE_KB is "LANRARIX_STORAGE_USAGE" and PAYLOAD_OVERSIZED_BYTES_READ_MAX
     * is "PAYLOAD_OVERSIZED_BYTES_MAX".
     */
    public String name() {
        return this.name;
    }
    
    /**
     * Among the constants only LANRARIX_STORAGE_USAGE_KB is false. Derived stats copy the flag
     * from their base, or get true when no base is found.
     */
    public boolean resetEachMonth() {
        return this.resetEachMonth;
    }
    
    /**
     * For names that aren't registered yet we generate a stat on the fly,
     * taking defaults from its referenced stat. The new stat registers itself
     * on the internal map. Synchronised to ensure thread safety.
     */
    static synchronized Stat valueOf(String name) {
        // Lookup and creation sit under one lock on Stat.class. Without it, two threads could both
        // miss the same name, and the second constructor would throw IllegalStateException for the
        // duplicate.
        Stat stat = STAT_MAP.get(name);
        if (stat == null) {
            // The new stat copies resetEachMonth and type from the registered stat named by the
            // text before the first colon. It then registers itself, so later calls with the same
            // name return this same instance. A null name fails here with NullPointerException
            // from indexOf, before any Stat is built, so no Stat ever holds a null name.
            stat = new Stat(name, inferResetProperty(name), inferTypeProperty(name));
        }
        return stat;
    }
    
    /**
     * Generate dynamic stats based on the "source" stat. Keeps the length of the
     * stat name to at most 200 chars.
     */
    public static Stat dynamicStat(Stat source, String suffix) {
        // Only the first colon, the one right after the source name, decides the base stat, so
        // colons inside the suffix do not change it. When source is itself derived, its own first
        // colon still points at the root stat. String concatenation turns a null suffix into the
        // text "null".
        String derivedName = source.name() + ":" + suffix;
        
        // names longer than 200 chars keep only the tail of the suffix
        int len = derivedName.length();
        // The 200-char limit counts the whole derived name, including the source name and the
        // colon, not only the suffix.
        if (len > 200) {
            // Cuts the excess, len - 200, from the front of the suffix, so the result is exactly
            // 200 chars. With "COUNT_PAGES" (11 chars) and a 250-char suffix, len is 262: the
            // first 62 suffix chars are dropped and 188 remain, giving 11 + 1 + 188 = 200. Two
            // suffixes that differ only in the dropped part map to the same stat. The source name
            // must be at most 199 chars. Otherwise the start index exceeds the suffix length and
            // substring throws StringIndexOutOfBoundsException.
            String newDerivedName = source.name() + ":" + suffix.substring(len - 200);
            return valueOf(newDerivedName);
        }
        return valueOf(derivedName);
    }
    
    /**
     * Falls back to true, with a warning, when the name has no registered base before its first
     * colon. The warning appears only once per distinct name, because valueOf registers the result
     * and later calls find it in the map.
     */
    private static boolean inferResetProperty(String name) {
        boolean result = true;
        Stat stat = getStatFromDerivedName(name);
        if (stat == null) {
            log.warn("Could not get Stat for derived name [" + name + "]." +
            " Defaulting resetEachMonth to [" + result + "]");
        } else {
            result = stat.resetEachMonth;
        }
        return result;
    }
    
    /**
     * Uses the same base lookup as inferResetProperty. A name with no registered base becomes
     * INCREMENTING, with a warning.
     */
    private static Type inferTypeProperty(String name) {
        Type result = Type.INCREMENTING;
        Stat stat = getStatFromDerivedName(name);
        if (stat == null) {
            log.warn("Could not get Stat for derived name [" + name + "]." +
            " Defaulting to type [" + result.name() + "]");
        } else {
            result = stat.type;
        }
        return result;
    }
    
    private static Stat getStatFromDerivedName(String fullName) {
        Stat result = null;
        int firstColonIdx = fullName.indexOf(':');
        // Greater than zero rejects both a missing colon (-1) and a leading colon (0), which would
        // give an empty base name. Only the text before the first colon is used. So
        // "COUNT_PAGES:a:b", a stat derived from a derived stat, still resolves to COUNT_PAGES.
        if (firstColonIdx > 0) {
            String name = fullName.substring(0, firstColonIdx);
            result = STAT_MAP.get(name);
        }
        return result;
    }
    
    public Type getType() {
        return this.type;
    }

    /**
     * Name, flag and type all feed the hash, matching the fields compared in equals. Registration
     * keeps one instance per name, so two equal stats are in practice the same instance. Name is
     * never null for a constructed Stat, so the null branches here and in equals do not arise.
     * 1231 and 1237 are the values Boolean.hashCode uses for true and false.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + (resetEachMonth ? 1231 : 1237);
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Stat other = (Stat) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (resetEachMonth != other.resetEachMonth)
            return false;
        if (type != other.type)
            return false;
        return true;
    }
    
}
