package com.lanrarix.aws.s3;

import com.lanrarix.web.service.init.ServiceProperties;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Settings that point the service at the cloud stand-ins of stubs/start-cloud-standins.sh (s3rver
 * on 127.0.0.1:4568, the EC2 stand-in on 127.0.0.1:4570), which is run here when they do not
 * answer. The settings are laid over the service's own for the time of a test class.
 */
public final class CloudStandIns {

    public static final String S3 = "http://127.0.0.1:4568";
    public static final String EC2 = "http://127.0.0.1:4570";
    public static final String BUCKET_TEMPLATES = "com.lanrarix.v1.a.local.templates";
    public static final String BUCKET_STORAGE = "com.lanrarix.v1.a.local.storage";
    public static final String BUCKET_CAPTURE = "com.lanrarix.v1.a.local.capture";
    public static final String BUCKET_PICKUP = "com.lanrarix.v1.a.local.pickup";
    public static final String BUCKET_EXTERNAL = "lanrarix-external";

    /** Cloud settings for the stand-ins; s3rver has no versioning or encryption. */
    public static final String[][] SETTINGS = {
        {"aws.accessKey", "S3RVER"}, {"aws.privateKey", "S3RVER"},
        {"aws.s3.endpoint", S3}, {"aws.s3.pathStyleAccess", "true"},
        {"aws.ec2.metadata.endpoint", EC2}, {"aws.ec2.endpoint", EC2},
        {"service.version.id", "1"},
        {"lanrarix.regions", "a=Europe"},
        {"lanrarix.regions.endPoints", "eu=Europe,EU,Dublin,a,http://127.0.0.1:8080/"},
        {"lanrarix.regions.awsMapping", "a=eu-west-1,US"},
        {"s3.regions.bucket.naming.version", "v1"}, {"s3.regions.bucket.naming.env", "local"},
        {"s3.regions.bucket.requires.versioning.templates", "false"},
        {"s3.regions.bucket.requires.versioning.storage", "false"},
        {"s3.regions.bucket.requires.encryption.templates", "false"},
        {"s3.regions.bucket.requires.encryption.storage", "false"},
        {"s3.regions.bucket.requires.encryption.capture", "false"},
        {"s3.regions.bucket.requires.encryption.pickup", "false"}};

    private static boolean wasInitialised;

    private CloudStandIns() {
    }

    /** Starts the stand-ins if needed and lays the settings over the service's own. */
    public static synchronized void use(String[][] settings) throws Exception {
        if (!answers(4568) || !answers(4570)) {
            File script = new File(repoDir(), "stubs/start-cloud-standins.sh");
            Process p = new ProcessBuilder("bash", script.getPath()).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("Unable to start the cloud stand-ins with " + script);
            }
        }
        wasInitialised = ServiceProperties.isInitialised();
        ServiceProperties.initOffline(settings);
        ServiceProperties.refresh();
    }

    /** Takes the settings of {@link #use} away again. */
    public static synchronized void restore() throws Exception {
        if (wasInitialised) {
            ServiceProperties.initOffline(null);
            ServiceProperties.refresh();
        } else {
            ServiceProperties.shutdown();
        }
    }

    private static boolean answers(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static File repoDir() {
        File here = new File("").getAbsoluteFile();
        return new File(here, "stubs").isDirectory() ? here : here.getParentFile();
    }
}
