/*
 * Opens the Information row of the settings through BrightnessJobTest.openRow and checks that its
 * WebView was pointed at the app's own info.html asset.
 */
package com.elsalia.ncspdc.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.InfoActivity;
import com.elsalia.ncspdc.fragment.settings.BrightnessJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

/** The Information row shows the product page shipped in the app's assets. */
@RunWith(RobolectricTestRunner.class)
public class InfoJobTest {

    @Test
    public void informationLoadsTheProductPage() throws Exception {
        Activity page = BrightnessJobTest.openRow(R.id.settings_information, InfoActivity.class);
        WebView info = page.findViewById(R.id.info);
        // Robolectric's shadow records the last URL handed to the WebView without rendering the
        // page.
        String url = shadowOf(info).getLastLoadedUrl();
        assertEquals("file:///android_asset/info.html", url);
        // Cutting the asset-URL prefix leaves the asset path; reading one byte fails unless the
        // file is packaged and not empty.
        try (InputStream html = page.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(html.read() >= 0);
        }
    }
}
