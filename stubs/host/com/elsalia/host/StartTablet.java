/*
 * The app's start on its host, Robolectric: the tablet's stand-ins, then the manifest's application
 * and launcher activity, as the tablet starts them. It prints the visible texts of the screen on top
 * and writes that screen to target/screen-<activity>.png (Robolectric's native graphics) with its
 * visible texts in target/screen-<activity>.txt. On a first start the launcher asks for the licence,
 * so that is the screen shown. Not a test: surefire runs it only when named, mvn test -Dtest=StartTablet.
 */
package com.elsalia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StartTablet {

    @Test
    public void start() throws Exception {
        Activity top = Tablet.launch().get();
        // An activity the launcher opened from the app itself comes up on top of it.
        ShadowActivity.IntentForResult next = shadowOf(top).peekNextStartedActivityForResult();
        if (next != null && next.intent.getComponent() != null
                && next.intent.getComponent().getPackageName().equals(top.getPackageName())) {
            Class<? extends Activity> cls = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
            top = Robolectric.buildActivity(cls, next.intent).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        show(top);
    }

    private static void show(Activity activity) throws Exception {
        View screen = activity.getWindow().getDecorView();
        String name = "target/screen-" + activity.getClass().getSimpleName();
        try (PrintWriter texts = new PrintWriter(name + ".txt", "UTF-8")) {
            texts.println("== " + activity.getClass().getSimpleName());
            printTexts(screen, texts);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view, PrintWriter texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.println(((TextView) view).getText());
        } else if (view instanceof WebView) {
            texts.println("[page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), texts);
            }
        }
    }
}
