/*
 * Tests the S3Helper calls against a local S3 server that CloudStandIns starts and configures once
 * for the class, then restores after it. The tests cover uploading and downloading with coded
 * metadata, moving a folder between buckets, deleting a folder recursively, and a bucket that does
 * not exist. They also show how storage file ids map to keys of the form
 * environments/<env>/storage/<path>. Each test writes its source files into its own temporary
 * directory.
 */
package com.lanrarix.aws.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.web.service.common.Base64Coder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The aws.s3 layer against s3rver (CloudStandIns).
 */
class S3HelperTest {

    /**
     * JUnit makes a new empty directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void standIns() throws Exception {
        // Runs once before any test, since every test needs the configured S3 endpoint and
        // buckets.
        CloudStandIns.use(CloudStandIns.SETTINGS);
    }

    @AfterAll
    static void restore() throws Exception {
        CloudStandIns.restore();
    }

    private File file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    /**
     * The storage-bucket id for an environment; for example env 103 and "del/x.txt" give the key
     * environments/103/storage/del/x.txt.
     */
    private static S3FileId storageId(long envId, String path) throws InvalidParamException {
        return new S3FileId(S3FileIdFactory.S3OwnerType.ENVIRONMENT, S3FileIdFactory.S3FileType.STORAGE,
                CloudStandIns.BUCKET_STORAGE, envId, path);
    }

    /**
     * The content and the metadata value both hold non-ASCII letters, and the metadata also holds
     * a semicolon, so the round trip checks the coding in both directions.
     */
    @Test
    void uploadDownloadKeepsContentAndCodedMetadataThenDeleteMakesItNotFound() throws Exception {
        S3FileId id = storageId(101, "/docs/a.txt");
        S3Helper.uploadFile(id, file("a.txt", "Grüße"), new S3MetaData(Map.of("templateDescription", "Bücher; 1")),
                Base64Coder.getCoder(), null, false);

        File back = dir.resolve("back.txt").toFile();
        S3MetaData meta = S3Helper.downloadFile(id, back, Base64Coder.getCoder());
        assertEquals("Grüße", Files.readString(back.toPath()));
        assertEquals("Bücher; 1", meta.get("templateDescription"));

        // After the delete, downloading the same id must fail with the not-found exception and no
        // other.
        S3Helper.deleteFile(id);
        assertThrows(S3ReliabilityLayer.S3NotFoundException.class,
                () -> S3Helper.downloadFile(id, dir.resolve("gone.txt").toFile(), Base64Coder.getCoder()));
    }

    @Test
    void moveFolderToOtherBucketListsAndRemovesSources() throws Exception {
        File f = file("b.txt", "b");
        // The same local file goes under two keys, one in a subfolder, so the move has to cover
        // nested keys.
        S3Helper.uploadFile(CloudStandIns.BUCKET_EXTERNAL, "move/in/b.txt", f, true, true);
        S3Helper.uploadFile(CloudStandIns.BUCKET_EXTERNAL, "move/in/sub/c.txt", f, true, true);

        FromToList moved = S3Helper.moveFiles(CloudStandIns.BUCKET_EXTERNAL, "move/in", null,
                CloudStandIns.BUCKET_STORAGE, "environments/102/storage/out");

        // Two files give four elements; the list is printed if the size is wrong.
        assertEquals(4, moved.getAllElements().size(), moved.getAllElements().toString());
        assertTrue(moved.getAllElements().contains("environments/102/storage/out/sub/c.txt"));
        // Passes only if the moved file can be read under the target environment's storage prefix.
        S3Helper.downloadFile(storageId(102, "out/sub/c.txt"), dir.resolve("c.txt").toFile(), null);
        // The source prefix is empty after the move, so copying from it again fails.
        assertThrows(CopyRenameException.class, () -> S3Helper.copyFiles(CloudStandIns.BUCKET_EXTERNAL,
                "move/in", null, CloudStandIns.BUCKET_EXTERNAL, "move/again"));
    }

    @Test
    void deletePathRecursiveRemovesTheFolder() throws Exception {
        File f = file("d.txt", "d");
        S3Helper.uploadFile(storageId(103, "del/x.txt"), f, true);
        S3Helper.uploadFile(storageId(103, "del/y/z.txt"), f, true);

        // The trailing slash and the recursive flag delete everything under del/, including the
        // nested y/z.txt.
        String[] deleted = S3Helper.deletePath(storageId(103, "del/"), true);

        // The deleted keys come back as full bucket keys, in the order x.txt then y/z.txt.
        assertArrayEquals(new String[] {"environments/103/storage/del/x.txt",
            "environments/103/storage/del/y/z.txt"}, deleted);
        assertThrows(S3ReliabilityLayer.S3NotFoundException.class,
                () -> S3Helper.downloadFile(storageId(103, "del/x.txt"), dir.resolve("x.txt").toFile(), null));
    }

    @Test
    void unknownBucketIsNotFound() throws Exception {
        // A missing bucket is reported as not found, like a missing object.
        assertThrows(S3ReliabilityLayer.S3NotFoundException.class,
                () -> S3Helper.uploadFile("no-such-bucket", "a.txt", file("e.txt", "e"), true, false));
    }
}
