// Stand-in for the vendor's OpusManager (a JNI wrapper around libopus, not served by any registry).
// Same calls; decoding is done by the pure-Java Opus codec io.github.jaredmdobson:concentus.
package com.aiview.sound_record.recorder.opus;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class OpusManager {

    private static final Map<Long, Decoder> DECODERS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    private static final class Decoder {
        final OpusDecoder decoder;
        final int channels;

        Decoder(OpusDecoder decoder, int channels) {
            this.decoder = decoder;
            this.channels = channels;
        }
    }

    private OpusManager() {
    }

    /** Returns a handle for a new decoder, or 0 when the rate or channel count is not supported. */
    public static long createDecoder(int sampleRate, int channels) {
        try {
            long handle = NEXT_HANDLE.getAndIncrement();
            DECODERS.put(handle, new Decoder(new OpusDecoder(sampleRate, channels), channels));
            return handle;
        } catch (OpusException | IllegalArgumentException e) {
            return 0;
        }
    }

    /** Decodes one Opus packet into pcm (interleaved); returns samples per channel, negative on error. */
    public static int decode(long handle, byte[] opus, short[] pcm) {
        Decoder d = DECODERS.get(handle);
        if (d == null) return -1;
        try {
            return d.decoder.decode(opus, 0, opus.length, pcm, 0, pcm.length / d.channels, false);
        } catch (OpusException | RuntimeException e) {
            return -1;
        }
    }

    public static void destroyDecoder(long handle) {
        DECODERS.remove(handle);
    }
}
