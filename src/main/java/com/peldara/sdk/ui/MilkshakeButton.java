/*
 * Image button that opens the chat list on tap and draws a red badge with "1" near its top-right
 * corner while new messages are pending. It registers as MilkShake's UI listener while attached to
 * a window, and posts the view changes from onNewMessage and hide to the UI thread. A tap logs an
 * event, starts MilkshakeActivity, then clears the badge.
 */
package com.peldara.sdk.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.View;

import com.jhs.approcketsdk.R;
import com.peldara.sdk.MilkShake;
import com.peldara.sdk.MilkshakeUiListener;
import com.peldara.sdk.util.AndroidUtils;
import com.peldara.sdk.util.Logger;

public class MilkshakeButton extends AppCompatImageButton implements View.OnClickListener, MilkshakeUiListener {

    private static final String TAG = MilkshakeButton.class.getSimpleName();
    private boolean hasNewMessages = false;
    private int imageSource;
    private Paint mPaint;
    private Paint mTextPaint;

    public MilkshakeButton(Context context) {
        this(context, null);
    }

    public MilkshakeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MilkshakeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(this);
        // Reads the customSource attribute, defaulting to chat_icon; the typed array is recycled
        // in finally even if reading fails.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MilkshakeButton, 0, 0);

        try {
            imageSource = a.getResourceId(R.styleable.MilkshakeButton_customSource, R.drawable.chat_icon);
            setImageResource(imageSource);
        } finally {
            a.recycle();
        }

        mPaint = new Paint();
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setStyle(Paint.Style.FILL);
        // Badge text is 14sp converted to pixels, while the circle uses fixed pixel sizes, so the
        // two scale differently across screens.
        mTextPaint.setTextSize(AndroidUtils.convertSpToPixels(14, context));
        mTextPaint.setAntiAlias(true);
    }

    @Override
    public void onClick(View v) {
        MilkShake.getInstance().logEvent(getContext().getString(R.string.MainButtonClicked));
        getContext().startActivity(new Intent(getContext(), MilkshakeActivity.class));

        // Queued after the activity start; setting the image again redraws the view, and with the
        // flag now false onDraw skips the badge.
        post(new Runnable() {
            @Override
            public void run() {
                if (hasNewMessages) {
                    setImageResource(imageSource);
                    hasNewMessages = false;
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MilkShake.getInstance().registerUiListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MilkShake.getInstance().unregisterUiListener();
    }

    @Override
    public void onNewMessage() {
        Logger.d(TAG, "onNewMessage");

        // The flag is set at once but the redraw is posted, so this can be called from a thread
        // other than the UI one.
        hasNewMessages = true;
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    @Override
    public void hide() {
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(INVISIBLE);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hasNewMessages) {
            showMessageIndicator(canvas);
        }
    }

    private void showMessageIndicator(Canvas canvas) {
        // Circle of radius 25 px centred 50 px left of the right edge and 25 px down, so on a 120
        // px-wide canvas it spans x 45 to 95 and y 0 to 50; the "1" starts 10 px left of centre on
        // baseline 40.
        float xpos = canvas.getWidth() - 50;
        canvas.drawCircle(xpos, 25, 25, mPaint);
        canvas.drawText("1", xpos - 10, 40, mTextPaint);
    }
}
