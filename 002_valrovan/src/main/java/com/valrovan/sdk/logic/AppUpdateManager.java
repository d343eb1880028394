/*
 * Checks for app updates and, for incremental updates, downloads a patch and merges it into a new
 * APK. checkUpdate decides from FusionSdkContext.initResult whether the full path, the diff path
 * or both apply, answers from a cached response when one exists, and otherwise starts a network
 * check whose result is cached in FusionSdkContext and turned into HAS_UPDATE, FORCE_UPDATE or
 * NO_UPDATE through the registered callback. A failed check is retried after a two-second wait
 * before the callback gets NO_UPDATE. downloadAndMerge then fetches the patch with resume support,
 * and PatchApkAsyncTask applies it to the installed APK and checks the result by MD5 before
 * reporting through ApkDownloadCallback. The one shared instance holds all checking, retry and
 * download state, so setUpdateCallback should run before checkUpdate.
 */
package com.valrovan.sdk.logic;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.valrovan.activity.DiffUpdateDialogActivity;
import com.valrovan.activity.UpdateDialogActivity;
import com.valrovan.sdk.common.BaseAsyncTask;
import com.valrovan.sdk.common.Constant;
import com.valrovan.sdk.common.FusionSdkContext;
import com.valrovan.sdk.common.IResponse;
import com.valrovan.sdk.dto.CheckDiffUpdateResponse;
import com.valrovan.sdk.dto.CheckUpdateResponse;
import com.valrovan.sdk.exception.ValroVanFusionException;
import com.valrovan.sdk.oknet.NetMsgHandler;
import com.valrovan.sdk.oknet.OkHttpAsyncTask;
import com.valrovan.sdk.oknet.OkHttpDownloader;
import com.valrovan.sdk.patch.ApkUtils;
import com.valrovan.sdk.patch.PatchUtil;
import com.valrovan.sdk.patch.SignUtils;
import com.valrovan.sdk.util.AndroidUtil;

import java.io.File;

/**
 * APP检测更新管理类
 */
public class AppUpdateManager{
    private static final String TAG = AppUpdateManager.class.getSimpleName();
    /**
     * State codes sent to CheckUpdateCallback from the server's is_update text: "1" maps to
     * HAS_UPDATE, "2" to FORCE_UPDATE, and "0" to NO_UPDATE; on the cached path in checkUpdate any
     * other value also gives NO_UPDATE.
     */
    public static final int HAS_UPDATE = 2;         //有更新
    public static final int FORCE_UPDATE = 3;       //强制更新
    public static final int NO_UPDATE = 4;          //无更新
    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static AppUpdateManager sInstance;
    private volatile CheckUpdateCallback mCheckUpdateCallback;
    /**
     * Set in onStart and cleared on success or on the final failure; while it is true, including
     * during the two-second retry wait, checkUpdate starts no second network check for that path,
     * so the path sends no callback for that call.
     */
    private volatile  boolean checkingUpdate = false;
    /**
     * Bytes already saved by an earlier paused download; passed to download() as the resume
     * offset, added to every progress report, and reset to 0 once a download completes.
     */
    private long breakPoints = 0;
    /**
     * breakPoints plus the bytes read in the current attempt; cancelDownload copies it into
     * breakPoints.
     */
    private long totalBytes;
    /**
     * Taken from the first onPreExecute while still 0, so later onPreExecute calls, such as after
     * a resume, do not replace it; it is the divisor for progress.
     */
    private long contentLength;
    private OkHttpDownloader.ProgressDownloader downloader;

    private boolean isDownloading = false;

    // A failed check is tried again this many times; then the callback gets NO_UPDATE.
    private static final int CHECK_RETRIES = 2;
    /**
     * Shared by the full and diff checks, and reset to 0 on any success or after giving up.
     */
    private int checkFailures = 0;


    public interface CheckUpdateCallback{
        void checkUpdateSucc(int state);
    }

	/**
     * 构造函数
     */
    private AppUpdateManager(){
    }

    /**
     * 获取APP更新管理类实例
     * @return
     */
    public static AppUpdateManager getInstance(){
        if(sInstance == null){
            sInstance = new AppUpdateManager();
        }
        return sInstance;
    }

    /**
     * 设置回调函数
     * @param checkUpdateCallback
     */
    public void setUpdateCallback(CheckUpdateCallback checkUpdateCallback){
        this.mCheckUpdateCallback = checkUpdateCallback;
    }

    /**
     * 检测更新
     * @param context
     */
    public void checkUpdate(Context context){
        // Without an init result there is nothing to check, so the caller gets NO_UPDATE at once.
        if(FusionSdkContext.initResult == null){
            returnState(NO_UPDATE);
        }else if(FusionSdkContext.initResult.isUpdate()||FusionSdkContext.initResult.isDiffUpdate()){
             // A cached answer on the full path returns early and skips the diff block, but when
             // the full path starts or skips a network check it falls through into the diff block
             // as well.
             if(FusionSdkContext.initResult.isUpdate()){
                 // A cached response answers at once with no dialog; only the network path in
                 // update opens one.
                 if(FusionSdkContext.checkUpdateRsp!=null){
                     String is_update=FusionSdkContext.checkUpdateRsp.data.getIs_update();
                     if("0".equals(is_update)) {
                         returnState(NO_UPDATE);
                         return;
                     }
                     if("2".equals(is_update)){
                         returnState(FORCE_UPDATE);
                         return;
                     }
                     if("1".equals(is_update)){
                         returnState(HAS_UPDATE);
                         return;
                     }
                     returnState(NO_UPDATE);
                     return;
                 }
                 if(!checkingUpdate){
                     update(context);
                 }
             }
             if(FusionSdkContext.initResult.isDiffUpdate()){
                 // 加载增量更新所需的native库
                 System.loadLibrary("ApkPatchLibrary");
                 if(FusionSdkContext.checkDiffUpdateRsp!=null){
                     String is_update=FusionSdkContext.checkDiffUpdateRsp.data.getIs_update();
                     if("0".equals(is_update)) {
                         returnState(NO_UPDATE);
                         return;
                     }
                     if("2".equals(is_update)){
                         returnState(FORCE_UPDATE);
                         return;
                     }
                     if("1".equals(is_update)){
                         returnState(HAS_UPDATE);
                         return;
                     }
                     returnState(NO_UPDATE);
                     return;
                 }
                 // Uses the same checkingUpdate flag as the full path.
                 if(!checkingUpdate){
                     diffUpdate(context);
                 }
             }
        }else{
            returnState(NO_UPDATE);
        }
    }

    /**
     * 检测更新
     * @param context
     */
    private void update(final Context context){
        // On success the response is cached so later checkUpdate calls answer from it, and a FORCE
        // or HAS answer also opens the update dialog right after the callback fires.
        OkHttpAsyncTask<CheckUpdateResponse> checkUpdateTask = new OkHttpAsyncTask<CheckUpdateResponse>(new IResponse<CheckUpdateResponse>() {
            @Override
            public void onStart(){
                checkingUpdate = true;
            }

            @Override
            public void onComplete(final CheckUpdateResponse t) {
                // Cached before is_update is read, because showUpdate below reads its dialog
                // fields from this cached response.
                FusionSdkContext.checkUpdateRsp = t;
                checkingUpdate = false;
                checkFailures = 0;
                String is_update=FusionSdkContext.checkUpdateRsp.data.getIs_update();
                if("0".equals(is_update)) {
                    returnState(NO_UPDATE);
                    return;
                }
                if("2".equals(is_update)){
                    returnState(FORCE_UPDATE);
                    // The dialog gets true as isForceUpdate here and false on the HAS_UPDATE
                    // branch below.
                    showUpdate(context,true);
                    return;
                }
                if("1".equals(is_update)){
                    returnState(HAS_UPDATE);
                    showUpdate(context,false);
                    return;
                }
            }

            @Override
            public void onError(ValroVanFusionException e) {
                // Trace with CHECK_RETRIES at 2: the first error makes the count 1 and retries,
                // the second makes it 2 and retries, and the third makes it 3, which is greater
                // than 2, so the callback gets NO_UPDATE after three failed attempts.
                if (++checkFailures > CHECK_RETRIES) {
                    checkFailures = 0;
                    checkingUpdate = false;
                    returnState(NO_UPDATE);
                    return;
                }
                // Each retry shows the check-failed toast; the final failure shows none.
                Toast.makeText(context, Constant.Message.UPDATE_CHECK_FAIL, Toast.LENGTH_SHORT).show();
                // Waits two seconds on a background thread and then calls update again from
                // onPostExecute, which runs on the main thread; checkingUpdate stays true for the
                // whole wait.
                new AsyncTask<Void, Void, Void>(){

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // AsyncTask.execute belongs on the main thread
                        update(context);
                    }
                }.execute();
            }
        }, CheckUpdateResponse.class, context);
        checkUpdateTask.setCancelAble(false);
        // The network type is read on each attempt, so a retry reports the network in use at that
        // moment.
        checkUpdateTask.execute(NetMsgHandler.createAppUpdateCheckRequest(context, AndroidUtil.getNetWorkType(context)));
    }

    /**
     * 增量更新
     * @param context
     */
    private void diffUpdate(final Context context) {
        // Same flow as update but against the diff-check request; success caches
        // checkDiffUpdateRsp and, for FORCE or HAS, goes through showDiffUpdate.
        OkHttpAsyncTask<CheckDiffUpdateResponse> checkUpdateTask = new OkHttpAsyncTask<CheckDiffUpdateResponse>(new IResponse<CheckDiffUpdateResponse>() {
            @Override
            public void onStart(){
                checkingUpdate = true;
            }

            @Override
            public void onComplete(final CheckDiffUpdateResponse t) {
                FusionSdkContext.checkDiffUpdateRsp = t;
                checkingUpdate = false;
                checkFailures = 0;
                String is_update=FusionSdkContext.checkDiffUpdateRsp.data.getIs_update();
                if("0".equals(is_update)) {
                    returnState(NO_UPDATE);
                    return;
                }
                if("2".equals(is_update)){
                    returnState(FORCE_UPDATE);
                    showDiffUpdate(context,true);
                    return;
                }
                if("1".equals(is_update)){
                    returnState(HAS_UPDATE);
                    showDiffUpdate(context,false);
                    return;
                }
            }

            @Override
            public void onError(ValroVanFusionException e) {
                // Shares checkFailures with update, so errors on both paths count toward the same
                // limit.
                if (++checkFailures > CHECK_RETRIES) {
                    checkFailures = 0;
                    checkingUpdate = false;
                    returnState(NO_UPDATE);
                    return;
                }
                Toast.makeText(context, Constant.Message.UPDATE_CHECK_FAIL, Toast.LENGTH_SHORT).show();
                new AsyncTask<Void, Void, Void>(){

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // AsyncTask.execute belongs on the main thread
                        diffUpdate(context);
                    }
                }.execute();
            }
        }, CheckDiffUpdateResponse.class, context);
        checkUpdateTask.setCancelAble(false);
        // Unlike the full check, this request is built without the network type.
        checkUpdateTask.execute(NetMsgHandler.createAppDiffUpdateCheckRequest(context));
    }



    /**
     * 返回结果
     * @param state
     */
    public void returnState(int state){
        // With no callback registered the state is dropped, not queued for later.
        if(mCheckUpdateCallback != null){
            mCheckUpdateCallback.checkUpdateSucc(state);
        }
    }

    /**
     * With no cached response the dialog gets an empty title, remark and url.
     */
    public void showUpdate(final Context context,boolean isForceUpdate) {
        String title=FusionSdkContext.checkUpdateRsp==null? "":FusionSdkContext.checkUpdateRsp.data.getTitle();
        String remark=FusionSdkContext.checkUpdateRsp==null? "":FusionSdkContext.checkUpdateRsp.data.getRemark();
        String url=FusionSdkContext.checkUpdateRsp==null? "":FusionSdkContext.checkUpdateRsp.data.getUrl();
        UpdateDialogActivity.showNoticeDialog(context,title,remark,url,isForceUpdate);
    }

    public void showDiffUpdate(final Context context,boolean isForceUpdate) {
        String md5=FusionSdkContext.checkDiffUpdateRsp==null? "":FusionSdkContext.checkDiffUpdateRsp.data.getMd5();//旧包对应md5
        String md5_new=FusionSdkContext.checkDiffUpdateRsp==null? "":FusionSdkContext.checkDiffUpdateRsp.data.getMd5_new();//新包对应md5
        String url=FusionSdkContext.checkDiffUpdateRsp==null? "":FusionSdkContext.checkDiffUpdateRsp.data.getUrl();
        String remark=FusionSdkContext.checkDiffUpdateRsp==null? "":FusionSdkContext.checkDiffUpdateRsp.data.getRemark();
        // The installed APK for this package is both the MD5 check target here and the patch base
        // in PatchApkAsyncTask.
        final String sourceApkPath = ApkUtils.getSourceApkPath(context, context.getPackageName());
        //校验当前安装包md5 与服务器md5是否一致
        if(SignUtils.checkMd5(sourceApkPath,md5)){
            DiffUpdateDialogActivity.showDiffUpdateDialog(context,md5_new,url,remark,isForceUpdate);
        }else{
            // On a mismatch no dialog opens and the user sees only this toast, even though the
            // callback has already received HAS_UPDATE or FORCE_UPDATE.
            Toast.makeText(context, Constant.Message.UPDATE_VERIFY_FAIL, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads the patch into the app's external cache, resuming from breakPoints, then merges it
     * on a PatchApkAsyncTask. On success the callback sees onProgress calls, then
     * onDownloadSuccess, then onMergeSuccess or onFailure from the merge.
     */
    public void downloadAndMerge(final Activity activity, String url, final String newApkMd5,
                                 final ApkDownloadCallback callback) {
        
        //补丁文件与合成后apk的缓存路径
        final String patchFileOut = activity.getExternalCacheDir().getAbsolutePath() + File.separator + activity.getPackageName() + ".patch";
        final String newApkFileOut = activity.getExternalCacheDir().getAbsolutePath() + File.separator + activity.getPackageName() + ".apk";

        File targetPatchFile = new File(patchFileOut);
        // Each call replaces the previous downloader, and cancelDownload pauses only the latest
        // one.
        downloader = new OkHttpDownloader.ProgressDownloader(url, targetPatchFile,
                new OkHttpDownloader.ProgressListener() {
            @Override
            public void update(long bytesRead, boolean done) {
                // Example: 400 bytes saved before a pause and 100 read since the resume, with
                // contentLength 1000, give totalBytes 500 and progress 500 * 100 / 1000 = 50.
                totalBytes = breakPoints + bytesRead;
                if(null != callback) {
                    callback.onProgress((int) (totalBytes * 100 / contentLength));
                }
                if (done) {
                    isDownloading = false;
                    // Clears the resume state so a later downloadAndMerge starts from byte 0.
                    breakPoints = totalBytes = contentLength = 0;
                    if(null != callback) {
                        callback.onDownloadSuccess();
                    }
                    // The merge task is started on the UI thread with the patch path, the output
                    // APK path and the expected MD5, in the order doInBackground reads them.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new PatchApkAsyncTask(activity, callback)
                            .execute(patchFileOut, newApkFileOut, newApkMd5);

                        }
                    });
                }
            }

            @Override
            public void onPreExecute(long contentLength) {
                if (AppUpdateManager.this.contentLength == 0) {
                    AppUpdateManager.this.contentLength = contentLength;
                }
            }

            @Override
            public void onError(String e) {
                if(null != callback) {
                    callback.onFailure(e);
                }
            }
        });
        
        // breakPoints is 0 for a fresh download and the saved byte count after cancelDownload.
        downloader.download(breakPoints);
        isDownloading = true;
    }

    /**
     * Reads params[0] as the patch file, params[1] as the output APK and params[2] as the expected
     * MD5, and returns the output path only when the merge and the MD5 check both succeed.
     */
    public class PatchApkAsyncTask extends BaseAsyncTask<String, Void, String> {

        private ApkDownloadCallback mCallback;
        private Context mContext;
        
        
        public PatchApkAsyncTask(Context context, ApkDownloadCallback callback) {
            super(context);
            mContext = context;
            mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(mContext, Constant.Message.UPDATE_PATCHING, Toast.LENGTH_SHORT).show();
        }
        
        @Override
        protected String doInBackground(String... params) {
            super.doInBackground(params);
            String result = null;
            // PatchUtil.patch takes the installed APK, the output path and the patch, in that
            // order, and only a return of 0 counts as success.
            int rsl = PatchUtil.patch(ApkUtils.getSourceApkPath(mContext, mContext.getPackageName()), params[1], params[0]);//params[0]:patch文件 params[1]:合成的新包路径
            // The MD5 check runs even when the patch step has failed.
            boolean newMD5 = SignUtils.checkMd5(params[1], params[2]);//合成的文件md5校验是否与服务器md5一致
            // With no callback the result stays null as well, so patch failure, MD5 mismatch and a
            // missing callback all end in the same null result.
            if(mCallback != null && rsl == 0 && newMD5){
                result = params[1];
            }

            return result;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result is reported as UPDATE_PATCH_FAIL.
            if (result != null) {
                if (mCallback != null) {
                    mCallback.onMergeSuccess(result);
                }
            } else {
                if (mCallback != null) {
                    mCallback.onFailure(Constant.Message.UPDATE_PATCH_FAIL);
                }
            }
        }
    }

    /**
     * Pauses and stores totalBytes as the resume offset for the next downloadAndMerge; it needs a
     * prior downloadAndMerge call, since downloader is null until then.
     */
    public void cancelDownload() {
        downloader.pause();
        breakPoints = totalBytes;
        isDownloading = false;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    /**
     * Supplied by the caller of downloadAndMerge; onProgress gets a percentage computed from
     * totalBytes and contentLength, and onFailure gets either a downloader error text or
     * UPDATE_PATCH_FAIL.
     */
    public interface ApkDownloadCallback {
        void onProgress(int progress);
        void onMergeSuccess(String apkPath);
        void onFailure(String error);
        void onDownloadSuccess();
    }
}
