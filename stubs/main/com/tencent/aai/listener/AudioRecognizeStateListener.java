// Stand-in for Tencent Cloud's real-time ASR SDK (com.tencent.aai, not served): audio and session state.
package com.tencent.aai.listener;

import com.tencent.aai.model.AudioRecognizeRequest;

public interface AudioRecognizeStateListener {
    void onStartRecord(AudioRecognizeRequest request);

    void onStopRecord(AudioRecognizeRequest request);

    /** Each block of samples read from the data source. */
    void onNextAudioData(short[] audioDatas, int readBufferLength);

    void onSilentDetectTimeOut();

    /** Level of the latest slice in dB relative to full scale (0 is the loudest, silence is far below). */
    void onVoiceDb(float volumeDb);

    /** Level of the latest slice on a 0..100 scale. */
    void onVoiceVolume(AudioRecognizeRequest request, int volume);
}
