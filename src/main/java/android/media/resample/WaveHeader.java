/*
 * Serialises the public fields, little-endian and in the order the WAV format fixes, into one
 * 44-byte header.
 */
package android.media.resample;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The 44-byte header of a PCM WAV file: RIFF chunk, "fmt " chunk and the "data" chunk header,
 * numbers little-endian. The caller fills the fields (see Pcm2Wav).
 */
public class WaveHeader {

    /** file size minus 8 */
    public int fileLength;
    public int FmtHdrLeth;
    public short FormatTag;
    public short Channels;
    public int SamplesPerSec;
    public int AvgBytesPerSec;
    public short BlockAlign;
    public short BitsPerSample;
    /** size of the PCM data that follows */
    public int DataHdrLeth;

    public byte[] getHeader() throws IOException {
        // The 44 bytes break down as 12 for RIFF, size and WAVE, 8 for the fmt id and size, 16 for
        // the format fields, and 8 for the data id and size.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(44);
        writeChars(bos, "RIFF");
        writeInt(bos, fileLength);
        writeChars(bos, "WAVE");
        writeChars(bos, "fmt ");
        writeInt(bos, FmtHdrLeth);
        writeShort(bos, FormatTag);
        writeShort(bos, Channels);
        writeInt(bos, SamplesPerSec);
        writeInt(bos, AvgBytesPerSec);
        writeShort(bos, BlockAlign);
        writeShort(bos, BitsPerSample);
        writeChars(bos, "data");
        writeInt(bos, DataHdrLeth);
        bos.flush();
        return bos.toByteArray();
    }

    /**
     * Takes an int so the short fields widen; only their low two bytes are written, so 2 gives 02
     * 00.
     */
    private void writeShort(ByteArrayOutputStream bos, int s) {
        bos.write(s & 0xff);
        bos.write((s >> 8) & 0xff);
    }

    private void writeInt(ByteArrayOutputStream bos, int n) {
        bos.write(n & 0xff);
        bos.write((n >> 8) & 0xff);
        bos.write((n >> 16) & 0xff);
        bos.write((n >> 24) & 0xff);
    }

    private void writeChars(ByteArrayOutputStream bos, String id) {
        for (int i = 0; i < id.length(); i++) {
            // ByteArrayOutputStream.write keeps only the low 8 bits of each char, so the ids must
            // be ASCII.
            bos.write(id.charAt(i));
        }
    }
}
