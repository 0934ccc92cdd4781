/*
 * Connects the feature grid to the chat send flow. onCreate fills one adapter from
 * FeatureRegistry, and every view built by onCreateView shows that adapter. A tap hands this
 * fragment to the feature's launch. onActivityResult then looks the feature up again to send a
 * message or discard a photo. setSendPresenter must have been called before a result arrives, or
 * successful results are dropped.
 */
package com.milavan.wireless.wangxin.feature;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import unnamed.CameraFeature;
import unnamed.FeatureAdapter;
import unnamed.FeatureItem;
import unnamed.FeatureRegistry;
import unnamed.MessageSendContract;
import unnamed.ResultHandler;

/**
 * The "+" panel of the chat send bar: a grid of the registered features (album, camera...). A tap
 * launches the feature; its activity result, found by the feature id used as request code, is
 * turned into a message through the send presenter.
 */
public class FeatureFragment extends Fragment {
    private FeatureAdapter adapter;
    private MessageSendContract.Presenter sendPresenter;

    public void setSendPresenter(MessageSendContract.Presenter sendPresenter) {
        this.sendPresenter = sendPresenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The items live as long as the fragment, since a feature may keep state between its
        // launch and its result (the camera's photo uri).
        adapter = new FeatureAdapter(getActivity());
        // The fragment is already attached in onCreate, so getActivity() is available here.
        adapter.bindData(FeatureRegistry.getInstance().listFeatures(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView grid = new GridView(inflater.getContext());
        grid.setNumColumns(4);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((FeatureItem) adapter.getItem(position)).launch(FeatureFragment.this, view);
            }
        });
        return grid;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null adapter or an unknown request code gives a null item, which matches neither
        // branch below.
        FeatureItem item = adapter == null ? null : adapter.findItemById(requestCode);
        // Three outcomes: RESULT_OK on a result-handling feature with a presenter set sends a
        // message; a cancelled or failed camera launch discards its photo; anything else is
        // ignored.
        if (resultCode == Activity.RESULT_OK && item instanceof ResultHandler && sendPresenter != null) {
            ((ResultHandler) item).handleResult(getContext(), data, sendPresenter);
        } else if (resultCode != Activity.RESULT_OK && item instanceof CameraFeature) {
            ((CameraFeature) item).discardPhoto(getContext());
        }
    }
}
