// Stand-in for Tencent Cloud's real-time ASR SDK (com.tencent.aai, not served): one recognition request,
// its audio source and the service parameters.
package com.tencent.aai.model;

import com.tencent.aai.audio.data.PcmAudioDataSource;

/**
 * Copies the Builder's audio source, engine model, VAD silence time and maximum speaking time into
 * a request.
 */
public class AudioRecognizeRequest {
    final PcmAudioDataSource source;
    final String engineModelType;
    final int vadSilenceTime;
    final int maxSpeakTime;

    private AudioRecognizeRequest(Builder b) {
        source = b.source;
        engineModelType = b.engineModelType;
        vadSilenceTime = b.vadSilenceTime;
        maxSpeakTime = b.maxSpeakTime;
    }

    public PcmAudioDataSource getPcmAudioDataSource() {
        return source;
    }

    /** "16k_zh", "8k_en", ...: the prefix gives the sample rate. */
    public String getEngineModelType() {
        return engineModelType;
    }

    public int getVadSilenceTime() {
        return vadSilenceTime;
    }

    public int getMaxSpeakTime() {
        return maxSpeakTime;
    }

    public static class Builder {
        private PcmAudioDataSource source;
        private String engineModelType = "16k_zh";
        /**
         * These six settings stay in the Builder and never reach the request, whereas the real SDK
         * sends them with the recognition request.
         */
        private int filterDirty, filterModal, filterPunc, convertNumMode = 1, needvad = 1, wordInfo;
        private int vadSilenceTime = 1000;
        private int maxSpeakTime = 60000;

        public Builder pcmAudioDataSource(PcmAudioDataSource source) {
            this.source = source;
            return this;
        }

        public Builder setEngineModelType(String type) {
            engineModelType = type;
            return this;
        }

        public Builder setFilterDirty(int v) {
            filterDirty = v;
            return this;
        }

        public Builder setFilterModal(int v) {
            filterModal = v;
            return this;
        }

        public Builder setFilterPunc(int v) {
            filterPunc = v;
            return this;
        }

        public Builder setConvert_num_mode(int v) {
            convertNumMode = v;
            return this;
        }

        public Builder setNeedvad(int v) {
            needvad = v;
            return this;
        }

        public Builder setVadSilenceTime(int ms) {
            vadSilenceTime = ms;
            return this;
        }

        public Builder setMaxSpeakTime(int ms) {
            maxSpeakTime = ms;
            return this;
        }

        public Builder setWordInfo(int v) {
            wordInfo = v;
            return this;
        }

        public AudioRecognizeRequest build() {
            return new AudioRecognizeRequest(this);
        }
    }
}
