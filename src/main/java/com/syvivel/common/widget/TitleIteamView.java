package com.syvivel.common.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvivel.common.R;
import com.syvivel.common.utils.ViewUtil;

/**
 * 标题条目
 */
public class TitleIteamView {

    private Context context;

    private View view;  //布局

    private ImageView icView;//图标

    private TextView tvText;//文字

    private RelativeLayout bgLayout;//背景

    /**
     * The layout is inflated in the constructor, so getView() returns a ready view right after
     * construction.
     */
    public TitleIteamView(Context context){
        this.context = context;

        initTitleView();

    }

    private void initTitleView(){
        view = ViewUtil.getView(context, R.layout.title_iteam_layout);
        icView = view.findViewById(R.id.ic_view);
        bgLayout = view.findViewById(R.id.bg_rly);
        tvText = view.findViewById(R.id.tv_item);
    }

    /**
     * 设置图标
     * @param ic
     */
    public void setIc(int ic){
        icView.setImageResource(ic);
    }

    /**
     * 设置文字
     * Shows the text in place of the icon. Null or empty text hides the text and shows the icon
     * again.
     */
    public void setText(String text){
        if (TextUtils.isEmpty(text)){
            tvText.setText("");
            tvText.setVisibility(View.GONE);
            icView.setVisibility(View.VISIBLE);
        } else {
            tvText.setText(text);
            tvText.setVisibility(View.VISIBLE);
            icView.setVisibility(View.GONE);
        }
    }

    /**
     * 设置监听
     * @param listener
     */
    public void setOnClickListener(View.OnClickListener listener){
        // A null listener is ignored, so any listener set earlier on the background layout stays
        // in place.
        if (listener != null){
            bgLayout.setOnClickListener(listener);
        }
    }

    /**
     * 得到布局
     * @return
     */
    public View getView(){
        return view;
    }
}
