/*
 * Builds Android views in code from one stored Context, pulling sizes from dimension resources and
 * setting text sizes in pixel units so they are not scaled twice. The generic builders (linear
 * layout, text view, rating bar, toggle button) each apply params, style and id and return the
 * view unattached. The entity builders compose these into labelled rows or columns. Each one
 * titles the row with Entity.getLabel() and gives the level bar or switch button the entity's I/O
 * address as its view id, so callers can later find that control by address.
 */
package com.elsalia.ncspdc.utilities;

import static android.util.TypedValue.COMPLEX_UNIT_PX;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.view.SquareButton;

public class WidgetFactory {
    /**
     * Supplies resources and is the context for most views built here; the latch row instead
     * builds its container and button with the Activity passed to it.
     */
    private Context context;

    public WidgetFactory(Context context) {
        this.context = context;
    }

    /**
     * Create LinearLayout
     *
     * @param orientation the desired orientation of the layout,
     *                    which should be either {@link LinearLayout#HORIZONTAL} or {@link LinearLayout#VERTICAL}
     * @see {@link LinearLayout#setOrientation(int)}
     * @see {@link ViewGroup#setLayoutParams(ViewGroup.LayoutParams)}
     */
    public LinearLayout createLinearLayout(ViewGroup.LayoutParams params, int orientation) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(orientation);
        linearLayout.setLayoutParams(params);
        return linearLayout;
    }

    /**
     * Create TextView
     */
    public TextView createTextView(ViewGroup.LayoutParams params,
                                   int textSizeId, int viewId) {
        TextView textView = new TextView(context);
        // getDimension returns density-scaled pixels and the cast truncates them (22.75 becomes
        // 22). COMPLEX_UNIT_PX keeps setTextSize from scaling the value again, as its default sp
        // unit would.
        int textsize = (int) context.getResources().getDimension(textSizeId);
        textView.setTextSize(COMPLEX_UNIT_PX, textsize);
        textView.setId(viewId);
        textView.setLayoutParams(params);
        return textView;
    }

    /**
     * Create RatingBar
     */
    public RatingBar createRatingBar(ViewGroup.LayoutParams layoutParams, int styleId, int viewId) {
        //Apply new style to RatingBar
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, styleId);
        // Passing 0 as defStyleAttr means the look comes only from the theme wrapped by ctw, that
        // is, from styleId.
        RatingBar ratingBar = new RatingBar(ctw, null, 0);
        // With 100 stars and step 1 the bar shows whole values from 0 to 100; as an indicator it
        // cannot be changed by touch.
        ratingBar.setNumStars(100);
        ratingBar.setStepSize(1);
        ratingBar.setIsIndicator(true);
        ratingBar.setLayoutParams(layoutParams);
        ratingBar.setId(viewId);
        return ratingBar;
    }

    /**
     * Create ToggleButton
     */
    public ToggleButton createToggleButton(ViewGroup.LayoutParams layoutParams, int dimenResourceId, int viewId) {
        // borderlessButtonStyle drops the platform button frame; the home_page_toggle drawable set
        // below supplies the background instead.
        ToggleButton toggleButton = new ToggleButton(context, null, android.R.attr.borderlessButtonStyle);
        toggleButton.setLayoutParams(layoutParams);
        //The desired size needs to be in pixels
        int textsize = context.getResources().getDimensionPixelSize(dimenResourceId);
        toggleButton.setTextSize(COMPLEX_UNIT_PX, textsize);
        toggleButton.setAllCaps(false);
        toggleButton.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        toggleButton.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.home_page_toggle));
        toggleButton.setId(viewId);
        return toggleButton;
    }

    /**
     * Column variant: a fixed-width vertical stack with the label centred on top and a horizontal
     * level bar below. The column and the bar share the tank_entity_width width.
     */
    public View createTankArea(Entity entity) {
        int width = (int) context.getResources().getDimension(R.dimen.tank_entity_width);
        LinearLayout.LayoutParams linear_area_LayoutParams = new LinearLayout.LayoutParams(
                width, MATCH_PARENT);
        // The side margins separate neighbouring tank columns. The margin variable is reused below
        // for the bar's top and bottom margins.
        int margin = (int) context.getResources().getDimension(R.dimen.measure_content_horizontal_margin);
        linear_area_LayoutParams.setMargins(margin, 0, margin, 0);
        LinearLayout linearLayout = createLinearLayout(linear_area_LayoutParams, LinearLayout.VERTICAL);

        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        textViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Every label gets android.R.id.text1, so the id is unique only within one column; look it
        // up from the returned view.
        TextView textView = createTextView(textViewLayoutParams, R.dimen.activity_content_title_textsize, android.R.id.text1);
        textView.setText(entity.getLabel());

        int height = (int) context.getResources().getDimension(R.dimen.tank_entity_height);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        margin = (int) context.getResources().getDimension(R.dimen.measure_content_vertical_margin);
        layoutParams.setMargins(0, margin, 0, margin);

        ProgressBar ratingBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        ratingBar.setLayoutParams(layoutParams);
        ratingBar.setIndeterminate(false);
        ratingBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.custom_progress_bar_horizontal));
        // The id is the entity's I/O address, so callers can find this bar with
        // findViewById(address) and set its progress. Two entities with the same address give two
        // views with the same id.
        ratingBar.setId(entity.getIoAddress());
        // A max of 100 makes progress a percentage: setProgress(40) fills 40% of the bar.
        ratingBar.setMax(100);

        // The order of addView gives the vertical order: label first, bar under it.
        linearLayout.addView(textView);
        linearLayout.addView(ratingBar);
        return linearLayout;
    }

    /**
     * Row variant: a full-width horizontal row areaHeight pixels tall, with the label on the left
     * and a levelWight by levelHeight bar on the right. The caller picks all these sizes.
     */
    public View createTankArea(Entity entity, int areaHeight, int levelHeight, int levelWight) {

        LinearLayout.LayoutParams linear_area_LayoutParams = new LinearLayout.LayoutParams(
                MATCH_PARENT, areaHeight);
        LinearLayout linearLayout = createLinearLayout(linear_area_LayoutParams, LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        textViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        // Weight 1 gives the label all width left after the fixed-width bar, which pushes the bar
        // to the row's right edge.
        textViewLayoutParams.weight = 1.0f;
        TextView textView = createTextView(textViewLayoutParams,
                R.dimen.activity_content_title_textsize, android.R.id.text1);
        textView.setText(entity.getLabel());
        textView.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(levelWight, levelHeight);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

        ProgressBar ratingBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        ratingBar.setLayoutParams(layoutParams);
        ratingBar.setIndeterminate(false);
        // Follows the same id and 0–100 range rules as the column variant, but uses a different
        // progress drawable.
        ratingBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.custom_progress_bar_horizontal_3));
        ratingBar.setId(entity.getIoAddress());
        ratingBar.setMax(100);

        linearLayout.addView(textView);
        linearLayout.addView(ratingBar);
        return linearLayout;
    }

    /**
     * Builds a row with the label pinned left and a SquareButton pinned right, both centred
     * vertically. The button gets the entity's I/O address as its id and takes switchType
     * unchanged.
     */
    public View createSingleLatchView(Entity entity, Activity activity,
                                      int buttonWidth, int buttonHeight, int switchType) {
        RelativeLayout layout = new RelativeLayout(activity);
        // The row's own params are LinearLayout params, matching a LinearLayout parent.
        ViewGroup.LayoutParams relative_area_LayoutParams = new LinearLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT);
        layout.setLayoutParams(relative_area_LayoutParams);
        // Every latch row gets the same R.id.light_area id, so findViewById on a shared parent
        // returns only the first such row.
        layout.setId(R.id.light_area);

        RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        textViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        // The label is built with the stored context, while the container and button use activity.
        TextView textView = createTextView(textViewLayoutParams, R.dimen.activity_content_title_textsize, android.R.id.text1);
        textView.setText(entity.getLabel());

        SquareButton squareButton = new SquareButton(activity);
        RelativeLayout.LayoutParams sbLayoutParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        sbLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        sbLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        squareButton.setLayoutParams(sbLayoutParams);
        squareButton.setSwitchType(switchType);
        squareButton.setId(entity.getIoAddress());
        squareButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.square_button));

        layout.addView(textView);
        layout.addView(squareButton);
        return layout;
    }

}
