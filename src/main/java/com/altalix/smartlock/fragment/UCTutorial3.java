/*
 * Custom FrameLayout that shows the third tutorial step from uc_tutorial_3. It reports taps
 * through two separate listeners: stepListener for the step image and startListener for the start
 * image.
 */
package com.altalix.smartlock.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.altalix.smartlock.R;
import com.altalix.smartlock.callback.NoOpCallback;

public class UCTutorial3 extends FrameLayout {

    public NoOpCallback stepListener;
    /**
     * Called only from the ivStart image, independently of stepListener; while it is null, those
     * taps are ignored.
     */
    public NoOpCallback startListener;


    public UCTutorial3(Context context) {
        super(context);
        initView(context);
    }

    public UCTutorial3(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public UCTutorial3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context){
        LayoutInflater.from(context).inflate(R.layout.uc_tutorial_3, this);
        findViewById(R.id.ivStep3).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(stepListener!=null){
                    // Does nothing when no listener has been assigned.
                    stepListener.onComplete();
                }
            }
        });
        // A second tap target with its own callback.
        findViewById(R.id.ivStart).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(startListener!=null){
                    startListener.onComplete();
                }
            }
        });
    }

}
