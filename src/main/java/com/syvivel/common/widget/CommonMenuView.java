/*
 * Menu row that inflates its own layout and fills it from the common_menu XML attributes: a title,
 * a right-hand text, an optional leading icon and a right-hand arrow image. Clicks on the inner
 * background layout go to a listener set later and are then passed to the analytics tracker.
 */
package com.syvivel.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvivel.common.R;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

/***
 * 自定义布局组件
 */
public class CommonMenuView extends RelativeLayout {
    private TextView tvName;
    private TextView tvRight;
    /**
     * Null until setOnLayoutClickListener is called; until then clicks are only tracked.
     */
    private OnClickListener onClickListener;
    private ImageView ivRight;
    private ImageView ivIcon;
    private RelativeLayout rlyBg;

    /**
     * Only the two-argument constructor inflates the layout and binds the child views, so views
     * built through the other constructors keep them null.
     */
    public CommonMenuView(Context context) {
        super(context);
    }

    public CommonMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        @SuppressLint("Recycle")
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.common_menu);
        //获取自定义属性
        String name = typedArray.getString(R.styleable.common_menu_menu_text);
        String nameRight = typedArray.getString(R.styleable.common_menu_menu_text_right);
        Drawable drawable = typedArray.getDrawable(R.styleable.common_menu_menu_src_icon);
        // The arrow is shown unless the attribute is explicitly false.
        boolean isRight = typedArray.getBoolean(R.styleable.common_menu_menu_is_right, true);
        //创建
        LayoutInflater.from(context).inflate(R.layout.layout_common_menu, this);

        ivIcon = findViewById(R.id.iv_icon);
        ivRight = findViewById(R.id.iv_right);
        tvName = findViewById(R.id.tv_name);
        tvRight = findViewById(R.id.tv_right);
        rlyBg = findViewById(R.id.rly_bg);
        // The inner listener reads the field at click time, so a listener set after inflation
        // still receives clicks.
        rlyBg.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(onClickListener != null){
                            onClickListener.onClick(view);
                        }
                        SensorsDataAutoTrackHelper.trackViewOnClick(view);
                    }
                });

        tvName.setText(name);
        tvRight.setText(nameRight);

        // Without an icon attribute the icon is GONE, so it takes no space in the row.
        if(drawable != null){
            ivIcon.setImageDrawable(drawable);
            ivIcon.setVisibility(VISIBLE);
        } else {
            ivIcon.setVisibility(GONE);
        }


        if(!isRight){
            ivRight.setVisibility(GONE);
        } else {
            ivRight.setVisibility(VISIBLE);
        }
    }

    public CommonMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnLayoutClickListener(OnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }

    /**
     * Null or empty values are ignored, so these setters can't clear the text.
     */
    public void setText(String value){
        if(!TextUtils.isEmpty(value)){
            tvName.setText(value);
        }
    }

    public void setRightText(String value){
        if(!TextUtils.isEmpty(value)){
            tvRight.setText(value);
        }
    }
}
