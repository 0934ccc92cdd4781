/*
 * Checks the SSRC downsampler and AmrEncoder's WAV wrapper under Robolectric. Sine tones are built
 * as 16 kHz PCM, fed chunk by chunk through one SSRC, and the joined output is judged by its
 * length and RMS level. A separate step wraps a raw tone as WAV and checks the header bytes.
 */
package android.media.resample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AmrEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SSRCTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** one second of a 16 kHz 16-bit little-endian tone */
    private static byte[] tone(double hz, int amplitude) {
        // One second is 16000 samples of two bytes each, so 32000 bytes.
        byte[] pcm = new byte[16000 * 2];
        for (int i = 0; i < 16000; i++) {
            int v = (int) Math.round(amplitude * Math.sin(2 * Math.PI * hz * i / 16000));
            // The low byte comes first, then the high byte taken by an arithmetic shift, so
            // negative samples keep their sign in the high byte.
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    /** resamples in 20 KiB chunks through a temp file, the way Audio2TextManager does */
    private byte[] resample(byte[] pcm) throws Exception {
        SSRC ssrc = new SSRC();
        File temp = tmp.newFile();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        int unit = 20 * 1024;
        // With 32000 input bytes and 20480-byte units this runs twice: index 1 at offset 0 with
        // the first flag set, then index 2 over the last 11520 bytes with the last flag set.
        for (int off = 0, index = 1; off < pcm.length; off += unit, index++) {
            byte[] chunk = Arrays.copyOfRange(pcm, off, Math.min(pcm.length, off + unit));
            // A new FileOutputStream truncates temp, so each chunk's output is written into an
            // empty file before finishDownsample and getOutputBuffer are called for it.
            FileOutputStream os = new FileOutputStream(temp);
            ssrc.downsample(index, new ByteArrayInputStream(chunk), os, off == 0, off + unit >= pcm.length);
            os.close();
            ssrc.finishDownsample(temp);
            all.write(ssrc.getOutputBuffer());
        }
        return all.toByteArray();
    }

    private static double rms(byte[] pcm, int fromSample) {
        double sum = 0;
        int n = 0;
        // The shift sign-extends the high byte and the short cast folds the pair back into a
        // signed sample; n counts samples, so a start past the end gives 0/0, which is NaN.
        for (int i = fromSample * 2; i + 1 < pcm.length; i += 2, n++) {
            double v = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += v * v;
        }
        return Math.sqrt(sum / n);
    }

    @Test
    public void resamplesToneAndWrapsWav() throws Exception {
        byte[] pass = resample(tone(1000, 10000));
        // Halving 16 kHz to 8 kHz turns 32000 input bytes into 16000.
        assertEquals(8000 * 2, pass.length);
        // the 1 kHz tone keeps its level (10000 / sqrt 2), a 6 kHz one is removed
        assertEquals(7071, rms(pass, 100), 150);
        // 6 kHz lies above the 4 kHz limit of an 8 kHz output, so its level must fall below 100.
        assertTrue(rms(resample(tone(6000, 10000)), 100) < 100);

        // AmrEncoder.pcm2Amr needs the framework's AmrInputStream, whose MediaCodec AMR-NB encoder
        // exists only on a device (under Robolectric it is "not open"), so the AMR step is not
        // tested here. The WAV wrapping of the same PCM (WaveHeader) is:
        File wav = tmp.newFile("tone.wav");
        byte[] pcm = tone(1000, 10000);
        AmrEncoder.pcm2wav(pcm, wav.getPath());
        byte[] data = Files.readAllBytes(wav.toPath());
        assertEquals(44 + pcm.length, data.length);
        assertArrayEquals("RIFF".getBytes("US-ASCII"), Arrays.copyOfRange(data, 0, 4));
        assertArrayEquals("WAVEfmt ".getBytes("US-ASCII"), Arrays.copyOfRange(data, 8, 16));
        assertArrayEquals(new byte[]{(byte) 0x80, 0x3e, 0, 0}, Arrays.copyOfRange(data, 24, 28)); // 16000
        assertArrayEquals("data".getBytes("US-ASCII"), Arrays.copyOfRange(data, 36, 40));
        assertArrayEquals(new byte[]{0, 0x7d, 0, 0}, Arrays.copyOfRange(data, 40, 44)); // 32000
    }
}
