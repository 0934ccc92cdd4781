/*
 * Wraps raw PCM bytes in a 44-byte WAV header describing 16-bit, mono, 16000 Hz PCM, taking the
 * bytes either from a PCM file or from an in-memory array. Both methods fill a WaveHeader the same
 * way, write its bytes first and then copy the sample data unchanged, so the data length must be
 * known before anything is written.
 */
package android.media.resample;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Pcm2Wav {

    /** 读取文件，并合成文件 */
    public void convertAudioFiles(String pcmFileName, String wavFileName) throws Exception {
        //输入流
        FileInputStream myInput = new FileInputStream(pcmFileName);
        //输出流
        FileOutputStream myOutWave = new FileOutputStream(wavFileName);
        //读取文件数据的缓冲区大小
        byte[] byteData = new byte[4096];

        //统计数据大小
        int myDataSize = 0;
        //循环读取进行统计
        for (int len = myInput.read(byteData); len != -1; len = myInput.read(byteData)) {
            // This first pass only counts bytes, because the header must hold the data size before
            // any data is written.
            myDataSize += len;
        }
        //关闭流
        myInput.close();

        //定义wav文件头对象
        WaveHeader myWavHeader = new WaveHeader();
        //完善头部信息
        myWavHeader.fileLength = myDataSize + 44 - 8;
        myWavHeader.FmtHdrLeth = 16;
        myWavHeader.BitsPerSample = 16;
        myWavHeader.Channels = 1;
        myWavHeader.FormatTag = 0x0001;
        myWavHeader.SamplesPerSec = 16000;
        // 1 channel × 16 bits / 8 = 2 bytes per frame, so AvgBytesPerSec below comes to 2 × 16000
        // = 32000.
        myWavHeader.BlockAlign = (short) (myWavHeader.Channels * myWavHeader.BitsPerSample / 8);
        myWavHeader.AvgBytesPerSec = myWavHeader.BlockAlign * myWavHeader.SamplesPerSec;
        myWavHeader.DataHdrLeth = myDataSize;

        byte[] headerBytes = myWavHeader.getHeader();

        // assert only checks when assertions are enabled; otherwise a header of any length is
        // written as is.
        assert headerBytes.length == 44;

        //写入wav文件头
        myOutWave.write(headerBytes, 0, headerBytes.length);

        //循环写入wav文件数据部分
        myInput = new FileInputStream(pcmFileName);
        // The counting pass consumed the first stream, so the file is reopened and copied in
        // 4096-byte reads after the header.
        for (int len = myInput.read(byteData); len != -1; len = myInput.read(byteData)) {
            //写入
            myOutWave.write(byteData, 0, len);
        }

        //关闭流
        myInput.close();
        myOutWave.close();
        System.out.println("Convert OK!");
    }

    /** 合成文件 */
    public void pcm2Wav(byte[] decodeData, String wavPath) throws Exception {

        //输出流
        FileOutputStream myOutWave = new FileOutputStream(wavPath);
        //wav数据大小
        int myDataSize = decodeData.length;
        //定义wav文件头对象
        WaveHeader myWavHeader = new WaveHeader();
        // Total file length minus its first 8 bytes: 1000 bytes of samples give 1000 + 36 = 1036.
        myWavHeader.fileLength = myDataSize + 44 - 8;
        myWavHeader.FmtHdrLeth = 16;
        myWavHeader.BitsPerSample = 16;
        myWavHeader.Channels = 1;
        myWavHeader.FormatTag = 0x0001;
        myWavHeader.SamplesPerSec = 16000;
        myWavHeader.BlockAlign = (short) (myWavHeader.Channels * myWavHeader.BitsPerSample / 8);
        myWavHeader.AvgBytesPerSec = myWavHeader.BlockAlign * myWavHeader.SamplesPerSec;
        myWavHeader.DataHdrLeth = myDataSize;

        byte[] headerBytes = myWavHeader.getHeader();

        assert headerBytes.length == 44;

        //先写入wav文件头
        myOutWave.write(headerBytes, 0, headerBytes.length);
        //写入wav文件的数据部分
        myOutWave.write(decodeData);

        //关闭输出流
        myOutWave.close();
        Log.i("asr", "pcm2Wav success!");
    }
}
