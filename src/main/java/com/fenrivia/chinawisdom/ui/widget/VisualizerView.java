/*
 * Draws an audio frame as a row of vertical bars standing on a baseline at two thirds of the view
 * height, each with a fainter reflection hanging below. updateVisualizer stores the latest byte
 * frame and asks for a redraw. onDraw folds byte pairs into magnitudes, then merges and smooths
 * them into 256 bar heights, which it scales into line endpoints. mPoints2 keeps each bar's top
 * from the previous draw, so a falling bar drops at most downspeed pixels per frame.
 */
package com.fenrivia.chinawisdom.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * 音频柱形图
 */
public class VisualizerView extends View {

    /**
     * onDraw reads at most this many bytes of a frame and sizes its work buffers as length / 2 + 1
     * = 513 entries.
     */
    int length = 1024;//音频数据的大小
    /**
     * Only the first index entries of temp become bars, and each point array holds index * 4
     * floats, four per line.
     */
    int index = 256;//绘制的线条数量
    /**
     * Pixels a bar's top may drop between two consecutive draws.
     */
    int downspeed = 24;//跌落的速度


    private byte[] mBytes;
    private float[] mPoints;
    private float[] upsetPoints;
    private float[] mPoints2;

    private Paint upsetPaint;
    private Paint mForePaint;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VisualizerView(Context context) {
        super(context);
        init();
    }

    private void init() {
        mForePaint = new Paint();
        upsetPaint = new Paint();

        int[] coors = new int[2];
        coors[0] = Color.WHITE;
        coors[1] = Color.rgb(0, 128, 255);
        // The gradient runs vertically from white at y = 0 to blue at y = 400 and mirrors beyond
        // that. Both paints share it, so a bar's colour depends on its screen height.
        LinearGradient backgroundGradient = new LinearGradient(0, 0, 0, 400, coors, null, Shader.TileMode.MIRROR);

        mBytes = null;

        mForePaint.setStrokeWidth(2f);//线宽度
        mForePaint.setAntiAlias(true);
        mForePaint.setShader(backgroundGradient);

        upsetPaint.setStrokeWidth(2f);//线宽度
        upsetPaint.setAntiAlias(true);
        upsetPaint.setShader(backgroundGradient);
        // The lower alpha makes the reflection fainter than the bar.
        upsetPaint.setAlpha(150);

    }

    /**
     * 接收波形数据
     * @param bytes
     */
    public void updateVisualizer(byte[] bytes) {
        // The array is kept by reference, and onDraw later reads this same array rather than a
        // copy.
        mBytes = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Needs mBytes[1] and the pair at indexes 2 and 3; a shorter or missing frame draws
        // nothing.
        if (mBytes == null || mBytes.length < 3) {
            return;
        }
        //音频数据处理分两步，第一步是取相邻两组数据的幅值，第二步是相邻数据取较大值并与前一个数据平均，结果作为各直线的高度值
        byte[] newTemp = new byte[length / 2 + 1];
        // Index 1 stands alone as the first magnitude, so the pairs start at index 2.
        newTemp[0] = (byte) Math.abs(mBytes[1]);

        // Byte pairs (2,3), (4,5) … (1022,1023) become magnitudes in newTemp[1..511], so this reads
        // mBytes up to index 1023, or up to the end of a shorter frame.
        for (int i = 2, j = 1; i + 1 < Math.min(length, mBytes.length); ) {
            //每两位数据进行叠加
            newTemp[j] = (byte) (Math.hypot(mBytes[i], mBytes[i + 1]));//取幅值
            i += 2;
            j++;
        }

        byte[] temp = new byte[length / 2 + 1];
        // Later entries take the larger of two neighbouring magnitudes, averaged with the entry
        // before. For example, newTemp[2] = 30, newTemp[3] = 50 and temp[0] = 10 give temp[1] =
        // (50 + 10) / 2 = 30.
        temp[0] = (byte) Math.abs(newTemp[1]);
        // i steps 2..510 and fills temp[1..255] from newTemp[2..511].
        for (int i = 2, j = 1; i < length / 2; ) {
            //每两位数据进行比较
            temp[j] = (byte) Math.max(newTemp[i], (newTemp[i + 1]));
            if (j > 0) {
                temp[j] = (byte) ((temp[j] + temp[j - 1]) / 2);//当前数据与前一个数据取平均值
            }

            i += 2;
            j++;
        }

        // Allocated once for the fixed index. Because mPoints2 survives between draws, it carries
        // the previous bar tops; on the first draw its tops are 0, so no clamp applies.
        if (mPoints == null || mPoints.length < index * 4) {
            mPoints = new float[index * 4];//一根线需要2个点，每个点需要X,Y坐标
            upsetPoints = new float[index * 4];
            mPoints2 = new float[index * 4];
        }
        for (int i = 0; i < index; i++) {
            if (temp[i] < 0) {
                temp[i] = 127;//小于0时，归为127
            }

            if (temp[i] > 127) {
                temp[i] = 127;//大于127时，归为127
            }
            // Bars to the right are stretched more: z grows from 2.5 at i = 0 to about 2.5 + 255 *
            // 14.5 / 256 ≈ 16.9 at i = 255.
            float z = (float) (2.5f + (i * 14.5 / (index)));//线条高度的放大系数

            if (temp[i] < 5) {
                // Near-silent bars get a fixed factor of 4, so a value of 4 draws 16 px.
                z = 4;
            }
            //画线
            mPoints[i * 4] = getWidth() * i / index;//x轴起点坐标
            mPoints[i * 4 + 1] = (getHeight()) / 3 * 2;//y轴起点坐标
            mPoints[i * 4 + 2] = getWidth() * i / index;//x轴终点坐标
            // A bar rises from the baseline by temp * z. With height 900, temp 40 and z 2.5, it
            // runs from y 600 up to y 501.
            mPoints[i * 4 + 3] = ((getHeight()) / 3 * 2 + 1) - temp[i] * z;//y轴终点坐标

            //倒放
            upsetPoints[i * 4] = mPoints[i * 4];//x轴起点坐标
            upsetPoints[i * 4 + 1] = mPoints[i * 4 + 1] + 4;//y轴起点坐标
            upsetPoints[i * 4 + 2] = mPoints[i * 4 + 2];//x轴终点坐标
            // The reflection starts 4 px below the baseline and ends half the bar's length below
            // it, so the same bar's reflection reaches y 651.
            upsetPoints[i * 4 + 3] = mPoints[i * 4 + 3] + (temp[i] * z) * 3 / 2;//y轴终点坐标

            //实现渐变下落
            mPoints2[i * 4] = mPoints[i * 4];
            mPoints2[i * 4 + 1] = mPoints[i * 4];
            mPoints2[i * 4 + 2] = mPoints[i * 4];
            // A larger y means a shorter bar. A new top more than downspeed below the last one is
            // held at last + 24, so bars fall gradually but rise at once.
            if (mPoints2[i * 4 + 3] > 0) {
                if (mPoints[i * 4 + 3] > mPoints2[i * 4 + 3] + downspeed) {
                    mPoints[i * 4 + 3] = mPoints2[i * 4 + 3] + downspeed;
                    //获取当前立柱放置的高度（倒放）
                    upsetPoints[i * 4 + 3] = (2 * getHeight() - mPoints[i * 4 + 3]) / 2 - downspeed / 2;
                }
            }
            // Stores this draw's top, clamped or not, for the next frame.
            mPoints2[i * 4 + 3] = mPoints[i * 4 + 3];

        }

        // drawLines takes each group of four floats as x0, y0, x1, y1.
        canvas.drawLines(mPoints, mForePaint);

        canvas.drawLines(upsetPoints, upsetPaint);

    }


}
