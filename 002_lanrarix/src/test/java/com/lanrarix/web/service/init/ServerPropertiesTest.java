package com.lanrarix.web.service.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.aws.s3.CloudStandIns;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * ServerProperties.init against the EC2 stand-in and s3rver (CloudStandIns).
 */
class ServerPropertiesTest {

    @AfterEach
    void restore() throws Exception {
        ServerProperties.shutdown();
        CloudStandIns.restore();
    }

    @Test
    void initResolvesHostRegionAndBucketsFromTheStandIns() throws Exception {
        CloudStandIns.use(CloudStandIns.SETTINGS);

        ServerProperties.init("S3RVER", "S3RVER");

        assertTrue(ServerProperties.isInitialised());
        assertEquals("i-0standin0000001", ServerProperties.getHostId());
        assertEquals("lanrarix-local-1", ServerProperties.getHostnameFriendly());
        assertEquals("eu-west-1", ServerProperties.getRegionNameAWS());
        assertEquals("a", ServerProperties.getRegionIdLanrarix());
        assertEquals(CloudStandIns.BUCKET_TEMPLATES, ServerProperties.getBucketNameTemplates());
        assertEquals(CloudStandIns.BUCKET_STORAGE, ServerProperties.getBucketNameStorage());
        assertEquals(CloudStandIns.BUCKET_CAPTURE, ServerProperties.getBucketNameCapture());
        assertEquals(CloudStandIns.BUCKET_PICKUP, ServerProperties.getBucketNamePickup());
    }

    @Test
    void bucketWithoutRequiredVersioningFailsTheInit() throws Exception {
        // Arrays.copyOf copies the outer array, so appending the versioning requirement for the
        // templates bucket leaves CloudStandIns.SETTINGS itself unchanged for other tests.
        String[][] settings = Arrays.copyOf(CloudStandIns.SETTINGS, CloudStandIns.SETTINGS.length + 1);
        settings[settings.length - 1] = new String[] {"s3.regions.bucket.requires.versioning.templates", "true"};
        CloudStandIns.use(settings);

        ServerProperties.init("S3RVER", "S3RVER");

        // The failed check is expected to show as isInitialised() returning false, not as an
        // exception from init.
        assertFalse(ServerProperties.isInitialised());
    }
}
