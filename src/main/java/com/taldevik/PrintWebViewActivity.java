/*
 * Shows the page named by the launching intent in a WebView and, when either print control is
 * tapped, draws the whole page into one bitmap, writes it as a PNG to the intent's save path and
 * hands that path to PrintModule. onCreate calls initView, initData, initListener and
 * webViewSetting in that order: views must be found before the title is set and listeners
 * attached, and the page loads only after the client and JavaScript setting are in place. The
 * print controls' container is shown after a page finishes loading and hidden on a load error.
 * Back, by key or button, closes the activity.
 */
package com.taldevik;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talralia.commodule.util.ToastUtils;
import com.taldevik.module.PrintModule;
import com.facebook.react.ReactActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PrintWebViewActivity extends ReactActivity {

    /**
     * Page address, header text and PNG output path; all three come from intent extras in
     * initData.
     */
    String url;
    String title;
    String mPath;
    WebView mWebView;
    TextView mBackTextView;
    TextView mTitleTextView;
    Button mPrintBtn;
    /**
     * Created on the UI thread in beginTransform and dismissed from the worker's finally block.
     */
    ProgressDialog mDialog;
    LinearLayout mLayout;
    ScrollView mScrollView;
    TextView mPrint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_webview);
        initView();
        initData();
        initListener();
        webViewSetting();
        // With no url extra nothing loads, so onPageFinished never runs to reveal the print
        // controls.
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity at key down and is reported as handled, so it never reaches the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 初始化 View
     */
    private void initView() {
        mWebView = findViewById(R.id.fullWebView);
        mBackTextView = findViewById(R.id.back);
        mPrintBtn = findViewById(R.id.print);
        mTitleTextView = findViewById(R.id.title);
        mLayout = findViewById(R.id.btnView);
        mScrollView = findViewById(R.id.scrollView);
        mPrint = findViewById(R.id.optPrint);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        mPath = getIntent().getStringExtra("savePath");
        mTitleTextView.setText(title);
    }

    /**
     * 初始化监听事件
     */
    private void initListener() {
        // 加载 WebView 监听
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i("1---", "onPageStarted");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Paired with onReceivedError below, so the container's visibility follows the
                // latest load outcome.
                super.onPageFinished(view, url);
                // 页面加载完成
                mLayout.setVisibility(View.VISIBLE);
                Log.i("1---", "onPageFinished");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // 页面加载失败
                mLayout.setVisibility(View.GONE);
                Log.i("1---", "onReceivedError");
            }
        });

        // 打印
        mPrintBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beginTransform();
            }
        });

        // optPrint starts the same print path as the print button.
        mPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beginTransform();
            }
        });

        // 返回
        mBackTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * 开始转换
     */
    private void beginTransform() {
        // The WebView is rendered and the dialog shown here on the UI thread; the file is written
        // on a worker thread, and the finally block of bitmapTransformImage posts the dismiss back.
        final Bitmap bitmap = getBitmap(mWebView);
        // getBitmap returns null when measuring, allocating or drawing throws; for example, a
        // measured height of 0 makes createBitmap throw, as it rejects sizes of zero.
        if (bitmap == null) {
            ToastUtils.showShortToast(PrintWebViewActivity.this, "页面加载失败，请退出重试！");
            return;
        }
        mDialog = ProgressDialog.show(PrintWebViewActivity.this, "", "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                bitmapTransformImage(bitmap);
            }
        }).start();

    }

    /**
     * WebView 设置
     */
    private void webViewSetting() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
    }

    /**
     * 获取 WebView Bitmap
     *
     * @param webView WebView
     * @return Bitmap
     */
    private Bitmap getBitmap(WebView webView) {
        try {
            // UNSPECIFIED on both axes lets the WebView report its full content height instead of
            // its on-screen height, so the bitmap holds the whole page; getWidth below equals the
            // measured width once layout has run.
            webView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
            Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Drawing must happen on the UI thread, which is why beginTransform calls this before
            // starting the worker.
            webView.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * bitmap保存为图片文件并交给打印
     *
     * @param bitmap
     * @return
     */
    private String bitmapTransformImage(Bitmap bitmap) {
        String strBase64 = "";
        File file = new File(mPath);
        try {
            // createNewFile does not create parent directories; a missing parent makes it throw
            // IOException, caught below.
            if (!file.exists()) {
                file.createNewFile();
            }
            // PNG is lossless, so the quality argument 70 has no effect on the output.
            try (FileOutputStream out = new FileOutputStream(file)) {
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 70, out)) {
                    out.flush();
                }
            }
            // Posted to the UI thread because this method runs on the worker thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PrintWebViewActivity.this, "打印中...", Toast.LENGTH_SHORT).show();
                }
            });
            // The path is passed on only after the stream has closed, so the PNG is complete on
            // disk.
            PrintModule.resolveH5Path(mPath);
            // 都弄完了，关闭当前界面
            finish();
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its parent IOException; both skip printing
            // and finish, leaving the page open.
            e.printStackTrace();
            ToastUtils.showLongToast(this, "文件下载失败");
        } catch (IOException e) {
            ToastUtils.showLongToast(this, "文件下载失败");
            e.printStackTrace();
        } finally {
            // Runs after success and after either caught failure, so a failed write leaves the
            // page usable again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                }
            });
        }
        return strBase64;
    }

}
