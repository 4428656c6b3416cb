/*
 * Shows the licence text from res/raw/eula.html in a WebView inside a scroll view. It returns
 * RESULT_OK (100) to the caller only when Accept is pressed. Dismiss just scrolls back to the top,
 * every key event is swallowed apart from code 188, which jumps to the end, and the window is
 * flagged to show over the lock screen.
 */
package com.elsalia.ncspdc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;

import com.elsalia.ncspdc.R;

public class LicenseActivity extends Activity {
    /**
     * Hides Activity.RESULT_OK (-1) within this class, so callers must compare against
     * LicenseActivity.RESULT_OK, which is 100.
     */
    public static final int RESULT_OK = 100;

    private WebView mWebView;
    private ScrollView mScrollView;
    private AlertDialog mAlertDialog;
    private Button mbtnAccept, mbtnDismiss;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_license);

        mScrollView = (ScrollView) findViewById(R.id.scrollView1);

        mbtnAccept = (Button) findViewById(R.id.btnAccept);
        mbtnAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The only place a result is set; if the activity closes any other way, the caller
                // gets the default RESULT_CANCELED.
                LicenseActivity.this.setResult(RESULT_OK);
                LicenseActivity.this.finish();
            }
        });

        mbtnDismiss = (Button) findViewById(R.id.btnDismiss);
        mbtnDismiss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves the screen open and only returns to the top of the text.
                mScrollView.scrollTo(0, 0);
            }
        });

        mWebView = (WebView) findViewById(R.id.webviewLicense);
        mWebView.getSettings();
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        // Together with the listener above, this turns off long-press handling on the licence
        // page.
        mWebView.setLongClickable(false);
        // getDimension returns pixels as a float; the cast truncates it, so 15.75 becomes 15.
        mWebView.getSettings().setDefaultFontSize((int)getResources().getDimension(R.dimen.info_font_size));

        mWebView.loadUrl("file:///android_res/raw/eula.html");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // key code 188 (0xbc)

        if (event.getKeyCode() != 188)
            return true;

        // Acts on the down event only; the matching up is consumed with no effect. Scrolling by
        // the child's full height reaches the end because ScrollView clamps to its maximum offset.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // scroll to the end
            int nHieght = mScrollView.getChildAt(0).getHeight();
            mScrollView.scrollTo(0, nHieght);
        }
        return true;
    }

    @Override
    public void onAttachedToWindow() {
        // keep the screen on and show over the keyguard
        super.onAttachedToWindow();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
