/*
 * Converts audio between raw PCM, WAV and AMR files, and writes AMR output as a six-byte header
 * followed by encoded frames. A caller that streams PCM in parts first writes the header with
 * CreateAmrFile, then calls the stream form of pcm2Amr once per part, because that method opens
 * the target in append mode and adds only frames. The WAV helpers hand the work to Pcm2Wav and log
 * any failure instead of throwing it.
 */
package android.media;

import android.media.resample.Pcm2Wav;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AmrEncoder {

	/**
	 * Opens the source file and hands it to the stream overload; errors are printed and swallowed,
	 * so the caller cannot tell whether any output was written.
	 */
	public static void pcm2Amr(String srcPath, String desPath){
        try {
            FileInputStream fis = new FileInputStream(srcPath);
            pcm2Amr(fis,desPath);
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	public static void pcm2Amr(InputStream ins, String desPath){
        try {
        	AmrInputStream amrInputStream = new AmrInputStream(ins);
			// Append mode puts the frames after whatever the file already holds, such as the
			// header from CreateAmrFile; no header is written here.
			OutputStream os=new FileOutputStream(desPath,true);
			
            byte[] buffer = new byte[4096];
            int len = 0;
            //将PCM转AMR的数据写入到本地; 0 means the encoder has no frame out yet, -1 the end
            while((len=amrInputStream.read(buffer))!=-1){
                os.write(buffer, 0, len);
            }
            os.close();
            amrInputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Creates or truncates the file so that it holds only the header; any I/O error is ignored
	 * silently.
	 */
	public static void CreateAmrFile(String amrPath) {
        try {
            int amrdata = 0x23;//"#"
			OutputStream fos=new FileOutputStream(amrPath);
			fos.write(amrdata);
            amrdata = 0x21;//"!"
			fos.write(amrdata);
			amrdata = 0x41;//"A"
			fos.write(amrdata);
			amrdata = 0x4D;//"M"
			fos.write(amrdata);
			amrdata = 0x52;//"R"
			fos.write(amrdata);
			amrdata = 0x0A;//"\n"
			fos.write(amrdata);
			fos.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }
	
    public static void pcm2wav(byte[] data, String wavFilePath) {  
		Pcm2Wav pcm2wav = new Pcm2Wav();
        try {
			pcm2wav.pcm2Wav(data, wavFilePath);
        } catch (Exception e) {  
            Log.e("asr", "pcm failed to convert into wav File:" + e.getMessage());  
        }  
	}
	
    public static void pcm2wav(String pcmFilePath, String wavFilePath) {  
		Pcm2Wav pcm2wav = new Pcm2Wav();
        try {
			pcm2wav.convertAudioFiles(pcmFilePath, wavFilePath);
        } catch (Exception e) {  
            Log.e("asr", "pcm failed to convert into wav File:" + e.getMessage());  
        }  
	}  
 
	/**
	 * Unlike the other methods, this one lets IOException reach the caller, and it writes the
	 * header itself into a truncated file before the frames, so one call yields a complete AMR
	 * file.
	 */
	public static void wav2amr(String wavFileName,String amrFileName) throws IOException{
        FileInputStream fis = new FileInputStream(wavFileName);
        AmrInputStream amrInputStream = new AmrInputStream(fis);
        File file = new File(amrFileName);
        file.createNewFile();
        OutputStream os=new FileOutputStream(file);

        byte[] buffer = new byte[1024];
        int len = 0;

        //添加amr文件头
        int amrdata = 0x23;//"#"
        os.write(amrdata);
        amrdata = 0x21;//"!"
        os.write(amrdata);
        amrdata = 0x41;//"A"
        os.write(amrdata);
        amrdata = 0x4D;//"M"
        os.write(amrdata);
        amrdata = 0x52;//"R"
        os.write(amrdata);
        amrdata = 0x0A;//"\n"
        os.write(amrdata);

        //将PCM转AMR的数据写入到本地
        while((len=amrInputStream.read(buffer))!=-1){
            os.write(buffer,0,len);
        }
        os.close();
        amrInputStream.close();
        Log.i("asr", "wav2amr success, amrPath = " + amrFileName);
    }
 }
