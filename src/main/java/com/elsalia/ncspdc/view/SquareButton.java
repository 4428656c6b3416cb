/*
 * Draws a button face that shows a busy label while disabled, otherwise a centred text name or,
 * when no name is set, one of several stroked or filled icons chosen by an integer type. The
 * constructor reads the name and icon type from the circleButton styleable attributes and prepares
 * an anti-aliased white paint for text and icons. onDraw picks exactly one branch per frame, and
 * the name wins over the icon when both are set. The setters only store the new name or type; it
 * shows on the next draw.
 */
package com.elsalia.ncspdc.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.utilities.TextUtility;

/**
 * Custom View Button (Version of NCS)
 * Use Square Shape
 */
public class SquareButton extends CircleButton {
    private final String TAG = "SquareButton";
    private boolean debug = true;
    private Paint paint;
    private Paint textPaint;
    private String buttonName;
    private int buttonIcon;

    public SquareButton(Context context) {
        this(context, null);
    }

    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);
        // Both widths are truncated to whole pixels; the button width goes to paint and the icon
        // width to textPaint, which draws every icon stroke.
        int circle_button_stroke_width = (int) getResources().getDimension(R.dimen.circle_button_stroke_width);
        int circle_icon_stroke_width = (int) getResources().getDimension(R.dimen.circle_icon_stroke_width);
        paint.setStrokeWidth(circle_button_stroke_width);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(circle_icon_stroke_width);
        TextUtility.setPaintTypeFace(textPaint, context);

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.circleButton);
            // index 1: button name, index 0: button icon
            buttonName = ta.getString(1);
            // A missing icon attribute yields -1, which fails the later buttonIcon > 0 check, so
            // such a button draws nothing unless it has a name.
            buttonIcon = ta.getInteger(0, -1);
            ta.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Icons are centred horizontally on radius, half the width; for example a 120 px wide view
        // gives radius 60.
        int radius = width / 2;
        // A disabled button draws only the BUTTON_BUSY text and returns early, hiding both name
        // and icon.
        if(!isEnabled()){
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.custom_view_textsize));
            Rect rect = new Rect();
            textPaint.getTextBounds(BUTTON_BUSY, 0, BUTTON_BUSY.length(), rect);
            int w = rect.width();//获得字符串所占屏幕的像素
            int h = rect.height();//获得字符串所占屏幕的像素
            // x centres the measured text width; y subtracts half of descent plus ascent (ascent
            // is negative) so the glyphs sit on the vertical middle, e.g. height 100, ascent -30,
            // descent 8 gives 50 + 11 = 61.
            canvas.drawText(BUTTON_BUSY, (width-w)/2, height/2 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            return;
        }

        if (buttonName != null) {
            // The icon branch may leave textPaint in STROKE, so text is drawn with FILL.
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.custom_view_textsize));
            Rect rect = new Rect();
            textPaint.getTextBounds(buttonName, 0, buttonName.length(), rect);
            int w = rect.width();//获得字符串所占屏幕的像素
            int h = rect.height();//获得字符串所占屏幕的像素
            canvas.drawText(buttonName, (width-w)/2, height/2 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        } else if (buttonIcon > 0) {
            // Icon size scales with width: radius 60 gives icon_height 20 and margin 10.
            int icon_height = radius/3;
            int margin = icon_height/2;
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeCap(Paint.Cap.ROUND);
            // The branches rely on the resource integers' order: arrow types are below switch_on,
            // and trigger types are above trigger_play.
            if (buttonIcon < getResources().getInteger(R.integer.switch_on)) {
                // draw arrow
                Path path = new Path();
                // The path is an upward chevron; with radius 60 and height 100 its points are
                // (40,60), (60,40), (80,60).
                path.moveTo(radius-icon_height, height/2+margin);
                path.lineTo(radius, height/2-icon_height+margin);
                path.moveTo(radius, height/2-icon_height+margin);
                path.lineTo(radius+icon_height, height/2+margin);
                // Rotations about the view centre turn the chevron to down, left or right; any
                // other arrow value stays pointing up, and restore keeps the rotation from leaking
                // into later drawing.
                canvas.save();
                if (buttonIcon == getResources().getInteger(R.integer.down)) {
                    canvas.rotate(180f, radius, height/2);
                } else if (buttonIcon == getResources().getInteger(R.integer.left)) {
                    canvas.rotate(-90f, radius, height/2);
                } else if (buttonIcon == getResources().getInteger(R.integer.right)) {
                    canvas.rotate(90f, radius, height/2);
                }
                canvas.drawPath(path, textPaint);
                canvas.restore();
            } else if (buttonIcon == getResources().getInteger(R.integer.switch_on)) {
                // draw 1
                canvas.drawLine(radius, height*3/10, radius, height/2+height*3/10, textPaint);
            } else if (buttonIcon == getResources().getInteger(R.integer.switch_off)) {
                // draw 0
                canvas.drawCircle(radius, height/2, radius/4, textPaint);
            } else if (buttonIcon == getResources().getInteger(R.integer.trigger_play)) {
                // draw triangle
                textPaint.setStyle(Paint.Style.FILL);
                // This triangle is filled; textPaint keeps FILL until the next icon draw sets
                // STROKE again at the top of this branch.
                Path path = new Path();
                path.moveTo(radius-radius/6, height/4);
                path.lineTo(radius+radius/4, height/2);
                path.lineTo(radius-radius/6, height-height/4);
                path.close();
                canvas.drawPath(path, textPaint);
            } else if (buttonIcon > getResources().getInteger(R.integer.trigger_play)) {
                // draw trigger
                Path path = new Path();
                // The trigger icon uses radius for both x and y, so it is centred on (radius,
                // radius), the view centre only when height equals width.
                canvas.drawLine(radius-radius/5, radius-radius/4, radius-radius/5, radius+radius/4, textPaint);
                path.reset();
                // A left-pointing chevron spanning x from radius+2 to radius+radius/4+2, drawn
                // beside the vertical bar.
                path.moveTo(radius+radius/4+2, radius-radius/4);
                path.lineTo(radius+2, radius);
                path.lineTo(radius+radius/4+2, radius+radius/4);
                canvas.save();
                if (buttonIcon == getResources().getInteger(R.integer.pull)) {
                    // The pivot radius+radius/8+2 is the chevron's horizontal midpoint, so pull
                    // flips it in place to point right.
                    canvas.rotate(180f, radius+radius/8+2, radius);
                }
                canvas.drawPath(path, textPaint);
                canvas.restore();
            }
        }
    }

    @Override
    public void setIconName(String name){
        // Only stores the name; a non-null name takes precedence over any icon type in onDraw.
        buttonName = name;
    }

    public String getIconName() {
        return buttonName;
    }

    @Override
    public void setSwitchType(int typeId){
        buttonIcon = typeId;
    }

    @Override
    public int getSwitchType() {
        return buttonIcon;
    }

    /**
     * Returns the current configuration's smallest screen width in dp.
     */
    private int getSmallestScreenWidthDp(){
        Configuration config = getResources().getConfiguration();
        return config.smallestScreenWidthDp;
    }
}
