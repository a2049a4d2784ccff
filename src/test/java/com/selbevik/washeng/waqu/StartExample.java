package com.selbevik.washeng.waqu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The start example: mvn -B test -Dtest=StartExample -Dvideo=PATH. It does the hosts' part: starts
 * MainActivity under Robolectric, tells Android the video's metadata as a device reads it (here
 * with Debian's ffprobe), and in Dart's place calls compress with PATH on the epoch_plugin channel,
 * then cleanTempFile with the path of its reply, printing both replies.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        String video = System.getProperty("video");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        describe(video);
        Reply compressed = send(activity, "compress", video).await();
        System.out.println("compress: " + compressed);
        System.out.println("cleanTempFile: " + send(activity, "cleanTempFile", compressed.value).await());
    }

    /** Tells MediaMetadataRetriever the video's width, height, clockwise rotation and bit rate. */
    static void describe(String video) throws IOException {
        Map<String, String> values = probe(video);
        // ffprobe gives the display rotation counterclockwise; Android reports it clockwise.
        values.computeIfPresent("rotation", (key, degrees) -> String.valueOf((360 - Integer.parseInt(degrees)) % 360));
        String[] names = {"width", "height", "rotation", "bit_rate"};
        int[] keys = {
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
                MediaMetadataRetriever.METADATA_KEY_BITRATE
        };
        for (int i = 0; i < keys.length; i++) {
            if (values.containsKey(names[i])) {
                ShadowMediaMetadataRetriever.addMetadata(video, keys[i], values.get(names[i]));
            }
        }
    }

    /** The first video stream's width, height and rotation, and the file's bit rate, by ffprobe. */
    static Map<String, String> probe(String video) throws IOException {
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height:stream_side_data=rotation:format=bit_rate",
                "-of", "default=nw=1", video).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Map<String, String> values = new HashMap<>();
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(ffprobe.getInputStream()))) {
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                String[] pair = line.split("=", 2);
                values.put(pair[0], pair[1]);
            }
        }
        return values;
    }

    /** Calls a method on the epoch_plugin channel of the activity's engine, as Dart does. */
    static Reply send(MainActivity activity, String method, Object argument) {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor()
                .send("epoch_plugin", new MethodCall(method, argument), reply);
        return reply;
    }

    static final class Reply implements MethodChannel.Result {
        Object value;
        String code;
        String message;
        private boolean answered;

        @Override
        public void success(Object result) {
            value = result;
            answered = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            answered = true;
        }

        @Override
        public void notImplemented() {
            code = "notImplemented";
            answered = true;
        }

        /** Replies come on the main looper: idles it until this one arrives. */
        Reply await() throws InterruptedException {
            for (int waited = 0; !answered; waited += 10) {
                assertTrue("no reply in 10 minutes", waited < 600_000);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }

        @Override
        public String toString() {
            return code == null ? String.valueOf(value) : code + ": " + message;
        }
    }
}
