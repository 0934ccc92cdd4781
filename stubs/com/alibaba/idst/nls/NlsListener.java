// Stand-in for the speech recognition SDK (com.alibaba.idst.nls, not on Maven Central): receives
// recognition results. The stand-in records but does not recognise, so no results are sent.
package com.alibaba.idst.nls;

public abstract class NlsListener {

    /** status 0 result, 1 recognizer error, 2 recording error, 4 nothing recognised. */
    public abstract void onRecognizingResult(int status, RecognizedResult result);

    public static class RecognizedResult {
        /** JSON text such as {"finish":1,"result":"..."}. */
        public String asr_out;
    }
}
