/*
 * Base class for holders whose bubble is a layout inflated into a side stub. The final left and
 * right init methods pick left_stub or right_stub, set the stub's layout from getStubLayoutId,
 * inflate it and pass the inflated root to the subclass's initView. Subclasses only supply the
 * layout id and wire up their views.
 */
package com.milavan.wireless.wangxin.message.viewholder;

import android.view.View;
import android.view.ViewStub;

import com.milavan.wireless.wangxin.R;

import unnamed.MessageSendContract;

public abstract class StubViewHolder extends UserViewHolder {

    public StubViewHolder(View itemView, ViewDirection direction, MessageSendContract.Presenter sender) {
        super(itemView, direction, sender);
    }

    abstract void initView(View stubView);

    abstract int getStubLayoutId();

    @Override
    final void initLeftView(View itemView) {
        initView(itemView, R.id.left_stub);
    }

    @Override
    final void initRightView(View itemView) {
        initView(itemView, R.id.right_stub);
    }

    private void initView(View itemView, int id) {
        ViewStub vs = (ViewStub) itemView.findViewById(id);
        // The layout resource must be set before inflate, and a ViewStub inflates only once.
        vs.setLayoutResource(getStubLayoutId());
        initView(vs.inflate());
    }
}
