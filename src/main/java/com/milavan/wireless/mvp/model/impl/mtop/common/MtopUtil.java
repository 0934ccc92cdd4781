/*
 * Turns each mtop request into one EventBus event. The call runs synchronously on a single
 * background thread. Its outcome becomes either the parsed response object or an MtopErrorEvent
 * tagged with the caller's requestType. The event is posted through the main looper, so
 * subscribers get it on the UI thread. With one executor thread, requests run one at a time in
 * submission order, and their events arrive in that same order.
 */
package com.milavan.wireless.mvp.model.impl.mtop.common;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import de.greenrobot.event.EventBus;
import mtopsdk.mtop.domain.BaseOutDo;
import mtopsdk.mtop.domain.IMTOPDataObject;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.intf.Mtop;
import unnamed.MtopErrorEvent;

/**
 * Runs mtop requests off the main thread and posts each result on the default EventBus from the
 * main thread: the answer parsed into the given response class, or an MtopErrorEvent.
 */
public class MtopUtil {
    private static final MtopUtil instance = new MtopUtil();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static MtopUtil getInstance() {
        return instance;
    }

    public void request(final IMTOPDataObject request, final int requestType, final Class<? extends BaseOutDo> clazz) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                MtopResponse response = Mtop.syncRequest(request);
                Object event;
                if (response.isApiSuccess()) {
                    try {
                        // A success body that fastjson cannot map onto clazz is reported as an
                        // error with code PARSE_ERROR and the exception's message.
                        event = JSON.parseObject(response.getBody(), clazz);
                    } catch (RuntimeException e) {
                        event = new MtopErrorEvent(requestType, "PARSE_ERROR", e.getMessage());
                    }
                } else {
                    event = new MtopErrorEvent(requestType, response.getRetCode(), response.getRetMsg());
                }
                final Object result = event;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(result);
                    }
                });
            }
        });
    }
}
