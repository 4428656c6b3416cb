/*
 * Splits a list of entities into fixed-size pages and shows one page at a time inside a container
 * view. A ListAdapter supplies the rows for the current page. When there is more than one page, up
 * and down buttons change pageNo, move a scroll thumb along a track, and ask the adapter to refill
 * the list. With one page or fewer, the thumb and track are hidden and the list gets side margins
 * instead. setAdapter must be called before showList.
 */
package com.elsalia.ncspdc.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.view.SquareButton;

public class ListPanelManufacture
{
	/**
	 * Zero-based index of the page on screen. The click handlers, redrawThumb and every adapter
	 * call share it.
	 */
	private int pageNo;
	private ViewGroup containerView;

	private ListAdapter adapter;
	/**
	 * entitySize is the total number of entries and itemCounts the entries per page. The page
	 * count is ceil(entitySize / itemCounts) throughout, e.g. 23 entries at 10 per page gives 3
	 * pages.
	 */
	private int entitySize, itemCounts;
	private Context context;

    public ListPanelManufacture(Context AppContext, ViewGroup viewGroup, int listSize, int listItemCounts)
	{
		this.containerView = viewGroup;
		this.entitySize = listSize;
		this.itemCounts = listItemCounts;
		this.context = AppContext;
		final int totalPage = (int) Math.ceil((float) listSize / listItemCounts);
		// pageNo is still 0 here, so this clamp only fires when listSize is 0: totalPage is then 0
		// and pageNo becomes -1.
		if (pageNo > totalPage - 1)
		{
			pageNo = totalPage - 1;
		}
	}

	public void showList()
	{
		// totalPage is recomputed from the fields and captured by the listeners below, so later
		// clicks keep this count.
		final LinearLayout linearLayout = (LinearLayout) containerView.findViewById(R.id.linear_layout);
		final int totalPage = (int) Math.ceil((float) entitySize / itemCounts);

		final View thumb = containerView.findViewById(R.id.thumb);
		final View track = containerView.findViewById(R.id.track);

		// Size the thumb to one page of the track once the track has been measured
		track.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{

			@Override
			public boolean onPreDraw()
			{
				// The listener removes itself so the thumb is sized only on the first draw.
				// Returning false cancels that draw, so the next pass uses the new thumb height,
				// e.g. a 300 px track with 3 pages gives a 100 px thumb.
				track.getViewTreeObserver().removeOnPreDrawListener(this);
				int trackHeight = track.getHeight();
				ViewGroup.LayoutParams thumbLayout = thumb.getLayoutParams();
				thumbLayout.height = Math.round((float) trackHeight / totalPage);
				thumb.requestLayout();
				return false;
			}
		});

		// Fills the list for the current page. This call has no null check, so the adapter must
		// already be set.
		adapter.attachElements(linearLayout, pageNo);
		Resources resources = context.getResources();
		// Paging controls are needed only when the entries don't fit on one page, e.g. 23 entries
		// at 10 per page.
		if (entitySize > itemCounts)
		{
			LinearLayout controller = (LinearLayout) containerView.findViewById(R.id.controller);
			int sideMargin = (int) resources.getDimension(R.dimen.slide_list_margin_horizontal_3);
			// The right padding keeps the rows clear of the controller column.
			linearLayout.setPadding(0, 0, sideMargin, 0);
			controller.setVisibility(View.VISIBLE);
			SquareButton scrollUp = (SquareButton) containerView.findViewById(R.id.scrollup);
			scrollUp.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Ignores clicks on the first page. Otherwise it moves back one page,
					// repositions the thumb, then refills and resets the rows for the new page.
					if (pageNo > 0)
					{
						pageNo--;
						redrawThumb();
						if (adapter != null)
						{
							adapter.attachElements(linearLayout, pageNo);
							adapter.resetElementStatus(pageNo);
						}
					}
				}
			});
			SquareButton scrollDown = (SquareButton) containerView.findViewById(R.id.scrolldown);
			scrollDown.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Ignores clicks on the last page, so with 3 pages pageNo never passes 2.
					if (pageNo < totalPage - 1)
					{
						pageNo++;
						redrawThumb();
						if (adapter != null)
						{
							adapter.attachElements(linearLayout, pageNo);
							adapter.resetElementStatus(pageNo);
						}
					}
				}
			});
		}
		else
		{
			// Single-page case: the scroll bar is hidden and the list gets equal left and right
			// margins, with its top and bottom margins kept.
			View relativeLayout = containerView.findViewById(R.id.relativelayout);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
			int sideMargin = (int) resources.getDimension(R.dimen.light_list_margin_horizontal_2);
			layoutParams.setMargins(sideMargin, layoutParams.topMargin, sideMargin, layoutParams.bottomMargin);
			containerView.findViewById(R.id.relativelayout).setLayoutParams(layoutParams);
			thumb.setVisibility(View.GONE);
			track.setVisibility(View.GONE);
		}

	}

	public void setAdapter(ListAdapter listAdapter)
	{
		adapter = listAdapter;
	}

	public interface ListAdapter
	{
		public void attachElements(ViewGroup container, int pageNo);

		public void resetElementStatus(int pageNo);
	}

	/**
	 * Passes the current page to the adapter, which must already be set.
	 */
	public void resetElementStatus()
	{
		adapter.resetElementStatus(pageNo);
	}

	/**
	 * pageNo is not clamped here. Callers must pass a value from 0 to page count minus 1.
	 */
	public void setPageNo(int pageNo)
	{
		this.pageNo = pageNo;
	}

	public int getPageNo()
	{
		return pageNo;
	}

	/**
	 * Sets the thumb height to one page's share of the track and places the thumb at the slot for
	 * pageNo.
	 */
	public void redrawThumb()
	{
		final View track = containerView.findViewById(R.id.track);
		final View thumb = containerView.findViewById(R.id.thumb);

		final int trackHeight = track.getHeight();

		final int totalPage = (int) Math.ceil((float) entitySize / itemCounts);
		ViewGroup.LayoutParams layoutParams = thumb.getLayoutParams();
		// The height is set at once from the track's current height, which may be 0 before the
		// track has been laid out.
		layoutParams.height = Math.round((float) trackHeight / totalPage);

		ViewTreeObserver observer = track.getViewTreeObserver();
		// After the next layout pass, the height is recomputed from the measured track and a
		// relayout is posted, so the thumb height matches the track.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				track.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int trackHeight = track.getHeight();
				ViewGroup.LayoutParams mLayoutParams = thumb.getLayoutParams();
				mLayoutParams.height = Math.round((float) trackHeight / totalPage);
				thumb.post(new Runnable()
				{
					@Override
					public void run()
					{
						thumb.requestLayout();
					}
				});

			}
		});
		// On the last page the thumb is pinned to the track's bottom. With a 100 px track and 3
		// pages, the thumb is 33 px, and a margin of 66 would leave a 1 px gap.
		if (pageNo == totalPage - 1)
		{
			((RelativeLayout.LayoutParams) thumb.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		}
		else
		{
			// For earlier pages the thumb is offset by one thumb height per page. For example,
			// page 1 with a 100 px thumb gets a 100 px top margin.
			int marginTop = pageNo * thumb.getLayoutParams().height;
			((RelativeLayout.LayoutParams) thumb.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			((RelativeLayout.LayoutParams) thumb.getLayoutParams()).setMargins(0, marginTop, 0, 0);
		}

		thumb.invalidate();
	}
}
