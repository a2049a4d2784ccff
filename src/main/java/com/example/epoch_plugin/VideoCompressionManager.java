/*
 * Compresses videos of 20 MB or more into MP4 files in an app-private temp folder, and deletes
 * such files on request, answering through a Flutter MethodChannel result. compress checks the
 * path and size, claims a static busy flag and queues runCompression on one static worker thread.
 * runCompression gets its settings from readVideoConfig, which scales the display-oriented size
 * into a 1280x720 box, caps frame rate and bitrate, and fits the size to the first surface-capable
 * AVC encoder found. Worker results are posted back through a main-looper Handler, and the busy
 * flag is cleared on every path after it is claimed.
 */
package com.example.epoch_plugin;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;

import com.hw.videoprocessor.VideoProcessor;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoCompressionManager {
    /**
     * Bytes per mebibyte, so the 20 MB threshold below is 20,971,520 bytes.
     */
    private static final double MB = 1024.0 * 1024.0;
    /**
     * Files smaller than this are not compressed and their original path is returned as the
     * result.
     */
    private static final double COMPRESS_MIN_SIZE_MB = 20.0;
    private static final String TEMP_DIR_NAME = "videoTemp";
    private static final String TAG = "VideoProcessor";
    /**
     * Serves both as the bitrate used when metadata has none or a non-positive one, and as the
     * upper cap on the target bitrate.
     */
    private static final int FALLBACK_BITRATE = 2_000_000;
    /**
     * Default frame rate when metadata lacks a usable capture rate, and also the cap on the output
     * frame rate.
     */
    private static final int TARGET_FRAME_RATE = 24;
    /**
     * Limits how many 75% shrink steps are tried before the encoder's size support is checked one
     * final time.
     */
    private static final int MAX_RESOLUTION_STEPS = 4;
    /**
     * Together with MAX_SHORT_EDGE this defines the box the display-oriented size is scaled into;
     * videos already inside it keep scale 1.
     */
    private static final int MAX_LONG_EDGE = 1280;
    private static final int MAX_SHORT_EDGE = 720;

    /**
     * One static thread is shared by all instances, so cleanup and compression tasks run strictly
     * one after another in the order they were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(
            VideoCompressionManager::createWorkerThread
    );
    /**
     * Static, so the one-compression-at-a-time rule holds across every manager instance, not just
     * this one.
     */
    private static final AtomicBoolean compressing = new AtomicBoolean(false);

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public VideoCompressionManager(Context context) {
        // Only the application context is stored; it supplies the files directory and is handed to
        // VideoProcessor.
        appContext = context.getApplicationContext();
    }

    /**
     * An empty path answers false at once; otherwise deletion runs on the worker thread, so it
     * waits behind any compression already queued.
     */
    public void cleanTempFile(String targetFilePath, MethodChannel.Result result) {
        if (TextUtils.isEmpty(targetFilePath)) {
            result.success(false);
            return;
        }
        try {
            executor.execute(() -> deleteTempFile(targetFilePath, result));
        } catch (RuntimeException error) {
            Log.e(TAG, "提交视频临时文件清理任务失败", error);
            // Submission can fail with a RuntimeException, for example if the executor rejects the
            // task; that failure is answered directly on the calling thread.
            result.error("TEMP_FILE_CLEAN_TASK_REJECTED", errorMessage(error), null);
        }
    }

    /**
     * Checks run in order: empty path, missing file, size under the threshold, busy flag, temp
     * directory. Only the last two touch the busy flag, and each failing check answers the result
     * exactly once.
     */
    public void compress(String targetFilePath, MethodChannel.Result result) {
        if (TextUtils.isEmpty(targetFilePath)) {
            result.error("INVALID_FILE_PATH", "视频路径为空", null);
            return;
        }

        File sourceFile = new File(targetFilePath);
        if (!sourceFile.isFile()) {
            result.error("FILE_NOT_FOUND", "文件不存在", null);
            return;
        }

        double originalSizeMb = sourceFile.length() / MB;
        if (originalSizeMb < COMPRESS_MIN_SIZE_MB) {
            result.success(targetFilePath);
            return;
        }

        // Atomically claims the flag; a second call while a compression is running or queued gets
        // COMPRESS_BUSY instead of queuing behind it.
        if (!compressing.compareAndSet(false, true)) {
            result.error("COMPRESS_BUSY", "已有视频正在压缩，请稍后重试", null);
            return;
        }

        File tempDir = getTempDir();
        // Creation is attempted only when the folder is missing; a failure must release the flag
        // claimed just above, or later calls would stay busy.
        if (!tempDir.exists() && !tempDir.mkdirs()) {
            compressing.set(false);
            result.error("TEMP_DIR_CREATE_FAILED", "无法创建视频压缩目录", null);
            return;
        }

        String fileName = sourceFile.getName();
        // Strips only the last extension: "clip.video.mov" becomes "clip.video", and a name with
        // no dot is left as it is.
        String nameWithoutExt = fileName.replaceFirst("[.][^.]+$", "");
        // For that example the output is compress_clip.video_<millis>.mp4 inside the temp folder,
        // and the millisecond stamp keeps repeated compressions of one source apart.
        File dstFile = new File(tempDir, "compress_" + nameWithoutExt + '_' + System.currentTimeMillis() + ".mp4");

        try {
            executor.execute(() -> runCompression(sourceFile, dstFile, result));
        } catch (RuntimeException error) {
            // The task never reached runCompression, so its finally block will not clear the flag;
            // it is cleared here instead.
            compressing.set(false);
            Log.e(TAG, "提交视频压缩任务失败", error);
            result.error("COMPRESS_TASK_REJECTED", errorMessage(error), null);
        }
    }

    /**
     * Only files whose canonical path lies under the temp folder may be deleted; any other path
     * answers false without touching the file.
     */
    private void deleteTempFile(String targetFilePath, MethodChannel.Result result) {
        try {
            File targetFile = new File(targetFilePath);
            if (!isInTempDir(targetFile)) {
                postToMainThread(() -> result.success(false));
                return;
            }

            // A file that is already gone counts as deleted, so repeated cleanup of the same path
            // still answers true.
            boolean deleted = !targetFile.exists() || targetFile.delete();
            postToMainThread(() -> result.success(deleted));
        } catch (IOException error) {
            Log.e(TAG, "校验视频压缩临时文件失败", error);
            postToMainThread(() -> result.error("TEMP_FILE_CLEAN_FAILED", errorMessage(error), null));
        }
    }

    /**
     * Runs on the worker thread; every outcome is posted to the main looper, and the finally block
     * always releases the busy flag whether compression succeeded or failed.
     */
    private void runCompression(File sourceFile, File dstFile, MethodChannel.Result result) {
        boolean succeeded = false;
        try {
            CompressionConfig config = readVideoConfig(sourceFile.getAbsolutePath());
            Log.i(
                    TAG,
                    "compress config: source=" + config.sourceWidth + "x" + config.sourceHeight
                            + ", rotation=" + config.rotation
                            + ", sourceBitrate=" + config.sourceBitrate
                            + ", sourceFrameRate=" + config.sourceFrameRate
                            + ", output=" + config.outputWidth + "x" + config.outputHeight
                            + ", processorInput=" + config.processorWidth + "x" + config.processorHeight
                            + ", bitrate=" + config.bitrate
                            + ", frameRate=" + config.frameRate
            );

            // The chain receives the source and destination paths, the processor-oriented width
            // and height, the bitrate, the frame rate and logProgress as its progress callback.
            VideoProcessor.b(appContext)
                    .r(sourceFile.getAbsolutePath())
                    .u(dstFile.getAbsolutePath())
                    .t(config.processorWidth)
                    .s(config.processorHeight)
                    .p(config.bitrate)
                    .q(config.frameRate)
                    .w(VideoCompressionManager::logProgress)
                    .v();

            // The output is checked only after the chain returns; a missing or empty file is
            // treated as a failure even when no exception was thrown.
            if (!dstFile.isFile() || dstFile.length() <= 0) {
                throw new IllegalStateException("视频压缩完成但输出文件无效");
            }
            // Set only after the output check, so the finally block deletes partial output after
            // any exception, including the one thrown by that check.
            succeeded = true;

            postToMainThread(() -> result.success(dstFile.getAbsolutePath()));
        } catch (Exception error) {
            Log.e(TAG, "视频压缩失败", error);
            postToMainThread(() -> result.error("COMPRESS_FAILED", errorMessage(error), null));
        } finally {
            // 仅在压缩未成功时清理输出文件
            if (!succeeded && dstFile.exists() && !dstFile.delete()) {
                Log.w(TAG, "无法删除压缩失败的临时文件: " + dstFile);
            }
            compressing.set(false);
        }
    }

    /**
     * Reads size, rotation, bitrate and capture frame rate, replaces missing or invalid values
     * with defaults, then derives the output size, bitrate and frame rate; unreadable dimensions
     * throw, and the caller reports that as COMPRESS_FAILED.
     */
    private CompressionConfig readVideoConfig(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            int sourceWidth = parseIntOrDefault(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                    0
            );
            int sourceHeight = parseIntOrDefault(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),
                    0
            );
            int rotation = normalizeRotation(parseIntOrDefault(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION),
                    0
            ));
            int sourceBitrate = parseIntOrDefault(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE),
                    FALLBACK_BITRATE
            );
            float sourceFrameRate = parseFloatOrDefault(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE),
                    TARGET_FRAME_RATE
            );

            if (sourceWidth <= 0 || sourceHeight <= 0) {
                throw new IllegalArgumentException("无法读取视频宽高信息");
            }
            if (sourceBitrate <= 0) {
                sourceBitrate = FALLBACK_BITRATE;
            }
            if (Float.isNaN(sourceFrameRate) || Float.isInfinite(sourceFrameRate)
                    || sourceFrameRate <= 0) {
                sourceFrameRate = TARGET_FRAME_RATE;
            }

            // Only 90 and 270 swap the axes: 1440x2560 stored with rotation 90 is scaled as a
            // 2560x1440 display frame.
            boolean rotated = rotation == 90 || rotation == 270;
            int displayWidth = rotated ? sourceHeight : sourceWidth;
            int displayHeight = rotated ? sourceWidth : sourceHeight;
            // Takes the tighter of the long-edge and short-edge limits, never above 1; for
            // 2560x1440, 1280/2560 and 720/1440 both give 0.5, producing 1280x720.
            double scale = Math.min(
                    1.0,
                    Math.min(
                            MAX_LONG_EDGE / (double) Math.max(displayWidth, displayHeight),
                            MAX_SHORT_EDGE / (double) Math.min(displayWidth, displayHeight)
                    )
            );

            // Flooring keeps the result inside the box, and the minimum of 2 stops a very thin
            // video from collapsing to zero.
            int targetWidth = Math.max(2, (int) Math.floor(displayWidth * scale));
            int targetHeight = Math.max(2, (int) Math.floor(displayHeight * scale));
            // A 29.97 fps source rounds to 30 and is capped to 24; a 15 fps source stays at 15.
            int targetFrameRate = Math.max(1, Math.min(TARGET_FRAME_RATE, Math.round(sourceFrameRate)));
            // Never raises the bitrate: an 8 Mbps source gets 2,000,000, while a 1 Mbps source
            // keeps 1,000,000.
            int targetBitrate = Math.max(1, Math.min(sourceBitrate, FALLBACK_BITRATE));
            EncoderInfo encoderInfo = findAvcEncoder();

            if (encoderInfo != null) {
                targetWidth = alignDown(targetWidth, encoderInfo.widthAlignment);
                targetHeight = alignDown(targetHeight, encoderInfo.heightAlignment);
                // The capped bitrate is then forced into the encoder's reported range.
                targetBitrate = encoderInfo.bitrateRange.clamp(targetBitrate);

                // 编码器不支持时逐步缩小到 75%，最多尝试 MAX_RESOLUTION_STEPS 次。
                for (int step = 0; step < MAX_RESOLUTION_STEPS
                        && !isSizeAndRateSupported(
                        encoderInfo.capabilities,
                        targetWidth,
                        targetHeight,
                        targetFrameRate
                ); step++) {
                    // Each step floors to 75% and aligns down, never going below one alignment
                    // unit; at alignment 2, 1280x720 becomes 960x540.
                    targetWidth = alignDown(
                            Math.max(encoderInfo.widthAlignment, (int) Math.floor(targetWidth * 0.75)),
                            encoderInfo.widthAlignment
                    );
                    targetHeight = alignDown(
                            Math.max(encoderInfo.heightAlignment, (int) Math.floor(targetHeight * 0.75)),
                            encoderInfo.heightAlignment
                    );
                }

                // If the encoder still rejects the size and rate after the last step, the
                // compression fails here.
                if (!isSizeAndRateSupported(
                        encoderInfo.capabilities,
                        targetWidth,
                        targetHeight,
                        targetFrameRate
                )) {
                    throw new IllegalArgumentException(
                            "设备 AVC 编码器不支持目标规格: " + targetWidth + "x"
                                    + targetHeight + "@" + targetFrameRate
                    );
                }
                Log.i(TAG, "AVC encoder: " + encoderInfo.encoderName);
            } else {
                // 未取得编码器能力时按 2 像素对齐。
                targetWidth = alignDown(targetWidth, 2);
                targetHeight = alignDown(targetHeight, 2);
            }

            // Dimensions were computed in display orientation; for rotated sources they are
            // swapped back to the stored orientation before being passed to VideoProcessor.
            int processorWidth = rotated ? targetHeight : targetWidth;
            int processorHeight = rotated ? targetWidth : targetHeight;

            return new CompressionConfig(
                    sourceWidth,
                    sourceHeight,
                    rotation,
                    sourceBitrate,
                    sourceFrameRate,
                    targetWidth,
                    targetHeight,
                    processorWidth,
                    processorHeight,
                    targetBitrate,
                    targetFrameRate
            );
        } finally {
            try {
                // Release runs even when reading or validation threw, and a release error is only
                // logged so it cannot hide the original exception.
                retriever.release();
            } catch (Exception error) {
                Log.w(TAG, "释放 MediaMetadataRetriever 失败", error);
            }
        }
    }

    private int normalizeRotation(int rotation) {
        // Maps any integer into 0..359, so -90 becomes 270 and 450 becomes 90.
        return ((rotation % 360) + 360) % 360;
    }

    /**
     * Returns the first regular encoder that lists AVC, accepts surface input and reports video
     * capabilities; null when none matches or listing throws, which makes the caller fall back to
     * 2-pixel alignment.
     */
    private EncoderInfo findAvcEncoder() {
        try {
            MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                    .getCodecInfos();
            for (MediaCodecInfo codecInfo : codecInfos) {
                if (!codecInfo.isEncoder()) {
                    continue;
                }
                for (String type : codecInfo.getSupportedTypes()) {
                    if (!MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(type)) {
                        continue;
                    }
                    MediaCodecInfo.CodecCapabilities capabilities =
                            codecInfo.getCapabilitiesForType(type);
                    // Encoders lacking COLOR_FormatSurface are skipped even when they support AVC.
                    if (!hasSurfaceColorFormat(capabilities.colorFormats)) {
                        continue;
                    }
                    MediaCodecInfo.VideoCapabilities videoCapabilities =
                            capabilities.getVideoCapabilities();
                    if (videoCapabilities != null) {
                        return new EncoderInfo(
                                codecInfo.getName(),
                                videoCapabilities,
                                videoCapabilities.getBitrateRange(),
                                videoCapabilities.getWidthAlignment(),
                                videoCapabilities.getHeightAlignment()
                        );
                    }
                }
            }
        } catch (Exception error) {
            Log.w(TAG, "读取 AVC 编码器能力失败，使用通用参数", error);
        }
        return null;
    }

    private boolean hasSurfaceColorFormat(int[] colorFormats) {
        for (int colorFormat : colorFormats) {
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                return true;
            }
        }
        return false;
    }

    private boolean isSizeAndRateSupported(
            MediaCodecInfo.VideoCapabilities videoCapabilities,
            int width,
            int height,
            int frameRate
    ) {
        try {
            // An IllegalArgumentException from the capability check is treated as "unsupported",
            // so the shrink loop moves on rather than aborting.
            return videoCapabilities.areSizeAndRateSupported(width, height, frameRate);
        } catch (IllegalArgumentException unsupported) {
            return false;
        }
    }

    /**
     * Rounds down to a multiple of the alignment without going below it: alignDown(721, 16) is 720
     * and alignDown(5, 16) is 16; alignments of 0 or less act as 1.
     */
    private int alignDown(int value, int alignment) {
        int safeAlignment = Math.max(1, alignment);
        return Math.max(safeAlignment, value - (value % safeAlignment));
    }

    /**
     * Empty or unparsable metadata yields the fallback; NaN or infinite values still pass through
     * and are rejected by the caller.
     */
    private float parseFloatOrDefault(String value, float fallback) {
        if (TextUtils.isEmpty(value)) {
            return fallback;
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException error) {
            return fallback;
        }
    }

    private int parseIntOrDefault(String value, int fallback) {
        if (TextUtils.isEmpty(value)) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException error) {
            return fallback;
        }
    }

    private File getTempDir() {
        return new File(appContext.getFilesDir(), TEMP_DIR_NAME);
    }

    private boolean isInTempDir(File file) throws IOException {
        // The trailing separator stops a sibling such as "videoTempOld" from matching, and it also
        // excludes the temp folder itself.
        String tempDirPath = getTempDir().getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(tempDirPath);
    }

    private String errorMessage(Exception error) {
        String message = error.getMessage();
        // Falls back to the exception's simple class name, so Flutter never receives an empty
        // error message.
        return TextUtils.isEmpty(message) ? error.getClass().getSimpleName() : message;
    }

    private void postToMainThread(Runnable callback) {
        mainHandler.post(callback);
    }

    private static void logProgress(float progress) {
        Log.i(TAG, "progress: " + progress);
    }

    private static Thread createWorkerThread(Runnable runnable) {
        return new Thread(runnable, "VideoCompressionWorker");
    }

    /**
     * Immutable result of readVideoConfig; the source fields are used only for logging, while the
     * processor size, bitrate and frame rate drive compression.
     */
    private static final class CompressionConfig {
        final int sourceWidth;
        final int sourceHeight;
        final int rotation;
        final int sourceBitrate;
        final float sourceFrameRate;
        /**
         * Output size in display orientation; it equals the processor size unless rotation is 90
         * or 270.
         */
        final int outputWidth;
        final int outputHeight;
        final int processorWidth;
        final int processorHeight;
        final int bitrate;
        final int frameRate;

        CompressionConfig(
                int sourceWidth,
                int sourceHeight,
                int rotation,
                int sourceBitrate,
                float sourceFrameRate,
                int outputWidth,
                int outputHeight,
                int processorWidth,
                int processorHeight,
                int bitrate,
                int frameRate
        ) {
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
            this.rotation = rotation;
            this.sourceBitrate = sourceBitrate;
            this.sourceFrameRate = sourceFrameRate;
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;
            this.processorWidth = processorWidth;
            this.processorHeight = processorHeight;
            this.bitrate = bitrate;
            this.frameRate = frameRate;
        }
    }

    /**
     * Capabilities of the encoder chosen by findAvcEncoder, kept so the size loop can query it and
     * the bitrate can be clamped to its range.
     */
    private static final class EncoderInfo {
        final String encoderName;
        final MediaCodecInfo.VideoCapabilities capabilities;
        final Range<Integer> bitrateRange;
        final int widthAlignment;
        final int heightAlignment;

        EncoderInfo(
                String encoderName,
                MediaCodecInfo.VideoCapabilities capabilities,
                Range<Integer> bitrateRange,
                int widthAlignment,
                int heightAlignment
        ) {
            this.encoderName = encoderName;
            this.capabilities = capabilities;
            this.bitrateRange = bitrateRange;
            this.widthAlignment = widthAlignment;
            this.heightAlignment = heightAlignment;
        }
    }
}
