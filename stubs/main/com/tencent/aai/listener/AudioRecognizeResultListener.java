// Stand-in for Tencent Cloud's real-time ASR SDK (com.tencent.aai, not served): recognition results.
package com.tencent.aai.listener;

import com.tencent.aai.exception.ClientException;
import com.tencent.aai.exception.ServerException;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.AudioRecognizeResult;

public interface AudioRecognizeResultListener {
    /** A partial result inside the current segment (sliceType 0 = segment start, 1 = in progress). */
    void onSliceSuccess(AudioRecognizeRequest request, AudioRecognizeResult result, int seq);

    /** The final result of one segment (sliceType 2). */
    void onSegmentSuccess(AudioRecognizeRequest request, AudioRecognizeResult result, int seq);

    /** The whole session's text, after stop. */
    void onSuccess(AudioRecognizeRequest request, String result);

    /** The session failed and has ended. */
    void onFailure(AudioRecognizeRequest request, ClientException clientException,
                   ServerException serverException, String response);
}
