/*
 * Draws a round button as a custom View. The outer ring is either one colour or split into a top
 * and bottom half of two colours. Unless holo is set, a filled disc goes inside it, holding a
 * "busy" string when the view is disabled, otherwise a text label or a line-drawn icon chosen by
 * an integer code. Colours, label, icon code and holo come from XML attributes in the constructor
 * or from setters, and onDraw reads these fields on every pass. The setters do not invalidate, so
 * their changes appear at the next redraw. isTouchOutOfBound lets touch handlers ignore points
 * outside the circle.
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
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.utilities.TextUtility;

public class CircleButton extends View {
    private final String TAG = CircleButton.class.getSimpleName();
    private boolean debug = false;

    /**
     * Fallback size in pixels, used by measureDimension when the parent does not fix the size.
     */
    private final int DEFAULT_VIEW_WIDTH = 100;
    private final int DEFAULT_VIEW_HEIGHT = 100;

    /**
     * 0 means no second colour, and onDraw draws one full ring in strokeColor. Any other value
     * splits the ring: top half in strokeColor, bottom half in this colour.
     */
    private int strokeColor2 = 0;
    private int circleColor;
    private int strokeColor;

    /**
     * Shown in place of the label or icon while the view is disabled; loaded once from resources
     * in the constructor.
     */
    protected final String BUTTON_BUSY ;

    private Paint paint;
    private Paint textPaint;
    private String buttonName;
    /**
     * Icon code that onDraw compares against integer resources (up, down, left, right, switch_on,
     * switch_off, trigger_play, pull). A value of 0 or below draws a small dash when no label is
     * set.
     */
    private int buttonIcon;
    /**
     * When true only the ring is drawn, and the fill, text and icon are skipped.
     */
    private boolean holo;

    public CircleButton(Context context) {
        this(context,null);
    }
    public CircleButton(final Context context, final AttributeSet attrs) {
        super(context,attrs);
        //The default color of widget
        strokeColor = ContextCompat.getColor(context,R.color.colorPrimaryDark);
        // The fill starts equal to the ring colour, so the button is one solid colour unless an
        // attribute or setter changes it.
        circleColor = strokeColor;
        BUTTON_BUSY = getResources().getString(R.string.busy);


        paint = new Paint();
        //Make sure that things are drawn nicely
        paint.setAntiAlias(true);

        // adjust circle button stroke
        int  circle_button_stroke_width = (int) getResources().getDimension(R.dimen.circle_button_stroke_width);
        int     circle_icon_stroke_width = (int) getResources().getDimension(R.dimen.circle_icon_stroke_width);
        // onDraw reads this stroke width back as the ring thickness and inset, so the whole ring
        // and disc geometry follows this dimension.
        paint.setStrokeWidth(circle_button_stroke_width);
        //Settings for text paint
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        //Text color
        textPaint.setColor(Color.WHITE);

        // Sets the line thickness of the icons, which are drawn in STROKE style.
        textPaint.setStrokeWidth(circle_icon_stroke_width);
        //Apply the custom typeface
        TextUtility.setPaintTypeFace(textPaint,context);

        if(attrs != null) {
            // Attributes are read by index in R.styleable.circleButton: 3 ring colour, 4 second
            // ring colour, 2 fill, 1 label, 0 icon code, 5 holo. Missing colours keep the defaults
            // above, and a missing icon code becomes -1.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.circleButton);
            strokeColor = typedArray.getColor(3,strokeColor);
            strokeColor2= typedArray.getColor(4,strokeColor2);
            circleColor = typedArray.getColor(2, circleColor);

            buttonName  = typedArray.getString(1);
            buttonIcon  = typedArray.getInteger(0,-1);

            //Holo style: only the outer ring is drawn
            holo = typedArray.getBoolean(5,false);

            // recycle hands the TypedArray back to the system, so it must not be read after this
            // line.
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Each axis is measured on its own. A wrap_content width in a 300 px parent arrives as
        // AT_MOST 300 and yields min(100, 300) = 100; a 50dp width arrives as EXACTLY and keeps
        // that size.
        int width = measureDimension(DEFAULT_VIEW_WIDTH, widthMeasureSpec);
        int height = measureDimension(DEFAULT_VIEW_HEIGHT, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }


    protected int measureDimension(int defaultSize, int measureSpec) {
        int measureMode = MeasureSpec.getMode(measureSpec);
        int measureSize = MeasureSpec.getSize(measureSpec);

        //控件最後的寬高值，默認是模式爲EXACTLY下的寬高值
        int result;
        if(measureMode==MeasureSpec.EXACTLY) {
            //當MeasureSpec 屬性爲 EXACTLY時，說明寬高指定爲了確定值（例如50dp）或填充父窗口（match_parent）
            //此時可以直接使用Measure測量到的長度
            result = measureSize;
        } else if(measureMode==MeasureSpec.AT_MOST) {
            //當 MeasureSpec 模式爲 AT_MOST 時，說明高度設置爲 wrap_content,最大值爲 measureSize
            result = Math.min(defaultSize, measureSize);
        } else {    //如果是 UNSPECIFIED 類型，則直接使用默認的測量得到長度
            result = defaultSize;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width   = getWidth();
        int height  = getHeight();
        // The radius and every icon coordinate come from the width alone, with the centre at
        // (radius, radius), so the drawing is centred only when width equals height.
        int radius  = width/2;

        // The stroke width also serves as the ring inset: with width 200 and stroke 6 the outer
        // rect is (6,6)-(194,194).
        int circle_button_stroke_width = (int) paint.getStrokeWidth();
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);             //只畫邊線
        if (strokeColor2 == 0) {
            RectF rect = new RectF(circle_button_stroke_width,
                                circle_button_stroke_width,
                                   width -  circle_button_stroke_width,
                                  height -  circle_button_stroke_width);
            //在指定區域繪製之前定義的Paint
            canvas.drawOval(rect, paint);               //畫出圓形 O
        } else {
            RectF rect = new RectF(circle_button_stroke_width,
                                circle_button_stroke_width,
                                   width -  circle_button_stroke_width,
                                  height -  circle_button_stroke_width );
            // Angles run clockwise from 3 o'clock. 181 plus a 179 sweep covers the top half, and
            // -2 plus a 184 sweep covers the bottom half, overlapping the top arc by a degree or
            // two at each side so no gap shows where the colours meet.
            canvas.drawArc(rect, 181, 179, false, paint);   //⌒
            paint.setColor(strokeColor2);
            canvas.drawArc(rect,-2,184,false,paint);        //⌣
        }

        if (!holo) {
            paint.setColor(circleColor);
            //set to FILL
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // The disc is inset by twice the stroke width less one pixel, so it slightly overlaps
            // the ring's inner edge; with width 200 and stroke 6 the rect is (11,11)-(189,189).
            RectF rect = new RectF(circle_button_stroke_width*2 -1,
                                circle_button_stroke_width*2 -1,
                                        width -
                                        circle_button_stroke_width*2 + 1,
                                   height -
                                  circle_button_stroke_width*2 + 1);
            canvas.drawOval(rect, paint);

            /** 在圓鈕內顯示字串或圖示 */
            if (!isEnabled()) {
                textPaint.setStyle(Paint.Style.FILL); //set to FILL
                textPaint.setTextSize( getResources().getDimension(R.dimen.custom_view_textsize));
                Rect bounds = new Rect();
                textPaint.getTextBounds(BUTTON_BUSY, 0, BUTTON_BUSY.length(), bounds);
                int text_height = bounds.height();
                int text_width  = bounds.width();
                // The x start centres the measured text width. Subtracting half of descent+ascent
                // (ascent is negative) lowers the baseline so the glyphs sit centred on height/2.
                canvas.drawText(BUTTON_BUSY, (width-text_width)/2,
                        height/2 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            } else {
                if (buttonName != null) {
                    textPaint.setStyle(Paint.Style.FILL); //set to FILL
                    // getDimensionPixelSize rounds to whole pixels, while the busy text above uses
                    // the unrounded getDimension.
                    textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.custom_view_textsize));
                    Rect bounds = new Rect();
                    textPaint.getTextBounds(buttonName, 0, buttonName.length(), bounds);
                    int text_height = bounds.height();
                    int text_width  = bounds.width();
                    // Centred on radius rather than width/2; the vertical centring is the same as
                    // for the busy text.
                    canvas.drawText(buttonName, radius - text_width / 2,
                            height / 2 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
                } else if (buttonIcon > 0) {
                    textPaint.setStyle(Paint.Style.STROKE); //繪製無實心圖形
                    textPaint.setStrokeCap(Paint.Cap.ROUND);
                    // Codes below switch_on are direction chevrons, each drawn as two strokes
                    // meeting at an apex.
                    if (buttonIcon < getResources().getInteger(R.integer.switch_on)) {
                        //up/down/left/right line length
                        int ull = radius*1/4;
                        // At radius 100, ull is 25 and ul_half is 12, so an unadjusted up chevron
                        // runs (75,112) to (100,87) to (125,112), shifted half a leg toward its
                        // base to sit centred.
                        int ul_half = ull/2;
                        Path path = new Path();
                        if (buttonIcon == getResources().getInteger(R.integer.up)) {
                            int up_adj = (int) getResources().getDimension(R.dimen.circle_button_up_adjustment);
                            // Both the up and down chevrons shift down by
                            // circle_button_up_adjustment pixels: here by adding it to ul_half,
                            // and in the down branch by subtracting it.
                            ul_half += up_adj;

                            path.moveTo(radius-ull, radius+ul_half);
                            path.lineTo( radius, radius-ull+ul_half);
                            path.moveTo( radius, radius-ull+ul_half); // 頂點
                            path.lineTo(radius+ull, radius+ul_half);
                        } else if (buttonIcon == getResources().getInteger(R.integer.down)) {
                            int down_adj = (int) getResources().getDimension(R.dimen.circle_button_up_adjustment);
                            ul_half -= down_adj;

                            path.moveTo(radius-ull, radius-ul_half);
                            path.lineTo( radius, radius+ull-ul_half);
                            path.moveTo( radius, radius+ull-ul_half);
                            path.lineTo(radius+ull, radius-ul_half);
                        } else if (buttonIcon == getResources().getInteger(R.integer.left)) {
                            path.moveTo(radius+ul_half, radius-ull);
                            path.lineTo( radius-ull+ul_half, radius);
                            path.moveTo( radius-ull+ul_half, radius);
                            path.lineTo(radius+ul_half, radius+ull);
                        } else if (buttonIcon == getResources().getInteger(R.integer.right)) {
                            path.moveTo(radius-ul_half, radius-ull);
                            path.lineTo( radius+ull-ul_half, radius);
                            path.moveTo( radius+ull-ul_half, radius);
                            path.lineTo(radius-ul_half, radius+ull);
                        }
                        // A code below switch_on that matches none of the four directions leaves
                        // the path empty, so nothing is drawn.
                        canvas.drawPath(path, textPaint);
                    } else if (buttonIcon == getResources().getInteger(R.integer.switch_on)) { // '|'
                        // Vertical bar from 0.7 to 1.3 times radius, which is y 70 to 130 at
                        // radius 100.
                        canvas.drawLine(radius, radius-radius*3/10, radius, radius*3/10+radius, textPaint);
                    } else if (buttonIcon == getResources().getInteger(R.integer.switch_off)) { // 'O'
                        canvas.drawCircle(radius, radius, radius/4, textPaint);
                    } else if (buttonIcon == getResources().getInteger(R.integer.trigger_play)) { // '>'
                        // FILL makes the closed triangle solid. Its tip is at radius + radius/4
                        // and its base at radius - radius/7.
                        textPaint.setStyle(Paint.Style.FILL);
                        Path path = new Path();
                        path.moveTo( radius-radius/7, radius-radius/3);
                        path.lineTo(radius+radius/4, radius);
                        path.lineTo( radius-radius/7, radius+radius/3);
                        path.close();  // closePath()
                        canvas.drawPath(path, textPaint);
                    } else if (buttonIcon > getResources().getInteger(R.integer.trigger_play)) {
                        //drawLine is a basic shape, it takes 4 parameters, 2 for the x and y coordinates of the starting point,
                        //and 2 for the x and y coordinates for the end point
                        Path path = new Path();
                        // Codes above trigger_play draw a vertical bar left of centre and a '<'
                        // chevron to its right. For pull, the chevron turns 180 degrees about its
                        // own middle x (radius+radius/8+2) and so becomes '>' in the same place.
                        canvas.drawLine(radius-radius/5, radius-radius/4, radius-radius/5, radius+radius/4, textPaint);
                        path.reset();
                        path.moveTo(radius+radius/4+2, radius-radius/4);
                        path.lineTo(radius+2, radius);
                        path.lineTo(radius+radius/4+2, radius+radius/4);
                        // save/restore keeps the rotation to this chevron only, so later drawing
                        // is unaffected.
                        canvas.save();
                        if (buttonIcon == getResources().getInteger(R.integer.pull)) { // flip the arrow
                          canvas.rotate(180, radius+radius/8+ 2, radius);
                        }
                        canvas.drawPath(path, textPaint);
                        canvas.restore();
                    }
                } else {        //drawRect is a basic shape, same as the rect on the drawLine only it takes the left/top/right/bottom
                    // Reached when no label is set and the icon code is 0 or below, such as the -1
                    // default. The 16 by 4 pixel bar does not scale with the radius.
                    canvas.drawRect(radius-8, radius -2, radius +8, radius +2, textPaint);      // '-'
                }
            }
        }
    }

    /**
     * True when the touch lies farther from the centre than half the width. On a 200 px view, a
     * touch at (190,190) is about 127 px from (100,100), so it counts as out of bounds.
     */
    public boolean isTouchOutOfBound(MotionEvent event) {
        int pivotX=getWidth()/2;
        int pivotY=getHeight()/2;
        int radius=pivotX;

        double touchPoint = Math.sqrt(
                Math.pow(event.getX() - pivotX,2) + Math.pow(event.getY() - pivotY,2));
        return (touchPoint > radius) ? true : false;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeColor2(int strokeColor2) {
        this.strokeColor2 = strokeColor2;
    }

    public void setIconName(String buttonName) { this.buttonName = buttonName; }
    /**
     * Takes an icon code, the same value onDraw compares against the integer resources.
     */
    public void setSwitchType(int buttonIcon) { this.buttonIcon = buttonIcon; }

    public int getStrokeColor() {
        return strokeColor;
    }
    public int getSwitchType() {
        return buttonIcon;
    }

    public void setHolo(boolean holo) {
        this.holo = holo;
    }

    private int getSmallestScreenWidthDp(){
        Configuration configuration = getResources().getConfiguration();
        return configuration.smallestScreenWidthDp;
    }
    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }
}
