/*
 * Starts MainActivity under Robolectric before each test and drives the epoch_plugin channel as
 * Dart would, through StartExample's send and a Reply that idles the main looper until it is
 * answered. The tests cover routing, cleanTempFile deleting only inside filesDir/videoTemp, and a
 * real ffmpeg transcode of 1920x1080 down to 1280x720 while a second compress is refused. They
 * also cover path checks and the sizes logged under the VideoProcessor tag. Where size matters, a
 * 21 MiB file that is no video is described through ShadowMediaMetadataRetriever, so those runs
 * log their sizes and then end in COMPRESS_FAILED.
 */
package com.selbevik.washeng.waqu;

import static com.selbevik.washeng.waqu.StartExample.describe;
import static com.selbevik.washeng.waqu.StartExample.probe;
import static com.selbevik.washeng.waqu.StartExample.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.regex.Pattern;

/** Each job through the engine of a started MainActivity and its epoch_plugin channel. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;
    private File tempDir;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This is the folder compress writes into and the only place cleanTempFile will delete
        // from; it is not created here.
        tempDir = new File(activity.getFilesDir(), "videoTemp");
    }

    @Test
    public void startedAppAnswersOnTheChannel() throws Exception {
        assertEquals("com.selbevik.washeng.waqu", activity.getPackageName());
        String small = folder.newFile("small.mp4").getPath();
        // An empty file gets its own path back as the result rather than a path under videoTemp.
        assertEquals(small, call("compress", small).value);
        // An unknown name falls to the default branch, and Reply records notImplemented as its
        // code.
        assertEquals("notImplemented", call("rename", small).code);
    }

    @Test
    public void cleanTempFileDeletesOnlyInsideVideoTemp() throws Exception {
        File inside = new File(tempDir, "compress_a_1.mp4");
        File outside = new File(activity.getFilesDir(), "keep.mp4");
        assertTrue(tempDir.mkdirs() && inside.createNewFile() && outside.createNewFile());
        assertEquals(false, call("cleanTempFile", outside.getPath()).value);
        // A .. segment that leads out of videoTemp is refused as well, and keep.mp4 must survive
        // both calls.
        assertEquals(false, call("cleanTempFile", tempDir + "/../keep.mp4").value);
        assertTrue(outside.exists());
        assertEquals(true, call("cleanTempFile", inside.getPath()).value);
        assertFalse(inside.exists());
        // Deleting a file that is already gone still answers true, while an empty path answers
        // false.
        assertEquals(true, call("cleanTempFile", inside.getPath()).value);
        assertEquals(false, call("cleanTempFile", "").value);
    }

    @Test
    public void compressTranscodesALargeVideoOneAtATime() throws Exception {
        String video = new File(folder.getRoot(), "noise.mp4").getPath();
        // This needs ffmpeg on PATH: 4 s of full-frame noise at 45 Mbit/s aims at about 22.5 MB,
        // above the 20 MiB size that largeFile exceeds.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi",
                "-i", "color=s=1920x1080:d=4,noise=alls=100:allf=t",
                "-c:v", "libx264", "-preset", "ultrafast", "-b:v", "45M", video).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        // The shadow retriever knows nothing about a file until its width, height and bit rate are
        // added this way.
        describe(video);
        // send returns before the job ends, so the compress awaited on the next line meets the
        // running one and gets COMPRESS_BUSY.
        StartExample.Reply first = send(activity, "compress", video);
        assertEquals("COMPRESS_BUSY", call("compress", video).code);
        String output = (String) first.await().value;
        // Output is compress_<source name without extension>_<digits>.mp4, directly inside
        // videoTemp.
        assertTrue(output, output.matches(Pattern.quote(tempDir.getAbsolutePath()) + "/compress_noise_\\d+\\.mp4"));
        Map<String, String> probed = probe(output);
        // The 1920x1080 source must come out at 1280x720, read back from the output file by
        // ffprobe.
        assertEquals("1280x720", probed.get("width") + "x" + probed.get("height"));
    }

    @Test
    public void compressRejectsAnEmptyOrMissingPath() throws Exception {
        assertEquals("INVALID_FILE_PATH", call("compress", "").code);
        assertEquals("FILE_NOT_FOUND", call("compress", folder.getRoot() + "/none.mp4").code);
    }

    @Test
    public void rotatedSourceSwapsTheProcessorSize() throws Exception {
        // With rotation 90 the displayed size is 720x1280, but the processor gets the stored
        // 1280x720, because VideoProcessor.v scales unrotated frames; ffmpeg then rejects the fake
        // file.
        assertEquals("COMPRESS_FAILED", call("compress", largeSource(90)).code);
        assertTrue(managerLog().contains("output=720x1280, processorInput=1280x720"));
    }

    @Test
    public void listedAvcEncoderSetsTheSize() throws Exception {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        format.setString("alignment", "16x16");
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel3;
        // This encoder is the one the log must name, with Surface input, High profile at Level 3
        // and 16x16 alignment.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setProfileLevels(new CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        // Level 3 holds no 1280x720 at 24 fps: the size steps down by 75% at 16-pixel alignment.
        assertEquals("COMPRESS_FAILED", call("compress", largeSource(0)).code);
        assertTrue(managerLog().contains("AVC encoder: avc.encoder"));
        // Both sizes match because this source has rotation 0.
        assertTrue(managerLog().contains("output=720x384, processorInput=720x384"));
    }

    @Test
    public void sourceWithoutSizeFailsAndLeavesNoOutput() throws Exception {
        assertEquals("COMPRESS_FAILED", call("compress", largeFile()).code);
        // The failed job leaves videoTemp existing and empty; list() would give null if the folder
        // were missing, and the assertion would fail.
        assertArrayEquals(new String[0], tempDir.list());
    }

    /**
     * Sends the call and idles the main looper until its reply arrives, so it can't be used to
     * observe a job that is still running.
     */
    private StartExample.Reply call(String method, Object argument) throws InterruptedException {
        return send(activity, method, argument).await();
    }

    /** A file over 20 MiB that is no video: compress reads its config, then ffmpeg refuses it. */
    private String largeFile() throws IOException {
        File file = folder.newFile("large.mov");
        try (RandomAccessFile large = new RandomAccessFile(file, "rw")) {
            // 21 << 20 is 21 MiB, which is 22,020,096 bytes.
            large.setLength(21 << 20);
        }
        return file.getPath();
    }

    /** A large file that Android reads as a 1920x1080 video with the given rotation. */
    private String largeSource(int rotation) throws IOException {
        String path = largeFile();
        // The shadow retriever matches by path, so these values apply only to this file.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
        return path;
    }

    /** What the manager logged in this test. */
    private String managerLog() {
        // The manager's size and encoder lines are logged under the tag VideoProcessor.
        return ShadowLog.getLogsForTag("VideoProcessor").toString();
    }
}
