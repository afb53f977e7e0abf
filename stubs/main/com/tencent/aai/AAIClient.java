// Stand-in for Tencent Cloud's real-time ASR SDK (com.tencent.aai.AAIClient; the asr-realtime AAR is
// not served by any registry). The real client streams the PCM to Tencent's recognition service; this
// one contacts nothing. It reads the request's PcmAudioDataSource in slices, reports each slice's level
// and finds speech segments by energy (a slice is voiced when its RMS level is above VOICE_RMS; a segment
// ends after the request's vadSilenceTime of unvoiced audio or at its maxSpeakTime). Each segment is
// reported as the SDK reports one: onSliceSuccess with sliceType 0 when it starts, onSegmentSuccess with
// sliceType 2 when it ends. There is no recogniser behind it, so the text is always empty, and a
// session that held speech ends in onFailure (ClientException CODE_NO_RECOGNISER, saying how much speech
// went untranscribed) rather than onSuccess; a session of silence ends in onSuccess with "".
package com.tencent.aai;

import android.content.Context;
import com.tencent.aai.audio.data.PcmAudioDataSource;
import com.tencent.aai.auth.LocalCredentialProvider;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.listener.AudioRecognizeStateListener;
import com.tencent.aai.log.AAILogger;
import com.tencent.aai.model.AudioRecognizeConfiguration;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.AudioRecognizeResult;

public class AAIClient {
    private static final String TAG = "AAIClient";
    /** RMS of a 16-bit slice above which it counts as voiced (about -36 dBFS). */
    static final double VOICE_RMS = 500;
    public static final int CODE_NO_RECOGNISER = -100;

    private final int appId;
    private volatile Session session;

    /**
     * Only appId is kept, and it is used just to name the worker thread. Both constructors ignore
     * context, projectId and the credentials, whereas the SDK uses the credentials to sign its
     * requests to the service.
     */
    public AAIClient(Context context, int appId, int projectId, String secretId, String secretKey, String token) {
        this.appId = appId;
    }

    public AAIClient(Context context, int appId, int projectId, String secretId, LocalCredentialProvider provider) {
        this.appId = appId;
    }

    /** Starts reading the request's audio on a thread of its own and returns. */
    public void startAudioRecognize(AudioRecognizeRequest request, AudioRecognizeResultListener resultListener,
                                    AudioRecognizeStateListener stateListener, AudioRecognizeConfiguration configuration) {
        Session s = new Session(request, resultListener, stateListener, configuration);
        Session old = session;
        session = s;
        if (old != null) old.stop();
        Thread t = new Thread(s::run, "AAIClient-" + appId);
        t.setDaemon(true);
        t.start();
    }

    public void stopAudioRecognize() {
        Session s = session;
        if (s != null) s.stop();
    }

    public void release() {
        Session s = session;
        session = null;
        if (s != null) s.stop();
    }

    private static final class Session {
        final AudioRecognizeRequest request;
        final AudioRecognizeResultListener results;
        final AudioRecognizeStateListener state;
        final AudioRecognizeConfiguration config;
        volatile boolean stopped;

        Session(AudioRecognizeRequest request, AudioRecognizeResultListener results,
                AudioRecognizeStateListener state, AudioRecognizeConfiguration config) {
            this.request = request;
            this.results = results;
            this.state = state;
            this.config = config;
        }

        void stop() {
            if (stopped) return;
            stopped = true;
            request.getPcmAudioDataSource().stop();
        }

        void run() {
            PcmAudioDataSource source = request.getPcmAudioDataSource();
            String engine = request.getEngineModelType();
            int rate = engine != null && engine.startsWith("8k") ? 8000 : 16000;
            int sliceMs = Math.max(10, config.getSliceTime());
            short[] slice = new short[rate * sliceMs / 1000];
            source.start();
            state.onStartRecord(request);

            int seq = 0, segments = 0;
            long voicedMs = 0, segmentMs = 0, silenceMs = 0, sinceVolumeMs = Long.MAX_VALUE / 2;
            boolean inSegment = false;
            while (true) {
                int n = source.read(slice, slice.length);
                if (n < 0) break;
                if (n == 0) continue;
                state.onNextAudioData(slice, n);
                double sum = 0;
                for (int i = 0; i < n; i++) sum += (double) slice[i] * slice[i];
                double rms = Math.sqrt(sum / n);
                long ms = n * 1000L / rate;

                sinceVolumeMs += ms;
                if (sinceVolumeMs >= config.getMinVolumeCallbackTime()) {
                    sinceVolumeMs = 0;
                    float db = (float) (20 * Math.log10(Math.max(rms, 1) / 32768.0));
                    state.onVoiceDb(db);
                    state.onVoiceVolume(request, (int) Math.max(0, Math.min(100, db + 90)));
                }

                boolean voiced = rms > VOICE_RMS;
                if (!inSegment && voiced) {
                    inSegment = true;
                    segmentMs = 0;
                    silenceMs = 0;
                    AAILogger.debug(TAG, "segment " + seq + " starts");
                    results.onSliceSuccess(request, new AudioRecognizeResult("", 0), seq);
                }
                if (inSegment) {
                    segmentMs += ms;
                    silenceMs = voiced ? 0 : silenceMs + ms;
                    if (voiced) voicedMs += ms;
                    if (silenceMs >= request.getVadSilenceTime() || segmentMs >= request.getMaxSpeakTime()) {
                        AAILogger.debug(TAG, "segment " + seq + " ends after " + segmentMs + " ms");
                        results.onSegmentSuccess(request, new AudioRecognizeResult("", 2), seq);
                        inSegment = false;
                        seq++;
                        segments++;
                    }
                }
            }
            if (inSegment) {
                results.onSegmentSuccess(request, new AudioRecognizeResult("", 2), seq);
                segments++;
            }
            stopped = true;
            state.onStopRecord(request);
            if (segments == 0) {
                results.onSuccess(request, "");
            } else {
                String msg = "no speech recogniser in this build: " + segments + " speech segment(s), "
                        + voicedMs + " ms of speech, not transcribed";
                AAILogger.info(TAG, msg);
                results.onFailure(request, new ClientException(CODE_NO_RECOGNISER, msg), null, null);
            }
        }
    }
}
