/*
 * Shows the sending step with the same bar and percentage as the download step, inflated from its
 * own layout. The view's alpha marks whether the step is active. Both reset and activate zero the
 * progress on a 0-100 scale, so either one clears an earlier transfer.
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
 * Firmware update step 2: sending the bin file to the lock. Shows the sending progress as a bar
 * (cpbSend) and a percentage (tvProgressSend). The step is dimmed until activate().
 */
public class UCUpgradeStep2 extends FrameLayout {

    private static final float INACTIVE_ALPHA = 0.4f;

    private ProgressBar progressBar;
    private TextView progressText;

    public UCUpgradeStep2(Context context) {
        super(context);
        initView(context);
    }

    public UCUpgradeStep2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public UCUpgradeStep2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.uc_upgrade_step2, this);
        progressBar = (ProgressBar) findViewById(R.id.cpbSend);
        progressText = (TextView) findViewById(R.id.tvProgressSend);
    }

    public void reset() {
        // Dimmed to 0.4 of full opacity.
        setAlpha(INACTIVE_ALPHA);
        setProgress(0, 100);
    }

    public void activate() {
        setAlpha(1f);
        setProgress(0, 100);
    }

    public void setProgress(int cur, int total) {
        progressBar.setMax(total);
        progressBar.setProgress(cur);
        // Computed in long, so a count times 100 cannot overflow int: 300 of 1200 gives 25%. A
        // total of 0 or less shows 0% instead of dividing by zero.
        progressText.setText((total > 0 ? (int) (cur * 100L / total) : 0) + "%");
    }
}
