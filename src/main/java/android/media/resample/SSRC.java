/*
 * Halves the sample rate of 16-bit little-endian mono PCM. Bytes are paired into samples, each
 * sample enters a circular window, and on every second input the window is weighted by fixed
 * low-pass coefficients to give one output sample. The window, the sample count and any leftover
 * odd byte persist between downsample calls, so calls must run in order: isFirst first, isLast
 * last. finishDownsample separately loads a result file for getOutputBuffer.
 */
package android.media.resample;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sample rate converter for the voice recorder: 16 kHz 16-bit little-endian mono PCM to 8 kHz.
 * A Kaiser-windowed sinc low-pass (I0Bessel) removes what lies above the new Nyquist frequency,
 * then every second sample is kept. The recording comes in chunks: the filter state runs on from
 * one downsample call to the next, the first chunk starts it afresh and the last one flushes the
 * filter's delay, so the chunks join without clicks and the output is half as long as the input.
 */
public class SSRC {

    private static final String TAG = "SSRC";
    /** odd, so the filter's delay is a whole number of output samples */
    private static final int TAPS = 61;
    private static final int DELAY = (TAPS - 1) / 2;
    /** cut-off 3.7 kHz of the 16 kHz input, below the 4 kHz Nyquist frequency of the output */
    private static final double CUTOFF = 3700.0 / 16000.0;
    /** about 70 dB stop-band attenuation */
    private static final double KAISER_BETA = 7.0;

    /**
     * Normalised to sum 1 in the constructor, so a constant input comes out unchanged.
     */
    private final double[] coefficients = new double[TAPS];
    /** the last TAPS input samples, circular; pos is the slot of the newest */
    private final double[] window = new double[TAPS];
    private int pos;
    /** number of input samples taken since the start */
    private long count;
    /** a lone byte left over when a chunk ends in the middle of a sample */
    private int pendingByte = -1;
    private byte[] outputBuffer = new byte[0];

    public SSRC() throws IOException {
        double sum = 0;
        double i0Beta = I0Bessel.value(KAISER_BETA);
        for (int k = 0; k < TAPS; k++) {
            // t runs -30..30 around the centre tap, and r maps k onto -1..1 for the window.
            int t = k - DELAY;
            // At t = 0 the limit 2·CUTOFF, 0.4625, replaces the division by zero.
            double sinc = t == 0 ? 2 * CUTOFF : Math.sin(2 * Math.PI * CUTOFF * t) / (Math.PI * t);
            double r = 2.0 * k / (TAPS - 1) - 1;
            // At the centre r is 0, so the argument equals beta and the weight is exactly 1. At
            // both ends r is exactly ±1 and the weight becomes I0Bessel.value(0) divided by
            // I0Bessel.value(KAISER_BETA).
            double kaiser = I0Bessel.value(KAISER_BETA * Math.sqrt(1 - r * r)) / i0Beta;
            coefficients[k] = sinc * kaiser;
            sum += coefficients[k];
        }
        for (int k = 0; k < TAPS; k++) {
            coefficients[k] /= sum;
        }
        reset();
    }

    private void reset() {
        java.util.Arrays.fill(window, 0);
        pos = 0;
        count = 0;
        pendingByte = -1;
    }

    /**
     * Converts the chunk read from in and writes the 8 kHz samples to out. index is the chunk's
     * number (for the log).
     */
    public void downsample(int index, InputStream in, OutputStream out, boolean isFirst, boolean isLast)
            throws IOException {
        if (isFirst) {
            reset();
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int len = in.read(buf); len != -1; len = in.read(buf)) {
            for (int i = 0; i < len; i++) {
                int b = buf[i] & 0xff;
                // The first byte of a pair is the low byte and the second the high: 0x34 then 0x12
                // give 0x1234, and 0xff 0xff give -1 through the short cast. An odd-length chunk
                // leaves its last byte here for the next call.
                if (pendingByte < 0) {
                    pendingByte = b;
                } else {
                    push((short) (pendingByte | (b << 8)), result);
                    pendingByte = -1;
                }
            }
        }
        if (isLast) {
            // the input's last samples are still inside the filter: push silence through
            for (int i = 0; i < DELAY; i++) {
                push(0, result);
            }
            // This also drops a lone trailing byte, so the state is clear for the next recording.
            reset();
        }
        result.writeTo(out);
        Log.v(TAG, "chunk " + index + ": " + result.size() + " bytes out");
    }

    private void push(double sample, ByteArrayOutputStream result) {
        pos = (pos + 1) % TAPS;
        window[pos] = sample;
        // n counts from the start, so with DELAY 30 the outputs fall at n = 30, 32, and so on.
        // Example: 4 samples plus 30 flushed zeros give n = 0..33 and outputs at 30 and 32, which
        // is half the input.
        long n = count++;
        // output m is the filtered signal at input index 2m + DELAY
        if (n >= DELAY && ((n - DELAY) & 1) == 0) {
            double acc = 0;
            int p = pos;
            // Walks back from the newest slot, wrapping from 0 to TAPS-1. The coefficients are
            // symmetric, so the pairing order does not change the sum.
            for (int k = 0; k < TAPS; k++) {
                acc += coefficients[k] * window[p];
                p = p == 0 ? TAPS - 1 : p - 1;
            }
            long v = Math.round(acc);
            // Negative side lobes can push the sum past 16 bits, so it is clamped before the
            // little-endian bytes go out.
            if (v > Short.MAX_VALUE) {
                v = Short.MAX_VALUE;
            } else if (v < Short.MIN_VALUE) {
                v = Short.MIN_VALUE;
            }
            result.write((int) (v & 0xff));
            result.write((int) ((v >> 8) & 0xff));
        }
    }

    /**
     * Takes the converted samples from the file the last downsample call wrote; getOutputBuffer
     * then returns them.
     */
    public void finishDownsample(File file) throws IOException {
        // Reads the whole file into memory and replaces the previous buffer.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) file.length());
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[4096];
            for (int len = in.read(buf); len != -1; len = in.read(buf)) {
                bytes.write(buf, 0, len);
            }
        } finally {
            in.close();
        }
        outputBuffer = bytes.toByteArray();
    }

    public byte[] getOutputBuffer() {
        return outputBuffer;
    }
}
