// Stand-in for Tencent Cloud's real-time ASR SDK (com.tencent.aai, not served): how audio is sliced and
// how often the volume is reported.
package com.tencent.aai.model;

public class AudioRecognizeConfiguration {
    final int sliceTime;
    final boolean compress;
    final boolean silentDetectTimeOut;
    final int minVolumeCallbackTime;

    private AudioRecognizeConfiguration(Builder b) {
        sliceTime = b.sliceTime;
        compress = b.compress;
        silentDetectTimeOut = b.silentDetectTimeOut;
        minVolumeCallbackTime = b.minVolumeCallbackTime;
    }

    public int getSliceTime() {
        return sliceTime;
    }

    public int getMinVolumeCallbackTime() {
        return minVolumeCallbackTime;
    }

    public static class Builder {
        private int sliceTime = 40;
        private boolean compress;
        /**
         * Stored but never read. This stub's AAIClient never calls onSilentDetectTimeOut, whereas
         * the SDK, with this on, reports a silence timeout through it.
         */
        private boolean silentDetectTimeOut = true;
        private int minVolumeCallbackTime = 80;

        public Builder sliceTime(int ms) {
            sliceTime = ms;
            return this;
        }

        public Builder isCompress(boolean compress) {
            this.compress = compress;
            return this;
        }

        public Builder setSilentDetectTimeOut(boolean on) {
            silentDetectTimeOut = on;
            return this;
        }

        public Builder minVolumeCallbackTime(int ms) {
            minVolumeCallbackTime = ms;
            return this;
        }

        public AudioRecognizeConfiguration build() {
            return new AudioRecognizeConfiguration(this);
        }
    }
}
