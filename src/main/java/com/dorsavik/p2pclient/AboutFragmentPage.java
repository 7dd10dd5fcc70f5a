/*
 * Runs an About screen with three features: a hidden debug switch, a dialog for sharing the app's
 * download image and address, and an update check that can download, verify and install a new
 * package. Tapping the update text shows a spinner and starts a worker thread. That thread reads
 * an XML description from the update address into the ver, downloadurl and desc fields, then posts
 * code 0, 1 or 2 to getHandler, which shows the matching dialog on the handler's thread.
 * Confirming the update dialog creates progressDialog and starts downLoad. downLoad streams the
 * package into the external cache file and reports progress through send and downhandler. Then
 * down checks that the file carries this app's own signature before update launches the system
 * installer.
 */
package com.dorsavik.p2pclient;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jauker.widget.BadgeView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import object.p2pipcam.utils.LuUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AboutFragmentPage extends Fragment {

    private static final String TAG = "AboutActivity";
    private Context mcontext;
    private ImageButton enable_debug_btn;
    private ImageButton share_btn;
    /**
     * Site address; goWeb opens it in a browser through an ACTION_VIEW intent.
     */
    private static final String uriString = "http://www.vendor.example";
    private static final String uriUpdate = "http://www.vendor.example:9090/android/app/professional/update.xml";
    private static final String UPDATE_SAVENAME = "update.apk";
    /**
     * Holds the same address as uriUpdate; the share dialog's copy button puts this value on the
     * clipboard.
     */
    private static final String app_download_url = "http://www.vendor.example:9090/android/app/professional/update.xml";
    private TextView tvUpdate = null;
    private TextView tvAbout = null;
    private TextView tvOnlineCDURL = null;
    private Button btnOK = null;
    private Button btnAboutOK = null;
    /**
     * Spinner for the update check; checkUpdate shows it, and every case of getHandler that
     * handles a result dismisses it.
     */
    private ProgressDialog vserprogressdialog = null;
    /**
     * ver, downloadurl and both descriptions are written by the update-check thread before it
     * posts its message, and are read afterwards by getHandler case 1 and by the update dialog's
     * OK button.
     */
    private String ver = null;
    private String downloadurl = null;
    private String updatedescript = null;
    private String updateengdescript = null;
    /**
     * Download progress dialog; the update dialog's OK handler creates it before calling downLoad,
     * and downhandler and down both use it afterwards, so it must exist before any download
     * message arrives.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Counts taps on the hidden debug button; five taps turn debug mode on.
     */
    private int mDebugCnt = 0;

    private BadgeView badge;

    /**
     * Created with the looper of the constructing thread, so results from the update-check worker
     * are shown there: 0 means no newer version, 1 means a newer version exists, 2 means the check
     * failed.
     */
    private Handler getHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    vserprogressdialog.dismiss();
                    showSureDialog(getResources().getString(R.string.updateversion), mcontext);
                    break;
                case 1:
                    vserprogressdialog.dismiss();
                    // Builds text such as the update label, the installed version, the second
                    // label and the server version, then a newline, followed by the Chinese or
                    // English description chosen by isZh.
                    String msg1 =
                            getResources().getText(R.string.updates) + " " + getVersionName() + "," + getText(R.string.updatess) + " "
                                    + ver + ":" + "\n";
                    if (isZh()) {
                        msg1 += updatedescript;
                    } else {
                        msg1 += updateengdescript;
                    }
                    showUpdateDialog(mcontext, msg1);
                    break;
                case 2:
                    vserprogressdialog.dismiss();
                    showSureDialog(getResources().getString(R.string.updatfailed), mcontext);
                    break;
                default:
                    break;
            }
        }
    };
    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached and reused, so the dialogs, finds and listeners are set up
        // only on the first call; onDestroyView detaches the view so it can be returned again
        // here.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.about_layout_fragment, container, false);
            vserprogressdialog = new ProgressDialog(getActivity());
            vserprogressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            vserprogressdialog.setMessage(getString(R.string.searching_tip));
            tvUpdate = (TextView) mRootView.findViewById(R.id.checkupdate_shou);
            // The inflater's context is kept for the dialogs and for the cache-file paths used by
            // the download steps.
            mcontext = inflater.getContext();

            enable_debug_btn = (ImageButton) mRootView.findViewById(R.id.enable_debug_btn);
            mDebugCnt = 0;
            enable_debug_btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "test2");
                    // Trace: taps 1 and 2 are silent, taps 3 and 4 show "2 times" and "1 times",
                    // tap 5 calls showP2PMode(true), and every later tap only shows the
                    // already-enabled toast.
                    if (mDebugCnt >= 5) {
                        Toast.makeText(getActivity(), "Already in debug mode!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mDebugCnt++;
                    if (mDebugCnt >= 5) {
                        BridgeService.mSelf.showP2PMode(true);
                    } else if (mDebugCnt > 2) {
                        Toast.makeText(getActivity(), "Click " + (5 - mDebugCnt) + " times to enable debug mode!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            share_btn = (ImageButton) mRootView.findViewById(R.id.share_btn);
            tvUpdate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkUpdate();
                }
            });

            share_btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A full-screen translucent dialog with a colored spacer the height of the
                    // status bar, so the area behind the translucent status bar is painted.
                    final Dialog lDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                    Window window = lDialog.getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    ViewGroup decorView = (ViewGroup) window.getDecorView();
                    View statusBarVIew = new View(getActivity());
                    statusBarVIew.setLayoutParams(
                            new LayoutParams(LayoutParams.MATCH_PARENT, getStatusBarHeight(getActivity())));
                    statusBarVIew.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
                    decorView.addView(statusBarVIew);

                    lDialog.setContentView(R.layout.qrcodedialogview);
                    TextView title = (TextView) lDialog.findViewById(R.id.dialog_title);
                    title.setText(R.string.share_app);
                    ImageView img = (ImageView) lDialog.findViewById(R.id.qrcode_img);
                    img.setBackgroundResource(R.drawable.app_download_page);
                    Button share_btn = (Button) lDialog.findViewById(R.id.share_qrcode_btn);
                    share_btn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                    share_btn.getPaint().setAntiAlias(true);
                    share_btn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The share image is written as app.jpg only when that file does not
                            // exist yet; later taps reuse the existing file.
                            File dir = getContext().getExternalFilesDir("ipcam/uuid_qrcode/");
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            File imageFile = new File(dir, "app.jpg");
                            if (!imageFile.exists()) {
                                FileOutputStream fos;
                                try {
                                    fos = new FileOutputStream(imageFile);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                Bitmap bm = ((BitmapDrawable) getActivity().getResources().getDrawable(R.drawable.app_download_page)).getBitmap();
                                // JPEG quality 100; the stream is flushed and closed only when
                                // compress reports success.
                                if (bm.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                                    try {
                                        fos.flush();
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Offers the saved image to any app that accepts image/jpeg, through a
                            // chooser titled with the str_choose text.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
                            intent.setType("image/jpeg");
                            getActivity().startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.str_choose)));
                        }
                    });

                    Button copy_id_btn = (Button) lDialog.findViewById(R.id.copy_id_btn);
                    copy_id_btn.setText(R.string.operation_copy);
                    copy_id_btn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                    copy_id_btn.getPaint().setAntiAlias(true);
                    copy_id_btn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            cmb.setText(app_download_url);
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_copy_done), Toast.LENGTH_SHORT).show();
                        }
                    });

                    Button ok = (Button) lDialog.findViewById(R.id.ok);
                    ok.setText(R.string.str_ok);
                    ((Button) lDialog.findViewById(R.id.ok)).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            lDialog.dismiss();
                        }
                    });
                    lDialog.show();
                }
            });

        }
        return mRootView;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns it in pixels,
     * rounded down; the dialogs use it as the height of their spacer view.
     */
    private static int getStatusBarHeight(Context context) {
        int result = 0;
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        Log.e("TAG", resourceId + " -> " + res.getDimensionPixelOffset(resourceId));
        result = res.getDimensionPixelOffset(resourceId);
        return result;
    }

    private void goWeb() {// 获取自己的网址进行跳转
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(uriString);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * The spinner is shown before the worker starts, so each getHandler result has a dialog to
     * dismiss.
     */
    private void checkUpdate() {
        vserprogressdialog.show();
        getUpdate();
    }

    // 获取服务器上面的版本号，更新提示，下载地址
    private void getUpdate() {
        // Network and XML work run on a separate thread; the only way results reach the UI is
        // through getHandler messages.
        new Thread() {
            public void run() {

                try {
                    Log.i("info", "getUpdate()");
                    URL url = new URL(uriUpdate);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Connection timeout in milliseconds; failures to connect surface as
                    // IOException and are posted as code 2.
                    conn.setConnectTimeout(6000);
                    // Only HTTP 200 is parsed; any other status posts code 2.
                    if (conn.getResponseCode() == 200) {
                        InputStream is = conn.getInputStream();

                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        try {
                            DocumentBuilder builder = factory.newDocumentBuilder();
                            // external entities resolve to empty input
                            builder.setEntityResolver(new EntityResolver() {
                                @Override
                                public InputSource resolveEntity(String publicId, String systemId) {
                                    return new InputSource(new StringReader(""));
                                }
                            });

                            Document document = builder.parse(is);
                            // Uses the first UPDATE element and, inside it, the text of the first
                            // ver, downloadurl, desc and desceng elements.
                            Element root = (Element) document.getElementsByTagName("UPDATE").item(0);

                            ver = root.getElementsByTagName("ver").item(0).getFirstChild().getNodeValue();
                            downloadurl = root.getElementsByTagName("downloadurl").item(0).getFirstChild().getNodeValue();
                            updatedescript = root.getElementsByTagName("desc").item(0).getFirstChild().getNodeValue();
                            Log.d(TAG, "desc:" + updatedescript);
                            updateengdescript =
                                    root.getElementsByTagName("desceng").item(0).getFirstChild().getNodeValue();
                            Log.d(TAG, "desc:" + updateengdescript);

                            // A result of zero or below from compareVersions posts code 0, the
                            // no-update dialog; a positive result posts code 1, the update offer.
                            if (LuUtil.compareVersions(ver, getVersionName()) <= 0) {//如果不需要更新
                                Message msg = new Message();

                                msg.what = 0;
                                getHandler.sendMessage(msg);

                            } else {
                                Message msg = new Message();
                                msg.what = 1;
                                getHandler.sendMessage(msg);

                            }
                        } catch (SAXException e) {
                            e.printStackTrace();
                            getHandler.sendEmptyMessage(2);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            getHandler.sendEmptyMessage(2);
                        }
                    } else { //如果服务器连接不成功
                        Message msg = new Message();
                        msg.what = 2;
                        getHandler.sendMessage(msg);
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    getHandler.sendEmptyMessage(2);
                } catch (IOException e) {
                    e.printStackTrace();
                    getHandler.sendEmptyMessage(2);
                }

            }
        }.start();
    }

    /**
     *
     * @return 返回当前应用的版本号
     */
    private String getVersionName() {
        // Returns the installed versionName, or null when the package info lookup fails.
        PackageManager pm = getActivity().getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi == null ? null : pi.versionName;

    }

    private boolean isZh() {

        Locale locale = getResources().getConfiguration().locale;

        String language = locale.getLanguage();

        // Compares the language code only, so "zh" gives true whatever the region, and "en" gives
        // false.
        if (language.endsWith("zh")) {

            return true;

        } else {

            return false;

        }

    }

    /**
     * Shows the update offer with msg as its body; OK starts the download, Cancel only closes the
     * dialog.
     */
    private void showUpdateDialog(final Context context, String msg) {

        final Dialog lDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = lDialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        View statusBarVIew = new View(context);
        statusBarVIew.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, getStatusBarHeight(context)));
        statusBarVIew.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        decorView.addView(statusBarVIew);

        lDialog.setContentView(R.layout.r_okcanceldialogprogressview);

        Button ok = (Button) lDialog.findViewById(R.id.ok);
        TextView dialog_title = (TextView) lDialog.findViewById(R.id.dialog_title);
        TextView dialog_message = (TextView) lDialog.findViewById(R.id.dialog_message);
        dialog_title.setText(this.getResources().getText(R.string.update_result));
        dialog_message.setText(msg);

        ok.setText(R.string.str_update);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When external storage is not mounted, OK only closes the dialog and no download
                // starts.
                if (isSDCardValid()) {
                    try {
                        // Not cancelable, so the user cannot dismiss it while the download thread
                        // is still writing the file.
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setCancelable(false);
                        progressDialog.setTitle(
                                AboutFragmentPage.this.getResources().getText(R.string.downloading));
                        progressDialog.setMessage(
                                AboutFragmentPage.this.getResources().getText(R.string.downwait));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        downLoad(downloadurl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                lDialog.dismiss();
            }
        });

        Button cancel = (Button) lDialog.findViewById(R.id.cancel);
        cancel.setText(R.string.str_noupdate);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lDialog.dismiss();
            }
        });

        lDialog.show();
    }

    private void showSureDialog(String msg, Context context) {
        final Dialog lDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = lDialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        View statusBarVIew = new View(context);
        statusBarVIew.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, this.getStatusBarHeight(context)));
        statusBarVIew.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        decorView.addView(statusBarVIew);

        lDialog.setContentView(R.layout.dialog_aboutfregment);

        Button ok = (Button) lDialog.findViewById(R.id.ok);
        TextView dialog_message = (TextView) lDialog.findViewById(R.id.dialog_message);
        TextView dialog_title = (TextView) lDialog.findViewById(R.id.dialog_title);

        dialog_title.setText(R.string.update_result);
        dialog_message.setText(msg);
        ok.setText(R.string.str_ok);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    //send Messages
    private void send(int what) {
        Message msg = new Message();
        msg.what = what;
        downhandler.sendMessage(msg);
    }

    /**
     * Posted to downhandler so it runs on that handler's thread after the download thread has
     * closed the file; a file that fails the signature check is deleted and the failure dialog is
     * shown instead of installing.
     */
    void down() {
        downhandler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
                File file = new File(mcontext.getExternalCacheDir(), UPDATE_SAVENAME);
                if (!hasOwnSignature(file)) {
                    file.delete();
                    showSureDialog(getResources().getString(R.string.updatfailed), mcontext);
                    return;
                }
                Toast.makeText(AboutFragmentPage.this.getActivity(),
                        AboutFragmentPage.this.getResources().getText(R.string.downloadinstall),
                        Toast.LENGTH_LONG).show();
                update();
            }
        });
    }

    /**
     * True only when the archive can be read, has at least one signature, and its signature array
     * equals the installed app's array element by element in the same order; any lookup failure
     * gives false.
     */
    private boolean hasOwnSignature(File apk) {
        PackageManager pm = mcontext.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(mcontext.getPackageName(), PackageManager.GET_SIGNATURES);
            return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Holds a percentage from 0 to 100, not a byte count; fileLength holds the Content-Length cast
     * to int, which is negative when the server does not send one.
     */
    private int downlaodLength = 0;
    private int fileLength;
    /**
     * Codes: 0 sets the progress maximum, 1 shows the percentage, 2 closes progress, hides the
     * badge and broadcasts com.intent.update, and 3 closes progress and shows the failure dialog.
     */
    Handler downhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A message is ignored when the thread handling it is interrupted; otherwise it is
            // handled.
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        // The maximum is whole mebibytes, rounded down: 5,242,880 bytes gives 5,
                        // and anything under 1 MiB or an unknown length gives 0 or less.
                        progressDialog.setMax(fileLength / (1024 * 1024));
                        break;
                    case 1:
                        progressDialog.setMessage("" + AboutFragmentPage.this.getResources().getText(R.string.alreadydown)
                                + downlaodLength + "%");
                        progressDialog.show();
                        break;
                    case 2:
                        progressDialog.dismiss();
                        badge.setVisibility(View.GONE);
                        Intent mIntent = new Intent();
                        mIntent.setAction("com.intent.update");
                        mcontext.sendBroadcast(mIntent);
                        Log.d("info", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
                        break;
                    case 3:
                        Log.d("info", "\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd");
                        progressDialog.dismiss();
                        showSureDialog(getResources().getString(R.string.updatfailed), mcontext);
                        break;
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };


    // 更新
    void update() {
        // Opens the same cache file that downLoad wrote, with the package-archive MIME type so the
        // system installer handles it; NEW_TASK starts the installer in its own task.
        File file = new File(mcontext
                .getExternalCacheDir().getPath(), UPDATE_SAVENAME);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Shows the progress dialog, then downloads url on a new thread into update.apk in the
     * external cache directory; every failure path ends in send(3).
     */
    private void downLoad(final String url) {

        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                HttpResponse responce;
                try {
                    responce = client.execute(get);
                    HttpEntity entity = responce.getEntity();
                    // The long value is kept for the percentage arithmetic, while fileLength is
                    // the int copy that downhandler reads for code 0.
                    long length = entity.getContentLength();
                    fileLength = (int) entity.getContentLength();
                    InputStream is = entity.getContent();
                    // Writes the file when either the length is positive or a content stream
                    // exists; only when both are missing does it post failure.
                    if (fileLength > 0 || is != null) {
                        File file = new File(
                                mcontext.getExternalCacheDir(),
                                UPDATE_SAVENAME);
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        // Reads in blocks of up to 1 MiB and posts a progress update after each
                        // block written.
                        byte[] buf = new byte[1024 * 1024];
                        int ch = -1;
                        int count = 0;
                        downlaodLength = 0;
                        send(0);

                        while ((ch = is.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, ch);
                            count += ch;
                            int down = 0;
                            // Example: 3,000,000 of 12,000,000 bytes gives 25. The 100L widens the
                            // product to long, so counts above about 21 MB do not overflow an int;
                            // an unknown length always reports 0.
                            down = length > 0 ? (int) (count * 100L / length) : 0;
                            downlaodLength = down;
                            send(1);
                            if (length > 0) {
                            }
                        }
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        // Verification and install start only after the stream is flushed and
                        // closed, so down reads the complete file.
                        down();
                    } else {
                        send(3);
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    send(3);
                } catch (IOException e) {
                    e.printStackTrace();
                    send(3);
                }
            }
        }.start();
    }


    /**
     * True only when the external storage state is MEDIA_MOUNTED, meaning it can be both read and
     * written.
     */
    private boolean isSDCardValid() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mRootView != null) {
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                // The cached root view is removed from its old container because a view with a
                // parent cannot be added to another container, and onCreateView returns that same
                // view next time.
                parent.removeAllViews();
            }
        }
    }
}
