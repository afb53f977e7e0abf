/*
 * Builds a title bar from the title_layout resource and keeps the three views it fills: the title
 * text and the left and right item rows. The constructor inflates once and looks the children up
 * by id, so the layout must contain text_title, left_lly and right_lly, or later calls fail on a
 * null view. Items on both sides go through one helper, which gives each item the row's full
 * height and its own width.
 */
package com.syvivel.common.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvivel.common.R;
import com.syvivel.common.utils.ViewUtil;

/**
 * 标题栏
 * Title text in the middle, a row of items on each side.
 */
public class TitleView {

    private final View view;  //布局

    private final TextView tvTitle;  //标题

    private final LinearLayout leftLly;  //左侧条目

    private final LinearLayout rightLly;  //右侧条目

    /**
     * The bar is inflated here and given full-width params, so it can be added to any parent
     * with a plain addView.
     */
    public TitleView(Activity activity) {
        view = ViewUtil.getView(activity, R.layout.title_layout);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tvTitle = view.findViewById(R.id.text_title);
        leftLly = view.findViewById(R.id.left_lly);
        rightLly = view.findViewById(R.id.right_lly);
    }

    /**
     * 设置标题
     * Null becomes an empty title.
     */
    public void setTitleName(String title) {
        tvTitle.setText(title == null ? "" : title);
    }

    /**
     * 添加左侧条目
     * Each call appends after the items already on the left. A null view is ignored.
     */
    public void setLeftView(View itemView) {
        addItem(leftLly, itemView);
    }

    /**
     * 添加右侧条目
     * Each call appends after the items already on the right. A null view is ignored.
     */
    public void setRighttView(View itemView) {
        addItem(rightLly, itemView);
    }

    /**
     * 得到布局
     */
    public View getView() {
        return view;
    }

    /**
     * addView throws when the child still has a parent, which is why an item is detached before it
     * is added.
     */
    private void addItem(LinearLayout parent, View itemView) {
        if (itemView == null) {
            return;
        }
        // An item moved from another bar is detached first.
        if (itemView.getParent() instanceof ViewGroup) {
            ((ViewGroup) itemView.getParent()).removeView(itemView);
        }
        // The params given here replace any the item already had.
        parent.addView(itemView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
