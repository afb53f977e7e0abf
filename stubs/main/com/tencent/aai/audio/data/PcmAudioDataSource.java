// Stand-in for Tencent Cloud's real-time ASR SDK (com.tencent.aai, asr-realtime AAR; no registry serves
// it): the audio source interface that AAIClient reads PCM from.
package com.tencent.aai.audio.data;

public interface PcmAudioDataSource {
    /** Called once before the first read. */
    void start();

    /** Called when recognition stops. */
    void stop();

    /** Fills audioData with up to length 16-bit samples; returns the count, or -1 when exhausted. */
    int read(short[] audioData, int length);

    boolean isSetSaveAudioRecordFiles();
}
