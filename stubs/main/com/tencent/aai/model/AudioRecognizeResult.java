// Stand-in for Tencent Cloud's real-time ASR SDK (com.tencent.aai, not served): one slice or segment
// result.
package com.tencent.aai.model;

public class AudioRecognizeResult {
    private final String text;
    private final int sliceType;

    public AudioRecognizeResult(String text, int sliceType) {
        this.text = text;
        this.sliceType = sliceType;
    }

    public String getText() {
        return text;
    }

    public int getSliceType() {
        return sliceType;
    }
}
