/*
 * Shows a modal update dialog whose Builder inflates a layout, fills it from a JSON update
 * description and moves it through numbered steps. setUpdateStep is the one place that maps the
 * current step to visible views and button text, and button clicks, the download callback and the
 * UI handler all advance the flow by calling it. For an app update, the confirm button first
 * checks storage permission. It then either reuses a package that is already downloaded or starts
 * doDownloadAppPacket, which writes to a temporary file, reports progress through mUIHandler and
 * renames the file when it finishes. A second confirm click in the downloaded step launches the
 * system installer and dismisses the dialog.
 */
package object.p2pipcam.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.dorsavik.p2pclient.R;
import com.noober.background.drawable.DrawableCreator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import object.p2pipcam.utils.LuUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog subclass whose own code is only its constructors; content, texts and the update flow are
 * set up by the nested Builder.
 */
public class LuUpdateDialog extends Dialog {
    private final static String TAG = "LuUpdateDialog";

    /**
     * Public type codes passed to the Builder constructor; create() uses them to choose the title,
     * the texts and the starting step.
     */
    public final static int LuUpdateDialogType_firmware = 1;
    public final static int LuUpdateDialogType_app = 2;

    /**
     * Step codes stored in Builder.mUpdateStep. They are only compared for equality, so their
     * order means nothing: downloaded (6) follows downloading (2).
     */
    private final static int LuUpgradeStep_tip = 0;
    private final static int LuUpgradeStep_confirm = 1;
    private final static int LuUpgradeStep_downloading = 2;
    private final static int LuUpgradeStep_updating = 3;
    private final static int LuUpgradeStep_updated = 4;
    private final static int LuUpgradeStep_failed = 5;
    private final static int LuUpgradeStep_downloaded = 6;


    /**
     * Sets right gravity on the window attributes. For dialogs made by the Builder, create() later
     * sets gravity to CENTER and applies the attributes, so those dialogs end up centered.
     */
    public LuUpdateDialog(@NonNull Context context) {
        super(context);
        Window w = getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.gravity = Gravity.RIGHT;
    }

    public LuUpdateDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        Window w = getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.gravity = Gravity.RIGHT;
    }

    /**
     * Holds the views and update state shared by create(), the click listeners, the download
     * callback and mUIHandler. View changes must happen on the thread that owns the views, so the
     * background download only posts messages.
     */
    public static class Builder {
        /**
         * Message codes for mUIHandler, posted from the download thread so that step changes and
         * progress updates run on the handler's thread.
         */
        private static final int g_download_packet_failed_msg = 1;
        private static final int g_dismiss_msg = 2;
        private static final int g_update_progress_msg = 3;
        private static final int g_download_succeed_msg = 4;

        /**
         * Set in create() from the "ver" field. If that field is missing it stays null, and the
         * confirm click then switches to the failed step.
         */
        private String mAppPacketName = null;

        /**
         * Defaults to app update; the three-argument constructor overrides it.
         */
        public int mUpdateType = LuUpdateDialogType_app;
        /**
         * Read by the confirm listener to choose between starting a download (confirm) and
         * launching the installer (downloaded).
         */
        private int mUpdateStep = LuUpgradeStep_tip;
        private Context m_context;
        private JSONObject mUpdateInfo;

        TextView detailTextview = null;
        TextView tipTextView = null;

        ProgressBar mProgressBar = null;
        LinearLayout mProgressLayout = null;
        Button mCancelButton = null;
        Button mConfirmButton = null;
        LinearLayout mToolLayout = null;

        /**
         * Built by create() and set to null after each dismissal.
         */
        LuUpdateDialog mDialog = null;

        public Builder(Context context) {
            m_context = context;
        }

        /**
         * The JSON object is later read for "ver", "downloadurl", "desc_cn" and "desc_en".
         */
        public Builder (Context context, JSONObject updateInfo, int updateType) {
            m_context = context;
            mUpdateInfo = updateInfo;
            mUpdateType = updateType;
        }

        /**
         * Must run before anything that calls setUpdateStep, because that method dereferences the
         * view fields looked up here. It picks the first step by type, wires the two buttons,
         * styles the card and applies centered, wrap-content window settings.
         */
        public LuUpdateDialog create() {

            LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mDialog = new LuUpdateDialog(m_context, R.style.MyDialogStyle);
            View layout = inflater.inflate(R.layout.lu_app_update_view, null);

            TextView titleTextView = layout.findViewById(R.id.title_textview);
            detailTextview = layout.findViewById(R.id.detail_textview);
            tipTextView = layout.findViewById(R.id.tip_textview);
            mProgressLayout = layout.findViewById(R.id.update_progress_layout);
            mCancelButton = layout.findViewById(R.id.cancel_button);
            mConfirmButton = layout.findViewById(R.id.confirm_button);
            mToolLayout = layout.findViewById(R.id.tool_layout);
            mProgressBar = layout.findViewById(R.id.progressbar);


            // The package name is a fixed prefix, the version and ".apk"; for example, version 2.1
            // gives a name ending in "_2.1.apk". On JSONException the title keeps its layout text
            // and mAppPacketName stays null.
            if (mUpdateType == LuUpdateDialogType_app) {
                try {
                    String version = mUpdateInfo.getString("ver");
                    titleTextView.setText(m_context.getString(R.string.global_update_title) + ": " + version);
                    mAppPacketName = String.format("kingfisher_%s.apk", version);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // App updates skip the tip step and open straight on the description with an
                // update button.
                setUpdateStep(LuUpgradeStep_confirm);
            } else if (mUpdateType == LuUpdateDialogType_firmware) {
                titleTextView.setText(m_context.getString(R.string.others_check_update));

                // Firmware updates open on the tip step. Any other type code calls no step at all,
                // so the texts stay as inflated.
                setUpdateStep(LuUpgradeStep_tip);
            }


            float radius = m_context.getResources().getDimension(R.dimen.general_margin_8);

            // Only two of the four corners get the radius; the zeros leave the other two square.
            titleTextView.setBackground(new DrawableCreator.Builder()
                    .setCornersRadius(0, 0, radius, radius)
                    .setSolidColor(ContextCompat.getColor(m_context, R.color.custom_bg_color))
                    .build());

            // Cancel closes the dialog from any step in which the tool row holding the buttons is
            // visible.
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            });

            mConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (mUpdateStep == LuUpgradeStep_confirm) {
                        // Without storage permission, shows an explanation whose OK opens the
                        // app's settings page. The step stays at confirm, so the user can tap
                        // again after granting.
                        if(LuUtil.lacksPermission(m_context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            LuUtil.showConfirmDialog(m_context, m_context.getString(R.string.lu_permission_request_title)
                                    , m_context.getString(R.string.lu_permission_storage_message), new LuUtil.LuConfirmDialogInterface() {
                                        @Override
                                        public void didClickedOK() {
                                            LuUtil.toSelfSetting(m_context);
                                        }
                                    });

                            return;
                        }

                        // The temporary path is resolved canonically, and its parent must be
                        // exactly the app's external files directory. A version containing a
                        // slash, such as "1/2", puts the file in a subdirectory, so the flow goes
                        // to failed instead of downloading.
                        File packetDir = m_context.getExternalFilesDir(".");
                        if (mAppPacketName == null || !isInsideDir(packetDir, new File(packetDir, mAppPacketName + ".tmp"))) {
                            setUpdateStep(LuUpgradeStep_failed);
                            return;
                        }

                        // A download here gets the final name only by renaming after the whole
                        // body has been read. An existing final file therefore jumps to downloaded
                        // with no network request.
                        File appPakectFile = new File(packetDir, mAppPacketName);

                        if (appPakectFile.exists()) {
                            setUpdateStep(LuUpgradeStep_downloaded);
                        } else {
                            // The step is set before the download starts, so the buttons are
                            // hidden and the progress bar is already at 0 when the first progress
                            // message arrives.
                            setUpdateStep(LuUpgradeStep_downloading);

                            try {
                                // A missing "downloadurl" field goes to the failed step, which
                                // dismisses the dialog after a delay.
                                String packetUrl = mUpdateInfo.getString("downloadurl");
                                doDownloadAppPacket(packetUrl, mAppPacketName);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                setUpdateStep(LuUpgradeStep_failed);
                            }
                        }
                    } else if (mUpdateStep == LuUpgradeStep_downloaded) {
                        //do install
                        Uri apkUri = LuUtil.getFileUriForPath(m_context, m_context.getExternalFilesDir(".").getAbsolutePath() + "/" + mAppPacketName);
                        // Gets the URI from LuUtil for the same directory and name the download
                        // wrote. The read-grant flag lets the installer open that URI, and
                        // NEW_TASK allows starting the activity from a context that may not be an
                        // activity.
                        Log.d(TAG, "uri is " + apkUri);
                        Intent intent=new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(apkUri,"application/vnd.android.package-archive");
                        m_context.startActivity(intent);

                        // The dialog closes as soon as the install request has been handed off.
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }
            });

            float rCorner = m_context.getResources().getDimension(R.dimen.general_margin_8);

            // Gives the whole card a white fill with all corners rounded by the same 8-margin
            // radius.
            layout.setBackground(new DrawableCreator.Builder()
                    .setCornersRadius(rCorner)
                    .setSolidColor(Color.parseColor("#FFFFFFFF"))
                    .build());

            int leftRigthMargin = (int) m_context.getResources().getDimension(R.dimen.general_margin_20);
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The same 20-margin inset on both the start and end sides of the content.
            layoutParams.setMarginEnd(leftRigthMargin);
            layoutParams.setMarginStart(leftRigthMargin);

            mDialog.setContentView(layout, layoutParams);
            // The back key and outside taps cannot close the dialog; only the buttons or the
            // delayed dismiss message do.
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(false);

            //center the dialog and wrap its content
            Window window = mDialog.getWindow();
            // Replaces the right gravity set in the constructor with CENTER, and makes the window
            // wrap its content.
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);

            return mDialog;
        }

        /**
         * Compares canonical paths, so ".." segments and symlinks are resolved first. The file's
         * parent must equal dir exactly, so nested subdirectories return false, as does any
         * IOException while resolving.
         */
        private boolean isInsideDir(File dir, File file) {
            try {
                String dirPath = dir.getCanonicalPath();
                File parent = file.getCanonicalFile().getParentFile();
                return parent != null && parent.getPath().equals(dirPath);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * The new thread only enqueues an OkHttp call. The callbacks then run on OkHttp's own
         * threads, which is why they report only through mUIHandler. Connect and read timeouts are
         * 5 seconds each, and a timeout ends in onFailure.
         */
        private void doDownloadAppPacket(String url, String outputFileName) {
            new Thread() {
                public void run () {
                    // Bytes go to a ".tmp" name, so the final name appears only after a complete
                    // read. The confirm click relies on this to treat an existing final file as
                    // finished.
                    String tmpFileName = outputFileName + ".tmp";
                    // 创建OkHttpClient对象
                    OkHttpClient okHttpClient = new OkHttpClient.Builder().
                            connectTimeout(5, TimeUnit.SECONDS).
                            readTimeout(5, TimeUnit.SECONDS).build();

                    // 创建Request
                    Request request = new Request.Builder().
                            url(url).build();

                    // new call
                    Call call = okHttpClient.newCall(request);


                    // 请求加入调度
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            mUIHandler.sendEmptyMessage(g_download_packet_failed_msg);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {

                            ResponseBody body = null;
                            BufferedInputStream inputStream = null;
                            FileOutputStream fos = null;
                            try {

                                // Cancelled calls and non-2xx responses are closed and reported as
                                // download failures.
                                if (call.isCanceled()) {
                                    response.close();
                                    mUIHandler.sendEmptyMessage(g_download_packet_failed_msg);
                                    return;
                                }
                                if (!response.isSuccessful()) {
                                    response.close();
                                    mUIHandler.sendEmptyMessage(g_download_packet_failed_msg);
                                    return;
                                }

                                body = response.body();
                                // OkHttp returns -1 here when the length is unknown.
                                long fileSize = body.contentLength();
                                inputStream = new BufferedInputStream(body.byteStream());

                                File file = new File(m_context.getExternalFilesDir("."), tmpFileName);
                                // A leftover temporary file from an interrupted earlier attempt is
                                // removed before writing starts.
                                if (file.exists()) {
                                    file.delete();
                                }

                                fos = new FileOutputStream(file);
                                int len = 0;
                                byte[] buffer = new byte[8192];
                                long totalSize = 0;
                                // Each chunk of up to 8192 bytes is written and flushed, and then
                                // a progress message is posted.
                                while ((len = inputStream.read(buffer)) != -1) {
                                    Log.i("HttpUtils", "did read len: " + len);
                                    fos.write(buffer, 0, len);
                                    fos.flush();
                                    totalSize += len;
                                    // Worked example: 4096 bytes read of 8192 gives 409600 / 8192
                                    // = 50. The multiplication is done in long, so large files do
                                    // not overflow, and an unknown or zero length reports 0 the
                                    // whole time.
                                    int percent = fileSize > 0 ? (int)(totalSize * 100 / fileSize) : 0; // -1: length unknown

                                    // A new Message is created for each chunk, because each one
                                    // stays queued in the handler until it is processed.
                                    Message msg = new Message();
                                    msg.what = g_update_progress_msg;
                                    msg.arg1 = percent;
                                    mUIHandler.sendMessage(msg);

                                    Log.i("HttpUtils", "update progress: " + percent);
                                }

                                // Moves the temporary file to the final name and posts success,
                                // which switches the dialog to the downloaded step.
                                File renameFile = new File(m_context.getExternalFilesDir("."), outputFileName);
                                file.renameTo(renameFile);
                                mUIHandler.sendEmptyMessage(g_download_succeed_msg);
                            } catch (Exception e) {
                                Log.e("HttpUtils", "download exception: " + e.toString());
                                mUIHandler.sendEmptyMessage(g_download_packet_failed_msg);
                            } finally {
                                // Runs on every path, including the early returns; exceptions
                                // thrown by these closes leave onResponse as the declared
                                // IOException.
                                if (body != null) {
                                    body.close();
                                }
                                if (inputStream != null) {
                                    inputStream.close();
                                }

                                if (fos != null) {
                                    fos.close();
                                }
                            }
                        }

                    });

                }
            }.start();
        }


        /**
         * Records the step and then sets texts and visibility for it. Earlier changes are not
         * reset, so each case sets what it depends on; for example, downloading hides the tool row
         * and downloaded shows it again. Callers are create(), the click listeners and mUIHandler,
         * all on the UI thread.
         */
        private void setUpdateStep(int step) {
            mUpdateStep = step;

            switch (mUpdateStep) {
                case LuUpgradeStep_tip:
                    detailTextview.setText("发现新的固件版本 ，是否立即更新？");
                    detailTextview.setVisibility(View.VISIBLE);

                    mProgressLayout.setVisibility(View.GONE);

                    mConfirmButton.setText(R.string.global_update_now);

                    break;

                case LuUpgradeStep_confirm:
                    if (mUpdateType == LuUpdateDialogType_app) {
                        try {
                            String desc = "";
                            // A default language of "zh" selects "desc_cn" and every other
                            // language selects "desc_en". A missing field leaves the detail text
                            // as it was.
                            if (Locale.getDefault().getLanguage().equals("zh")) {
                                desc = mUpdateInfo.getString("desc_cn");
                            } else {
                                desc = mUpdateInfo.getString("desc_en");
                            }
                            detailTextview.setText(desc);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        detailTextview.setVisibility(View.VISIBLE);

                        mProgressLayout.setVisibility(View.GONE);

                        mConfirmButton.setText(R.string.global_update_now);
                    } else if (mUpdateType == LuUpdateDialogType_firmware){
                        detailTextview.setText("在升级过程大概需要3分钟，请保持供电和网络正常，否则会造成设备无法使用，是否继续？");
                        detailTextview.setVisibility(View.VISIBLE);

                        mProgressLayout.setVisibility(View.GONE);

                        mConfirmButton.setText("确定");
                    }
                    break;
                // Hides the buttons so nothing can be clicked during the download, and resets
                // progress to 0.
                case LuUpgradeStep_downloading:
                    mToolLayout.setVisibility(View.GONE);

                    detailTextview.setVisibility(View.GONE);

                    mProgressLayout.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(0);

                    tipTextView.setVisibility(View.VISIBLE);

                    if (mUpdateType == LuUpdateDialogType_app) {
                        tipTextView.setText(R.string.global_downloading_apk_tip);
                    } else if (mUpdateType == LuUpdateDialogType_firmware){
                        tipTextView.setText("正在下载固件，请不要断开电源...");
                    }
                    break;

                // Same layout as downloading, but with a fixed device-update tip.
                case LuUpgradeStep_updating:
                    mToolLayout.setVisibility(View.GONE);

                    detailTextview.setVisibility(View.GONE);

                    mProgressLayout.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(0);

                    tipTextView.setVisibility(View.VISIBLE);
                    tipTextView.setText("正在升级设备，请不要断开电源...");
                    break;

                // Shows a fixed completion text, hides the buttons and schedules g_dismiss_msg
                // 1500 ms later.
                case LuUpgradeStep_updated:

                    detailTextview.setText("升级完成");
                    detailTextview.setVisibility(View.VISIBLE);

                    mProgressLayout.setVisibility(View.GONE);

                    mToolLayout.setVisibility(View.GONE);

                    mUIHandler.sendEmptyMessageDelayed(g_dismiss_msg, 1500);
                    break;
                // Like updated, this hides the buttons and dismisses after 1500 ms; the user has
                // no retry button.
                case LuUpgradeStep_failed:
                    detailTextview.setText(R.string.global_download_apk_failed_tip);
                    detailTextview.setVisibility(View.VISIBLE);
                    mProgressLayout.setVisibility(View.GONE);
                    mToolLayout.setVisibility(View.GONE);

                    mUIHandler.sendEmptyMessageDelayed(g_dismiss_msg, 1500);
                    break;

                // Shows the tool row again after downloading hid it and relabels confirm as
                // install, so the next confirm click takes the install branch.
                case LuUpgradeStep_downloaded:
                    mToolLayout.setVisibility(View.VISIBLE);
                    detailTextview.setText(R.string.global_downloaded_apk_tip);
                    detailTextview.setVisibility(View.VISIBLE);
                    mProgressLayout.setVisibility(View.GONE);
                    mConfirmButton.setText(R.string.global_install_now);
                    break;
            }
        }

        /**
         * The no-argument Handler binds to the looper of the thread that creates the Builder,
         * because this field initializer runs during construction. The Builder therefore has to be
         * created on the main thread.
         */
        @SuppressLint("HandlerLeak")
        Handler mUIHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case g_download_packet_failed_msg:
                        setUpdateStep(LuUpgradeStep_failed);
                        break;

                    case g_dismiss_msg:
                        mDialog.dismiss();
                        mDialog = null;
                        break;

                    case g_update_progress_msg:
                        // arg1 carries the percentage computed in the download loop, from 0 to
                        // 100.
                        mProgressBar.setProgress(msg.arg1);
                        break;

                    case g_download_succeed_msg:
                        // Reached only after the temporary file has been renamed, so the install
                        // branch finds the package under its final name.
                        setUpdateStep(LuUpgradeStep_downloaded);
                        break;
                }
            }
        };

        public Builder setContentView(View v) {
            return this;
        }
    }
}
