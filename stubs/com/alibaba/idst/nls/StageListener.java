// Stand-in for the speech recognition SDK (com.alibaba.idst.nls, not on Maven Central): the stages
// of one session. Called on the client's recording thread.
package com.alibaba.idst.nls;

public class StageListener {

    public void onStartRecognizing(NlsClient recognizer) {
    }

    public void onStopRecognizing(NlsClient recognizer) {
    }

    public void onStartRecording(NlsClient recognizer) {
    }

    public void onStopRecording(NlsClient recognizer) {
    }

    /** Volume 0..100, at most once per the client's minimum volume interval. */
    public void onVoiceVolume(int volume) {
    }

    /** A chunk of 16 kHz mono 16-bit little-endian PCM. */
    public void onByteVoiceData(byte[] buffer, int length) {
    }
}
