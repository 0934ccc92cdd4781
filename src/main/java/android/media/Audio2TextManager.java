/*
 * Records speech through NlsClient, which handles recognition while the raw recorded bytes arrive
 * through the stage listener, and turns the same audio into an AMR file. Bytes are gathered in
 * UNIT-sized chunks, and each chunk is queued to a background thread that resamples it with SSRC
 * and appends AMR frames to the file whose header StartRecording wrote. When recording stops, the
 * leftover bytes go out as a last chunk, and checkResampleState polls until every queued chunk is
 * done and recognition has stopped. It then reports the path, whole seconds and recognized text,
 * or an error code, to the IWxCallback. Calls go: construct, StartRecording, then StopRecording or
 * cancelRecording.
 */
package android.media;

import android.media.resample.SSRC;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.alibaba.idst.nls.NlsClient;
import com.alibaba.idst.nls.NlsListener;
import com.alibaba.idst.nls.StageListener;
import com.alibaba.idst.nls.internal.protocol.NlsRequest;
import com.alibaba.idst.nls.internal.protocol.NlsRequestProto;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.wxlib.config.StorageConstant;
import com.alibaba.wxlib.util.SysUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class Audio2TextManager {
    private final static String TAG = "asr";
    public ByteArrayOutputStream mOutputStream;
    private NlsClient mNlsClient;
    private NlsRequest mNlsRequest;
    private IWxCallback mCallback;
    private int mMaxTime;
    private int mMinTime;
    private int mVolumePeriod;
    private int mVolume;
    /**
     * True only until the first chunk is queued after StartRecording; it becomes the isFist flag
     * of that one resample task.
     */
    private boolean mIsFist;

    /**
     * Built on the constructing thread, so it posts to that thread's looper; checkResampleState
     * runs there, apart from the resample work.
     */
    private Handler mHandler = new Handler();
    private boolean mIsCancel = false;

    public static String mRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "record" + File.separator;

    public Audio2TextManager(IWxCallback callback, long maxTime, long minTime, long periodTime) {
        // If building the request throws, the constructor logs and returns before the callback,
        // the limits, the client and the resample thread are set up.
        try {
            mNlsRequest = initNlsRequest();

        } catch (Exception e) {
            WxLog.e(TAG, e.getMessage());
            return;

        }
        mCallback = callback;
        mMaxTime = (int) maxTime;
        mMinTime = (int) minTime;
        mVolumePeriod = (int) periodTime;

        initManager();
        //create folder
        new File(mRootPath).mkdirs();

        HandlerThread thread = new HandlerThread("Resample");
        thread.start();
        mResampleHandler = new Handler(thread.getLooper());
    }

    private int mIndex = 0;
    /**
     * The capacity equals UNIT, so a chunk never exceeds 20 KiB; onByteVoiceData splits incoming
     * data to fit the space that is left.
     */
    private ByteBuffer mByteBuffer = ByteBuffer.allocate(UNIT);
    private String mTempPcmPath = StorageConstant.getFilePath() + File.separator + "tempPcm";
    private String mAmrPath;
    private String mText;
    private long mStartRecording;
    private long mFinishRecording;
    private long mFinishTransfer;

    private boolean mIsFinishRecognizing;
    private NlsListener mRecognizeListener = new NlsListener() {
        @Override
        public void onRecognizingResult(int status, RecognizedResult result) {
            // Status 0 sets mText only when the JSON reports finish equal to 1 and carries a
            // result, so partial results are ignored and mText keeps the empty value set in
            // StartRecording; other statuses are only logged.
            switch (status) {
                case 0:
                    WxLog.i(TAG, "[demo]  callback onRecognizResult " + result.asr_out);
                    try {
                        JSONObject objResult = new JSONObject(result.asr_out);
                        if (objResult != null && objResult.has("finish")
                                && objResult.getInt("finish") == 1 && objResult.has("result")) {
                            mText = objResult.getString("result");
                        }
                    } catch (JSONException e) {
                        WxLog.w(TAG, "JSONException, " + e.getMessage());
                    }
                    break;
                case 1:
                    WxLog.i(TAG, "recognizer error");
                    break;
                case 2:
                    WxLog.i(TAG, "recording error");
                    break;
                case 4:
                    WxLog.i(TAG,"nothing");
                    break;
                default:
                    break;
            }
        }
    };
    private StageListener mStageListener = new StageListener() {
        @Override
        public void onStartRecognizing(NlsClient recognizer) {
            super.onStartRecognizing(recognizer);
            Log.i(TAG, "[demo]  callback onStartRecognizing ");

        }

        @Override
        public void onStopRecognizing(NlsClient recognizer) {
            super.onStopRecognizing(recognizer);
            Log.i(TAG, "[demo]  callback onStopRecognizing ");
            // This flag is one of the two conditions checkResampleState waits for.
            mIsFinishRecognizing = true;
        }

        @Override
        public void onStartRecording(NlsClient recognizer) {
            super.onStartRecording(recognizer);
            Log.i(TAG, "[demo]  callback onStartRecording ");
            mStartRecording = System.currentTimeMillis();
        }

        @Override
        public void onStopRecording(NlsClient recognizer) {
            super.onStopRecording(recognizer);
            mFinishRecording = System.currentTimeMillis();
            Log.e(TAG, "[demo]  callback onStopRecording ");

            if (recognizer.getObject() == null || recognizer.getObject().length == 0) { //没有录到数据，录音可能被系统禁止
                // Returning here skips the final downSample and never starts checkResampleState,
                // so -4 is the only callback for this recording.
                if (mCallback != null) {
                    mCallback.onError(-4, "system forbidden record");
                }
                return;
            }

            Log.e(TAG, "[demo]  callback onStopRecording, dataLen = " + recognizer.getObject().length);
            // Flushes what is left in mByteBuffer, which may be less than UNIT bytes, as the last
            // task; isLast makes sure its PCM is encoded.
            downSample(false, true);

            // Removing before posting keeps a single polling chain even if this callback fires
            // more than once.
            mHandler.removeCallbacks(checkResampleState);
            mHandler.post(checkResampleState);
        }

        @Override
        public void onVoiceVolume(int volume) {
            super.onVoiceVolume(volume);
            // Example: a reported volume of 90 is stored as 30.
            mVolume = volume / 3;
            if (mCallback != null) {
                // Progress is the elapsed whole seconds since onStartRecording: 3500 ms gives 3.
                mCallback.onProgress((int) (System.currentTimeMillis() - mStartRecording) / 1000);
            }
        }


        public void onVoiceData(short[] vol, int length) {
            Log.e(TAG, "onVoiceData, length = " + length);
        }

        public void onByteVoiceData(byte[] buffer, int length) {
            Log.e(TAG, "onByteVoiceData, length = " + length);
            if (buffer == null) {
                return;
            }

            // The first length bytes are stored in pieces that fit the space left in the buffer.
            int offset = 0;
            while (offset < length) {
                // Example: with 19000 bytes held and length 3000, count is min(3000, 1480) = 1480,
                // which fills the buffer and queues a task; the next pass stores the remaining
                // 1520 bytes in the emptied buffer.
                int count = Math.min(length - offset, mByteBuffer.remaining());
                mByteBuffer.put(buffer, offset, count);
                offset += count;
                mIndex += count;
                // A resample task is queued once UNIT bytes (20 KiB) have accumulated since
                // the last one.
                if (mIndex >= UNIT) {
                    // The flag is read before the call and cleared after it, so only the first
                    // task gets isFist true.
                    boolean isFist = mIsFist;
                    downSample(isFist, false);
                    mIsFist = false;
                }
            }
        }
    };

    private void downSample(boolean isFist, boolean isLast) {
        mIndex = 0;

        // position() is the number of bytes written since the last clear; clear() rewinds to 0 so
        // that get copies exactly those bytes, and the second clear readies the buffer for new
        // writes.
        int bufferCapacity = mByteBuffer.position();
        byte[] buffer = new byte[bufferCapacity];
        mByteBuffer.clear();
        mByteBuffer.get(buffer, 0, bufferCapacity);
        Log.e(TAG, "bufferCapacity = " + mByteBuffer.capacity() + ", buffer = " + buffer.length);
        mByteBuffer.clear();

        // Resampling runs on the single "Resample" thread, so tasks run one at a time in posting
        // order and mPcmBuffer and the temp file are touched only there. mTaskIndex is counted
        // here when the task is queued, so checkResampleState sees it as pending at once.
        final int taskIndex = ++mTaskIndex;
        mResampleHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // mTaskIndex equal to mFinishTaskIndex is read as all work done.
                    Log.e(TAG, "start SSRC, index = " + taskIndex);
                    ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                    OutputStream os = new FileOutputStream(mTempPcmPath);
                    // The downsampled chunk is written to the temp file, that file is passed to
                    // finishDownsample, and getOutputBuffer then supplies the bytes appended to
                    // mPcmBuffer.
                    mSSRC.downsample(taskIndex, bais, os, isFist, isLast);
                    os.close();

                    File tempFile = new File(mTempPcmPath);
                    mSSRC.finishDownsample(tempFile);

                    byte[] data = mSSRC.getOutputBuffer();
                    Log.e(TAG, "finish SSRC, index = " + taskIndex + ", byteLen = " + data.length);
                    mPcmBuffer.write(data, 0, data.length);

                    // 第一块、奇数块和最后一块时把累计的PCM编码追加到AMR文件
                    if (isFist || taskIndex % 2 == 1 || isLast) {
                        // Example for six tasks with task 6 last: task 1 is encoded alone, 2 with
                        // 3, 4 with 5, and 6 alone; reset() empties the buffer after each encode.
                        InputStream ins = new ByteArrayInputStream(mPcmBuffer.toByteArray());
                        AmrEncoder.pcm2Amr(ins, mAmrPath);
                        mPcmBuffer.reset();
                    }

                    // The count rises only on success; if a step throws, the two counters never
                    // match again, so checkResampleState ends with -2 after its timeout, or keeps
                    // polling when IMChannel.DEBUG is set.
                    mFinishTaskIndex++;
                    Log.e(TAG, "finish pcm2Amr, index = " + mFinishTaskIndex);
                } catch (Exception e) {
                    Log.e(TAG, "resample error", e);
                }
            }
        });

        try {
            // The unresampled bytes are also kept in mOutputStream, which grows by every chunk for
            // the whole recording.
            mOutputStream.write(buffer);
        } catch (IOException e) {
        }
    }

    /**
     * Both counters restart at 0 in StartRecording; mTaskIndex counts queued tasks and
     * mFinishTaskIndex counts tasks that completed without error.
     */
    private volatile int mTaskIndex;
    private volatile int mFinishTaskIndex;
    /**
     * Holds resampled PCM waiting to be encoded, at most two tasks' output at a time.
     */
    private ByteArrayOutputStream mPcmBuffer;
    private Handler mResampleHandler;
    private SSRC mSSRC;
    /* Number of recorded bytes collected before each resample task */
    public final static int UNIT = 20 * 1024;

    private void initManager() {
        mNlsRequest.setApp_key("nls-service-streaming");

        //设置识别语言代码
        mNlsRequest.setAsr_sc("opu");
        //打印SDK Log
        NlsClient.openLog(true);

        //配置应用上下文
        NlsClient.configure(SysUtil.getApplication());
        //实例化SDK
        mNlsClient = NlsClient.newInstance(SysUtil.getApplication(), mRecognizeListener, mStageListener, mNlsRequest);

        mNlsClient.setMaxRecordTime(mMaxTime);
        mNlsClient.setMinRecordTime(mMinTime);
        mNlsClient.setMinVoiceValueInterval(mVolumePeriod);
        mNlsClient.setMaxStallTime(1000);
        mNlsClient.setRecordAutoStop(false);

        // The path is fixed once per manager, so every StartRecording reuses it and CreateAmrFile
        // truncates the previous recording.
        mAmrPath = StorageConstant.getFilePath() + File.separator + "record_" + System.currentTimeMillis();
    }

    /***
     * Start talk
     */
    public void StartRecording() {
        // Removes the scratch file left by an earlier session.
        File file = new File(mTempPcmPath);
        if (file.exists()) {
            file.delete();
        }

        mOutputStream = new ByteArrayOutputStream(64 * 1024);
        mOutputStream.reset();

        mPcmBuffer = new ByteArrayOutputStream(64 * 1024);
        mPcmBuffer.reset();

        // Per-session state is reset before mNlsClient.start(), so callbacks from the new session
        // see fresh counters, fresh buffers, a new SSRC and an AMR file holding only the header.
        mIsFist = true;
        mIsCancel = false;
        try {
            mSSRC = new SSRC();
        } catch (IOException e) {
        }
        AmrEncoder.CreateAmrFile(mAmrPath);
        mTaskIndex = 0;
        mFinishTaskIndex = 0;

        mText = "";
        mNlsRequest.authorize("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");
        mNlsClient.start();
        mIsFinishRecognizing = false;
    }

    public void StopRecording() {
        // Nothing is returned here; the result reaches the caller through the callback once
        // checkResampleState completes.
        mNlsClient.stop();
        WxLog.i(TAG, "StopRecording");
    }

    public void cancelRecording() {
        // Besides deleting the AMR file, this sets mIsCancel, which makes the next
        // checkResampleState run stop polling and clear the flag without calling back.
        mNlsClient.cancel();
        File file = new File(mAmrPath);
        if (file.exists()) {
            file.delete();
        }
        mIsCancel = true;
    }

    public int getVolume() {
        return mVolume;
    }

    /**
     * Counts polling runs; with the 100 ms delay, 20 runs come to about two seconds before the
     * timeout branch.
     */
    private int times = 0;
    Runnable checkResampleState = new Runnable() {
        @Override
        public void run() {
            if (mIsCancel) {
                mHandler.removeCallbacks(this);
                mIsCancel = false;
                return;
            }
            Log.v(TAG, "checkResampleState, times = " + times);
            // Done means every queued task has finished and onStopRecognizing has been seen.
            boolean isFinishResample = (mTaskIndex == mFinishTaskIndex);
            if (isFinishResample && mIsFinishRecognizing) {
                mHandler.removeCallbacks(this);
                times = 0;

                mFinishTransfer = System.currentTimeMillis();

                long recordTime = mFinishRecording - mStartRecording;
                long diffTime = mFinishTransfer - mFinishRecording;
                WxLog.e(TAG,"finish pcm2Amr, recordTime = " + recordTime + "ms, transferTime = " + diffTime + "ms");

                if (mCallback != null) {
                    Log.e(TAG, "callback------1");

                    // The cast applies to recordTime before the division, so 4700 ms reports 4
                    // seconds; anything under 1000 ms is reported as error -3 instead.
                    if (recordTime < 1000) {
                        mCallback.onError(-3, "record too short");
                    } else {
                        int time = (int) recordTime / 1000;
                        mCallback.onSuccess(mAmrPath, time, mText);
                    }
                }
            } else if (times >= 20 && !IMChannel.DEBUG) {
                times = 0;
                mHandler.removeCallbacks(this);

                if (mCallback != null) {
                    if (isFinishResample) {
                        //转码成功，但识别失败
                        long recordTime = mFinishRecording - mStartRecording;
                        if (recordTime < 1000) {
                            mCallback.onError(-3, "record too short");
                        } else {
                            int time = (int) recordTime / 1000;
                            mCallback.onSuccess(mAmrPath, time, mText);
                        }
                        Log.e(TAG, "callback-------2");
                    } else {
                        mCallback.onError(-2, "recognizing error");
                    }
                }
            } else {
                // Not done yet, so check again in 100 ms.
                mHandler.postDelayed(this, 100l);
            }
            // Every run is counted, including a terminal run that has just reset the count.
            times++;
        }
    };

    /**
     * Wraps a request proto that carries a fixed app user id; any exception thrown here is caught
     * by the constructor.
     */
    private NlsRequest initNlsRequest() {
        NlsRequestProto nlsRequestProto = new NlsRequestProto();
        nlsRequestProto.setApp_user_id("xxx");
        return new NlsRequest(nlsRequestProto);
    }

    private void mergeAmrFiles() {
        String mergePath = mRootPath + "temp_test";
        File mergedFile = new File(mergePath);
        if (mergedFile.exists()) {
            mergedFile.delete();
        }

        try {
            OutputStream os = new FileOutputStream(mergePath, true);
            for (int i = 1; i <= mTaskIndex; ++i) {
                String path = mRootPath + "temp_" + i;
                FileInputStream fis = new FileInputStream(path);

                byte[] buffer = new byte[4096];
                int len = 0;
                while ((len = fis.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }
                Log.i(TAG, "mergeAmrFiles, index = " + i);
            }

            os.close();
        } catch (Exception e) {
        }
    }
}
