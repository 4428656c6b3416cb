/*
 * Builds a paged list of the editable categories on the equipment with id ID_EQUIPMENT_BCM, taken
 * from FloorPlanManager's equipment map. onCreateView filters the categories with
 * isEditableCategory, sorts them by order and adds one row per category from createButtonArea.
 * Rows are grouped in pages of six. With more than six, up and down buttons move the scroll view
 * by one page height from getPageOffset, and the last page is padded with blank space. Tapping a
 * row's transparent overlay opens an editor fragment chosen by the category id stored in the
 * overlay's tag.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.model.floorplan.Category;
import com.elsalia.ncspdc.model.floorplan.Equipment;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.WidgetFactory;
import com.elsalia.ncspdc.view.LockableScrollView;
import com.elsalia.ncspdc.view.SquareButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SettingEditFragment extends Fragment {


    public static final String TAG = "SettingEdit";
    private LockableScrollView lockableScrollView;
    private SquareButton scrollUp;
    private SquareButton scrollDown;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.editable_fragment, container, false);

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linear_layout);
        lockableScrollView = (LockableScrollView) view.findViewById(R.id.scrollView);
        // Scrolling is disabled here, so paging is driven by the scrollTo calls in the up and down
        // buttons.
        lockableScrollView.setScrollingEnabled(false);

        TextView titleArea = (TextView) view.findViewById(R.id.title_area);
        String mainTitleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC",
                "ID_DC_CATEGORY_SETTINGS");
        titleArea.setText(((mainTitleName.isEmpty()) ? getString(R.string.settings) : mainTitleName)
                + " > " + getString(R.string.edit));

        List<Category> categoryList = new ArrayList<>();
        ConcurrentHashMap<String, Equipment> mEquipments = FloorPlanManager.getEquipments();
        for (Equipment eq : mEquipments.values()) {
            // Only the equipment whose id equals ID_EQUIPMENT_BCM exactly is used; all other
            // equipment is skipped.
            if (eq.getId().compareTo("ID_EQUIPMENT_BCM") != 0) {
                continue;
            }
            HashMap<String, Category> categories = eq.getCategories();
            // A null or empty category map adds no rows.
            if (categories != null && categories.size() > 0) {
                String id;
                for (Category c : categories.values()) {
                    id = c.getId();
                    /** Skip uneditable categories **/
                    if (!isEditableCategory(id)) {
                        continue;
                    }
                    if ("ID_DIMMER_CATEGORY_DIMMER_LIGHT".equals(id)) {
                        continue;
                    }
                    categoryList.add(c);
                }
            }
        }

        /** Sort by order **/
        int categorySize = categoryList.size();
        if (categorySize > 0) {
            Collections.sort(categoryList, new Comparator<Category>() {
                @Override
                public int compare(Category o1, Category o2) {
                    // Sorts ascending by getOrder, so a category with order 1 is listed before one
                    // with order 3.
                    return ((o1.getOrder() > o2.getOrder()) ? 1 : ((o1.getOrder() == o2.getOrder()) ? 0 : -1));
                }
            });
        }

        Resources resources = getResources();

        // Must match the page size in getPageOffset, or a page step would not line up with a page
        // of rows.
        int pageSize = 6;
        // Page controls appear only past one page. With 7 categories, the controller is shown and
        // the list gets a right margin that leaves room for it.
        if (categorySize > pageSize) {
            int marginRight = (int) resources.getDimension(R.dimen.slide_list_margin_horizontal_3);
            // The cast assumes the list sits inside a FrameLayout in the inflated layout.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) linearLayout.getLayoutParams();
            layoutParams.setMargins(0, 0, marginRight, 0);

            LinearLayout controller = (LinearLayout) view.findViewById(R.id.controller);
            controller.setVisibility(View.VISIBLE);
            SquareButton scrollUp = (SquareButton) view.findViewById(R.id.scrollup);
            scrollUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int currentY = lockableScrollView.getScrollY();
                    // Moves up by one page height (six rows) from the current position.
                    int moveTo = currentY - getPageOffset();
                    lockableScrollView.scrollTo(0, moveTo);
                }
            });
            SquareButton scrollDown = (SquareButton) view.findViewById(R.id.scrolldown);
            scrollDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int currentY = lockableScrollView.getScrollY();
                    // Moves down by one page height from the current position.
                    int moveTo = currentY + getPageOffset();
                    lockableScrollView.scrollTo(0, moveTo);
                }
            });
        } else {
            lockableScrollView.setVerticalScrollBarEnabled(false);
        }

        // Rounds up to whole pages, for example 7 categories give ceil(7 / 6) = 2 pages and 0
        // categories give 0.
        int totalPage = (int) Math.ceil((float) categorySize / pageSize);

        WidgetFactory widgetFactory = new WidgetFactory(getContext());

        /** Create a button area for each category **/
        final int SQUARE_BUTTON_WIDTH = (int) resources.getDimension(R.dimen.square_button_width);
        final int SQUARE_BUTTON_HEIGHT = (int) resources.getDimension(R.dimen.square_button_height);


        View div;
        Activity activity = getActivity();
        ClickListener clickListener = new ClickListener();
        for (int i = 0; i < categorySize; i++) {
            Category category = categoryList.get(i);
            div = createButtonArea(widgetFactory, category, activity, SQUARE_BUTTON_WIDTH, SQUARE_BUTTON_HEIGHT);
            // Clicks go to the overlay created in createButtonArea, whose tag holds the category
            // id.
            View fakeButton = div.findViewById(android.R.id.button1);
            fakeButton.setOnClickListener(clickListener);
            // Every row gets an underline except the last row of each page and the final row. With
            // 13 rows, indexes 5, 11 and 12 get none.
            if (i % pageSize != pageSize - 1 && i != categorySize - 1) {
                div.setBackgroundResource(R.drawable.underline);
            }
            if (div != null) {
                linearLayout.addView(div);
            }
        }

        /** Fill the rest of the last page with empty space **/
        if (categorySize < totalPage * pageSize) {
            int fillBlankHeight;
            View emptyView = new View(activity);
            fillBlankHeight = (pageSize * totalPage - categorySize)
                    * (int) getResources().getDimension(R.dimen.square_button_container_height);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fillBlankHeight);
            emptyView.setLayoutParams(layoutParams);
            linearLayout.addView(emptyView);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Builds one row of square_button_container_height: the category name on the left, a
     * SquareButton on the right and a transparent overlay added last. Because the overlay is added
     * last, it sits above the other two, so taps anywhere along its width reach it. The overlay
     * keeps the same right margin as the button, so it covers both the text and the button.
     */
    public View createButtonArea(WidgetFactory widgetFactory, Category category,
                                 Activity activity, int squareButtonWidth, int squareButtonHeight) {
        Resources resources = activity.getResources();
        RelativeLayout buttonArea = new RelativeLayout(activity);
        LinearLayout.LayoutParams buttonAreaLP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.square_button_container_height)
        );
        buttonArea.setLayoutParams(buttonAreaLP);

        /** Add switch button to right **/
        final int MARGIN_RIGHT = (int) getResources().getDimension(R.dimen.light_page_controller_gap);
        SquareButton upButton = new SquareButton(activity);
        RelativeLayout.LayoutParams upButtonLP = new RelativeLayout.LayoutParams(
                squareButtonWidth, squareButtonHeight
        );
        upButtonLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        upButtonLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        upButtonLP.setMargins(0, 0, MARGIN_RIGHT, 0);
        upButton.setLayoutParams(upButtonLP);
        upButton.setSwitchType(resources.getInteger(R.integer.right));
        // This id lets the text use LEFT_OF, so a long name stops before the button instead of
        // running under it.
        upButton.setId(android.R.id.button2);

        /** Add text to left **/
        RelativeLayout.LayoutParams textLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        textLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        textLP.addRule(RelativeLayout.LEFT_OF, android.R.id.button2);
        TextView textView = widgetFactory.createTextView(textLP, R.dimen.activity_content_title_textsize, android.R.id.text1);
        textView.setText(category.getName());
        textView.setSingleLine();
        // This is the same as TruncateAt.END: together with single-line mode, a long name is cut
        // off with an ellipsis at its end.
        textView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        /** Transparent view over the whole row that receives the clicks **/
        View div = new View(activity);
        RelativeLayout.LayoutParams divLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, squareButtonHeight);
        divLP.setMargins(0, 0, MARGIN_RIGHT, 0);
        div.setLayoutParams(divLP);
        div.setId(android.R.id.button1);
        // ClickListener reads this tag back to choose and configure the editor.
        div.setTag(category.getId());

        buttonArea.addView(textView);
        buttonArea.addView(upButton);
        buttonArea.addView(div);
        return buttonArea;
    }

    /**
     * One page is six rows of the same container height used for each row and for the blank
     * padding. That keeps each up or down press aligned to whole pages.
     */
    private int getPageOffset() {
        int offset = 0;
        int pageSize = 6;
        int buttonAreaHeight = (int) getResources().getDimension(R.dimen.square_button_container_height);
        offset = buttonAreaHeight * pageSize;
        return offset;
    }

    /**
     * Only these six ids count as editable; a null id throws NullPointerException.
     */
    public boolean isEditableCategory(String id) {
        return id.equals("ID_BCM_CATEGORY_ALARM")
                || id.equals("ID_BCM_CATEGORY_AWNING")
                || id.equals("ID_BCM_CATEGORY_GENERATOR")
                || id.equals("ID_BCM_CATEGORY_LIGHT_GROUP")
                || id.equals("ID_BCM_CATEGORY_SLIDE")
                || id.equals("ID_BCM_CATEGORY_TRIGGER")

        ;
    }

    /**
     * Generator and trigger open their own editors without arguments. Alarm gets AlarmEditFragment
     * with the id. Every other editable category, such as light group, awning or slide, gets
     * EditEntityFragment. The transaction is added to the back stack, so Back returns to this
     * list.
     */
    public class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag must be a String, as set in createButtonArea, or the cast fails.
            String categoryId = (String) v.getTag();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (((String) v.getTag()).equals("ID_BCM_CATEGORY_GENERATOR")) {
                fragmentTransaction.replace(R.id.fragmentArea, new GeneratorTypeFragment(), "GeneratorType");
            } else if (((String) v.getTag()).equals("ID_BCM_CATEGORY_TRIGGER")) {
                fragmentTransaction.replace(R.id.fragmentArea, new TriggerEditFragment(), "TriggerEdit");
            }  else if (((String) v.getTag()).equals("ID_BCM_CATEGORY_ALARM")) {
                fragmentTransaction.replace(R.id.fragmentArea, AlarmEditFragment.newInstance(categoryId), "EditEntity");
            } else {
                fragmentTransaction.replace(R.id.fragmentArea, EditEntityFragment.newInstance(categoryId), "EditEntity");
            }
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }
}
