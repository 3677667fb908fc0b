/*
 * Shows a full-screen modal loading dialog with a spinning image and an optional message, and
 * closes it on its own after a timeout. The constructor builds the dialog once. show() starts the
 * animation, schedules the timeout and displays the dialog, and dismiss() cancels the animation,
 * hides the dialog and removes the pending timeout. Back presses and outside touches cannot close
 * it, so only dismiss() or the timeout closes it.
 */
package com.altalix.smartlock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.util2.CommonUtils;

public class LoadingDialog {
    private Context context;

    private Dialog dialog;

    private LinearLayout dialogView;
    private ImageView imageView;
    private TextView tipTextView;
    private LayoutInflater inflater;
    private View contentView;
    private Animation loadingAnimation;

    public LoadingDialog(final Context context) {
        this.context = context;

        dialog = createDialog(context);
    }

    /**
     * Created during construction, so it posts to the Looper of the thread that builds this
     * dialog, and the timeout runs on that thread.
     */
    Handler handler = new Handler();
    /**
     * Runs 15 seconds after show() unless dismiss() removed it first. It shows a toast and then
     * closes the dialog through dismiss(), which also cancels the animation.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            CommonUtils.showToast(context, "网络连接超时，请检查网络连接");
            dismiss();
        }
    };

    public Dialog createDialog(Context context) {
        inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.dialog_loading, null);// 得到加载view
        dialogView = (LinearLayout) contentView.findViewById(R.id.dialog_view);// 加载布局
        imageView = (ImageView) contentView.findViewById(R.id.img);
        tipTextView = (TextView) contentView.findViewById(R.id.tipTextView);// 提示文字

        // 创建自定义样式dialog
        dialog =new Dialog(context, R.style.loading_dialog);
        dialog.setContentView(dialogView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
        dialog.setCanceledOnTouchOutside(false);
        // blockBackKey() installs its listener on the dialog field, so it has to run after that
        // field is assigned two statements above.
        blockBackKey();
        return dialog;
    }

    public void show() {
        // 加载动画
        loadingAnimation = AnimationUtils.loadAnimation(context,
                R.anim.loading);
        // 使用ImageView显示动画
        LinearInterpolator lir = new LinearInterpolator();
        //代表线性
        loadingAnimation.setInterpolator(lir);
        imageView.startAnimation(loadingAnimation);
        // Each call to show() posts one more copy of the runnable. removeCallbacks in dismiss()
        // clears every pending copy of this runnable at once.
        handler.postDelayed(timeoutRunnable, 15000);
        dialog.show();
    }

    public void setMessage(String s) {
        tipTextView.setVisibility(View.VISIBLE);
        tipTextView.setText(s);
    }

    public void dismiss() {
        loadingAnimation.cancel();
        dialog.dismiss();
        handler.removeCallbacks(timeoutRunnable);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void blockBackKey() {
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the back key on both its down and up events, so back never cancels the
                // dialog. Every other key returns false and gets default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false; //默认返回 false
                }
            }
        });
    }
}
