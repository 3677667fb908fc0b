/*
 * Inflates the download step's layout into itself and keeps the bar and percentage text it finds.
 * reset, markDone and setProgress all set both through setProgress, on the calling thread.
 * markFailed is the one call that posts its change.
 */
package com.altalix.smartlock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altalix.smartlock.R;

/**
 * Firmware update step 1: downloading the bin file. Shows the download progress as a bar
 * (cpbDownload) and a percentage (tvProgress).
 */
public class UCUpgradeStep1 extends FrameLayout {

    private ProgressBar progressBar;
    private TextView progressText;

    public UCUpgradeStep1(Context context) {
        super(context);
        initView(context);
    }

    public UCUpgradeStep1(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public UCUpgradeStep1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.uc_upgrade_step1, this);
        progressBar = (ProgressBar) findViewById(R.id.cpbDownload);
        progressText = (TextView) findViewById(R.id.tvProgress);
    }

    public void reset() {
        setProgress(0, 100);
    }

    public void setProgress(int cur, int total) {
        // The maximum is set before the value, because ProgressBar clamps the progress to its
        // current maximum and a larger total would otherwise be cut short.
        progressBar.setMax(total);
        progressBar.setProgress(cur);
        // The product is taken in long so large byte counts cannot overflow int, then truncated:
        // 1500 of 2048 gives 150000 / 2048 = 73%. A total of 0 or less shows 0% rather than
        // dividing by zero.
        progressText.setText((total > 0 ? (int) (cur * 100L / total) : 0) + "%");
    }

    public void markDone() {
        setProgress(100, 100);
    }

    /**
     * Called from the download thread, so the change is posted to the view's thread.
     */
    public void markFailed() {
        post(new Runnable() {
            @Override
            public void run() {
                progressText.setText(R.string.fail);
            }
        });
    }
}
