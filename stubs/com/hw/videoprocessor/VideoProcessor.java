// Stand-in for the VideoProcessor library (served by no registry here), with only the members that
// VideoCompressionManager calls, under the short names that it calls. The transcoding itself is
// handed to Debian's ffmpeg; ffprobe gives the input's duration for the progress.
package com.hw.videoprocessor;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class VideoProcessor {
    public static Processor b(Context context) {
        return new Processor();
    }

    public interface ProgressListener {
        void onProgress(float progress);
    }

    public static final class Processor {
        private String input;
        private String output;
        private int width;
        private int height;
        private int bitrate;
        private int frameRate;
        private ProgressListener listener;

        public Processor r(String input) {
            this.input = input;
            return this;
        }

        public Processor u(String output) {
            this.output = output;
            return this;
        }

        public Processor t(int width) {
            this.width = width;
            return this;
        }

        public Processor s(int height) {
            this.height = height;
            return this;
        }

        public Processor p(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Processor q(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Processor w(ProgressListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Scales the coded (unrotated) frames to width x height and keeps the source's rotation,
         * as the size given is in the stored orientation. Throws with ffmpeg's last error line.
         */
        public void v() throws IOException, InterruptedException {
            double durationUs = duration() * 1_000_000;
            Process ffmpeg = new ProcessBuilder(
                    "ffmpeg", "-y", "-v", "error", "-nostats", "-progress", "pipe:1",
                    "-noautorotate", "-i", input,
                    "-vf", "scale=" + width + ":" + height, "-r", String.valueOf(frameRate),
                    "-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p",
                    "-b:v", String.valueOf(bitrate), "-c:a", "aac", output
            ).redirectErrorStream(true).start();
            String lastError = "";
            try (BufferedReader lines = reader(ffmpeg)) {
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    if (line.matches("out_time_us=\\d+")) {
                        if (listener != null && durationUs > 0) {
                            listener.onProgress((float) Math.min(1, Long.parseLong(line.substring(12)) / durationUs));
                        }
                    } else if (!line.matches("\\w+=.*")) {
                        lastError = line;
                    }
                }
            }
            int exitCode = ffmpeg.waitFor();
            if (exitCode != 0) {
                throw new IOException("ffmpeg exited with " + exitCode + ": " + lastError);
            }
        }

        /** The input's duration in seconds, or 0 when ffprobe can't tell it. */
        private double duration() {
            try (BufferedReader lines = reader(new ProcessBuilder("ffprobe", "-v", "error",
                    "-show_entries", "format=duration", "-of", "csv=p=0", input)
                    .redirectErrorStream(true).start())) {
                return Double.parseDouble(lines.readLine());
            } catch (IOException | RuntimeException unknown) {
                return 0;
            }
        }

        private static BufferedReader reader(Process process) {
            return new BufferedReader(new InputStreamReader(process.getInputStream()));
        }
    }
}
