package com.altalix.smartlock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.altalix.smartlock.R;
import com.altalix.smartlock.callback.NoOpCallback;

/**
 * Firmware update step 3: the lock installs the update. tvInstallHint shows while it installs,
 * then viewSuccess or viewFail. btnOKBack (success) and btnFailBack (failure) call
 * successListener.onComplete(), which leaves the update; btnFailRetry calls
 * retryListener.onComplete(). The listeners are set after construction, and while one is null
 * its buttons do nothing.
 */
public class UCUpgradeStep3 extends FrameLayout {

    public NoOpCallback successListener;
    public NoOpCallback retryListener;

    private View installHint;
    private View successView;
    private View failView;

    /**
     * Every constructor inflates the layout, so the view works both from code and from XML.
     */
    public UCUpgradeStep3(Context context) {
        super(context);
        initView(context);
    }

    public UCUpgradeStep3(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public UCUpgradeStep3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.uc_upgrade_step3, this);
        installHint = findViewById(R.id.tvInstallHint);
        successView = findViewById(R.id.viewSuccess);
        failView = findViewById(R.id.viewFail);

        OnClickListener leave = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (successListener != null) {
                    successListener.onComplete();
                }
            }
        };
        findViewById(R.id.btnOKBack).setOnClickListener(leave);
        findViewById(R.id.btnFailBack).setOnClickListener(leave);
        findViewById(R.id.btnFailRetry).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryListener != null) {
                    retryListener.onComplete();
                }
            }
        });
    }

    public void reset() {
        show(null);
    }

    public void showUpgrading() {
        show(installHint);
    }

    public void showSuccess() {
        show(successView);
    }

    public void showFailure() {
        show(failView);
    }

    // Shows the given part and hides the other two.
    private void show(View part) {
        installHint.setVisibility(part == installHint ? View.VISIBLE : View.GONE);
        successView.setVisibility(part == successView ? View.VISIBLE : View.GONE);
        failView.setVisibility(part == failView ? View.VISIBLE : View.GONE);
    }
}
