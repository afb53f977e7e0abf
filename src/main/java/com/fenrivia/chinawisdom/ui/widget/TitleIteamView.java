package com.fenrivia.chinawisdom.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvivel.common.utils.ViewUtil;
import com.fenrivia.chinawisdom.R;

/**
 * 标题条目
 */
public class TitleIteamView {

    private Context context;

    private View view;  //布局

    private ImageView icView;//图标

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
    }

    /**
     * 设置图标
     * @param ic
     */
    public void setIc(int ic){
        icView.setImageResource(ic);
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
