/*
 * Base AsyncTask that owns a ProgressDialog for the task's lifetime. onPreExecute creates and
 * shows the dialog, and both onPostExecute and onCancelled dismiss it. Subclasses must call super
 * in those overrides or the dialog stays open.
 */
package com.valrovan.sdk.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * 带加载框的异步任务：context为未结束的Activity时，执行期间显示Message.LOADING加载框。
 * setCancelAble(true)时返回键可关闭加载框并取消任务（之后不再调用onPostExecute）。
 */
public class BaseAsyncTask<P, G, R> extends AsyncTask<P, G, R> {

    private final Context mContext;
    /**
     * Must be set before execute, because onPreExecute copies it into the dialog.
     */
    private boolean mCancelAble = true;
    private ProgressDialog mLoadingDialog;

    public BaseAsyncTask(Context context) {
        mContext = context;
    }

    public void setCancelAble(boolean cancelAble) {
        mCancelAble = cancelAble;
    }

    @Override
    protected void onPreExecute() {
        // With a non-Activity or finishing Activity context, the task runs with no dialog and
        // cannot be cancelled from the back key.
        if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            mLoadingDialog = new ProgressDialog(mContext);
            mLoadingDialog.setMessage(loadingMessage());
            mLoadingDialog.setCancelable(mCancelAble);
            mLoadingDialog.setCanceledOnTouchOutside(false);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(true) may interrupt the worker thread, and AsyncTask then calls
                    // onCancelled instead of onPostExecute.
                    cancel(true);
                }
            });
            mLoadingDialog.show();
        }
    }

    /**
     * 加载框文字
     */
    protected String loadingMessage() {
        return Constant.Message.LOADING;
    }

    @Override
    protected R doInBackground(P... params) {
        // Subclasses override this to do the work; the base version returns null.
        return null;
    }

    @Override
    protected void onPostExecute(R result) {
        dismissLoading();
    }

    @Override
    protected void onCancelled() {
        dismissLoading();
    }

    private void dismissLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            try {
                mLoadingDialog.dismiss();
            } catch (IllegalArgumentException ignored) {
                // 窗口已随Activity销毁
            }
        }
        // The field is cleared even when no dialog was shown, so a second dismiss call does
        // nothing.
        mLoadingDialog = null;
    }
}
