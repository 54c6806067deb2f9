/*
 * Runs a countdown inside a text view and shows the time left as days, hours, minutes and seconds,
 * with the numbers colored and drawn at 20dp. Calling setCDownDuration cancels any running timer
 * and starts a new one. Each tick rebuilds the styled text from the shared color field. On finish,
 * the view shows zeros and tells the listener. Detaching from the window cancels the timer.
 */
package com.qc.piano.hzqj.countdown.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 概述：
 * 1、支持天、时、分、秒设置颜色
 */
public class CountDownTextView extends AppCompatTextView {

    /**
     * Replaced on each setCDownDuration call and cancelled on detach.
     */
    public CountDownTimer mCountDownTimer;

    /**
     * Read on every tick, so a change shows from the next tick on.
     */
    public int mCDownTextColor = Color.parseColor("#6C5CE7");

    /**
     * May be null; onFinish checks it before calling.
     */
    public CountDownFinishListener mCountDownFinishListener;

    public CountDownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The duration is in milliseconds and ticks come every 1000 ms. Cancelling the old timer first
     * keeps two timers from writing to this text.
     */
    public void setCDownDuration(long duration) {
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
        mCountDownTimer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Division truncates, so 1999 ms left shows as 01秒. Example: 90061000 ms is 90061
                // s, giving second 1, minute 1501 % 60 = 1, hour 25 % 24 = 1 and day 1, shown as
                // 1天01时01分01秒.
                long second = millisUntilFinished / 1000 % 60;
                long minute = millisUntilFinished / 1000 / 60 % 60;
                long hour = millisUntilFinished / 1000 / 60 / 60 % 24;
                long day = millisUntilFinished / 1000 / 60 / 60 / 24;
                // Days are not padded or capped, so their width varies; the spans below find each
                // marker with indexOf rather than fixed offsets.
                String cntDText = String.format("%d天%02d时%02d分%02d秒", day, hour, minute, second);
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                stringBuilder.append(cntDText);
                //天
                ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(mCDownTextColor);
                // Covers only the digits before 天; the marker characters keep the view's default
                // color and size.
                stringBuilder.setSpan(colorSpan1, 0, cntDText.indexOf("天"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // AbsoluteSizeSpan takes pixels, so 20dp is converted first.
                AbsoluteSizeSpan sizeSpan1 = new AbsoluteSizeSpan(dp2px(20));
                stringBuilder.setSpan(sizeSpan1, 0, cntDText.indexOf("天"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                //小时
                ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(mCDownTextColor);
                // Starts one past 天 to skip that marker, ending just before 时.
                stringBuilder.setSpan(colorSpan2, cntDText.indexOf("天") + 1, cntDText.indexOf("时"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                AbsoluteSizeSpan sizeSpan2 = new AbsoluteSizeSpan(dp2px(20));
                stringBuilder.setSpan(sizeSpan2, cntDText.indexOf("天") + 1, cntDText.indexOf("时"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                //分
                ForegroundColorSpan colorSpan3 = new ForegroundColorSpan(mCDownTextColor);
                stringBuilder.setSpan(colorSpan3, cntDText.indexOf("时") + 1, cntDText.indexOf("分"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                AbsoluteSizeSpan sizeSpan3 = new AbsoluteSizeSpan(dp2px(20));
                stringBuilder.setSpan(sizeSpan3, cntDText.indexOf("时") + 1, cntDText.indexOf("分"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                //秒
                ForegroundColorSpan colorSpan4 = new ForegroundColorSpan(mCDownTextColor);
                stringBuilder.setSpan(colorSpan4, cntDText.indexOf("分") + 1, cntDText.indexOf("秒"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                AbsoluteSizeSpan sizeSpan4 = new AbsoluteSizeSpan(dp2px(20));
                stringBuilder.setSpan(sizeSpan4, cntDText.indexOf("分") + 1, cntDText.indexOf("秒"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                setText(stringBuilder);
            }

            @Override
            public void onFinish() {
                // Plain text with no spans, so the final zeros lose the custom color and size.
                CountDownTextView.this.setText("0天00时00分00秒");
                if (mCountDownFinishListener != null) {
                    mCountDownFinishListener.countDownFinishListener();
                }
                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                }
            }
        };
        mCountDownTimer.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The screen is gone: stop ticking into this view and never report a finish for it.
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
    }

    /**
     * 天 时 分 秒 文字的颜色
     */
    public void setCDownTextColor(int color) {
        // Text already shown keeps its old color until the next tick.
        mCDownTextColor = color;
    }

    public void setCountDownFinishListener(CountDownFinishListener countDownFinishListener) {
        mCountDownFinishListener = countDownFinishListener;
    }

    /**
     * 将dp转换为px
     *
     * @param dpValue dp值
     * @return px值
     */
    public static int dp2px(float dpValue) {
        // Uses the system display density, not this view's context. At density 3.0, 20dp gives
        // 60.5, which truncates to 60.
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel.
        return (int) (dpValue * scale + 0.5f);
    }


    public interface CountDownFinishListener {
        void countDownFinishListener();
    }

}
