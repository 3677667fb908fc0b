/*
 * Static helpers for starting activities, showing short toasts, reading trimmed EditText text and
 * testing for empty strings. The one-argument startActivity and openActivity both launch from
 * BaseActivity.currentInstance, so that field must hold a live activity when they are called. The
 * three-argument startActivity uses the activity the caller passes in.
 */
package com.altalix.smartlock.util2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import com.altalix.smartlock.activity.BaseActivity;

/**
 * 常用工具
 */
public class CommonUtils {

    /**
     * 页面跳转
     */
    public static void startActivity(Class<? extends Activity> clazz) {
        startActivity(BaseActivity.currentInstance, clazz, false);
    }

    /**
     * 页面跳转
     * @param isClearBackground 是否清空后台页面
     */
    public static void openActivity(Class<? extends Activity> clazz, boolean isClearBackground) {
        Activity activity = BaseActivity.currentInstance;
        Intent intent = new Intent(activity, clazz);
        if (isClearBackground) {
            // setFlags replaces any existing flags. With CLEAR_TOP, if the target is already in
            // the task, the activities above it are finished.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        activity.startActivity(intent);
    }

    /**
     * 页面跳转
     * @param isClearBackground 是否清空后台页面
     */
    public static void startActivity(Activity fromActivity, Class<? extends Activity> clazz, boolean isClearBackground) {
        Intent intent = new Intent(fromActivity, clazz);
        if (isClearBackground) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        fromActivity.startActivity(intent);
    }

    public static void showToast(Context context, String alert) {
        if(context!=null) {
            Toast.makeText(context, alert, Toast.LENGTH_SHORT).show();
        }
    }

    public static String getText(EditText editText) {
        return editText.getText().toString().trim();
    }

    public static boolean isEmpty(String text) {
        // Only null and "" count as empty; a value such as " " does not, so trim first, for
        // example through getText.
        return text == null || text.equals("");
    }
}
