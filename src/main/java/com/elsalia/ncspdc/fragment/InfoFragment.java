/*
 * Shows an information page for the settings area. It inflates the layout and builds a breadcrumb
 * title from the floor-plan title name, falling back to the settings string when that name is
 * empty. It then loads the URL held in a string resource into a WebView with JavaScript on, a
 * transparent background, a font size taken from a dimension, long-press suppressed and links kept
 * inside the same WebView. Loading is stopped in onStop.
 */
package com.elsalia.ncspdc.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.view.SquareButton;

public class InfoFragment extends Fragment {

    public static final String TAG = InfoFragment.class.getSimpleName();

    View fakeTrack;
    SquareButton scrollUp;
    SquareButton scrollDown;
    private WebView info;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = null;
        try {
            view = inflater.inflate(
                    R.layout.info, null);
            TextView title = (TextView) view.findViewById(R.id.title_area);
            String mainTitleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC",
                    "ID_DC_CATEGORY_SETTINGS");
            // An empty floor-plan title falls back to the settings string, so a title "X" yields
            // "X > " followed by the information string.
            title.setText((mainTitleName.isEmpty() ? getString(R.string.settings) : mainTitleName)
                    .concat(" > ")
                    .concat(getString(R.string.information)));


            info = (WebView) view.findViewById(R.id.info);
            info.getSettings().setJavaScriptEnabled(true);
            info.setLongClickable(false);
            // Returning true consumes the long press, so the WebView starts no text selection or
            // context menu.
            info.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            info.loadUrl(getResources().getString(R.string.info_file));
            info.setBackgroundColor(Color.TRANSPARENT);
            // getDimension returns pixels as a float; the cast truncates it, so 15.7 becomes 15.
            info.getSettings().setDefaultFontSize((int) getResources().
                    getDimension(R.dimen.info_font_size));
            info.setVerticalScrollBarEnabled(true);
            info.setHorizontalScrollBarEnabled(false);
            info.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url) {
                    view.loadUrl(url.getUrl().toString());
                    return true;
                }
            });
        } catch (Exception e) {
            // A failure anywhere above is only printed; the view returned may then be null or only
            // partly set up.
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any page load still in progress once the fragment is no longer visible.
        info.stopLoading();
    }

}
