/*
 * Custom FrameLayout that shows the second tutorial step from uc_tutorial_2. When its step image
 * is tapped, it calls stepListener.onComplete if a listener has been assigned.
 */
package com.altalix.smartlock.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.altalix.smartlock.R;
import com.altalix.smartlock.callback.NoOpCallback;

public class UCTutorial2 extends FrameLayout {

    /**
     * Public and assigned after construction; while it is null, taps are ignored.
     */
    public NoOpCallback stepListener;

    public UCTutorial2(Context context) {
        super(context);
        initView(context);
    }

    public UCTutorial2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public UCTutorial2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context){
        LayoutInflater.from(context).inflate(R.layout.uc_tutorial_2, this);
        findViewById(R.id.ivStep2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(stepListener!=null){
                    // The view does not advance on its own; the listener decides what happens
                    // next.
                    stepListener.onComplete();
                }
            }
        });
    }

}
