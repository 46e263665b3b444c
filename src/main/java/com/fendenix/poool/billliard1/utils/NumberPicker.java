/*
 * A view that draws a title and, when touched, opens a dialog listing string items at the bottom
 * left of the screen. Tapping an item calls select with its index, which stores it, notifies the
 * registered listener and redraws, and the dialog then closes; its dismiss listener clears showing
 * so a later touch can open a new one. setArray must be called before the first touch, since the
 * dialog's adapter reads items directly.
 */
package com.fendenix.poool.billliard1.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fendenix.poool.billliard1.R;

import java.util.ArrayList;

public class NumberPicker extends View {

    //Member variables
    private int backColor = Color.BLACK;
    private Paint paint;

    private String title = "Balls";
    private int maxWidth = 0;
    private int maxHeight = 0;
    private Rect textBounds = new Rect();
    private int textColor = Color.WHITE;

    //List picker
    private boolean dimBackground = false;
    private int value = 0;
    private ArrayList<String> items;
    private OnValueSelectedListener listener = null;
    private PickerDialog dialog;
    private boolean showing = false;

    //Interface
    public interface OnValueSelectedListener {
        void onValueSelected(int value);
    }

    /**
     * Caches the display size once; measureWidth and measureHeight take fixed fractions of it.
     */
    public NumberPicker(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        paint = new Paint();
        
        value = 0;
        backColor = Color.BLACK;
        textColor = Color.WHITE;
        dimBackground = false;

        //Get the window size
		DisplayMetrics outMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(outMetrics);
		maxWidth = outMetrics.widthPixels;
		maxHeight = outMetrics.heightPixels;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Text size is 70% of the measured height cut to an int, so a height of 192 gives 134. The
        // title is drawn a quarter of its text height in from the left, with its baseline one text
        // height down, using the bounds from getTextBounds.
        int height = getMeasuredHeight();
        float textSize = (int) (height * 0.7);

        //Background color
        paint.setColor(backColor);

        //Prepare the text paint
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);

        String text = title;
        paint.getTextBounds(text, 0, text.length(), textBounds);
        float textH = textBounds.height();
        canvas.drawText(text, textH * 0.25f, textH, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = measureWidth(widthMeasureSpec);
        int h = measureHeight(heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    /**
     * Width defaults to 20% of the screen width, such as 216 px on a 1080 px display; AT_MOST caps
     * it at the offered size, EXACTLY uses that size, and UNSPECIFIED keeps the default.
     */
    private int measureWidth(int measureSpec) {
        int specWidth = MeasureSpec.getSize(measureSpec);
        int mode = MeasureSpec.getMode(measureSpec);

        int result = (int) (.2f * maxWidth);
        switch (mode) {
            case MeasureSpec.AT_MOST:
                if (result > specWidth) result = specWidth;
                break;
            case MeasureSpec.EXACTLY:
                result = specWidth;
                break;
        }

        return result;
    }

    /**
     * Same rule with 10% of the screen height, so 1920 px gives 192 px before the spec is applied.
     */
    private int measureHeight(int measureSpec) {
        int specHeight = MeasureSpec.getSize(measureSpec);
        int mode = MeasureSpec.getMode(measureSpec);

        int result = (int) (.1f * maxHeight);
        switch (mode) {
            case MeasureSpec.AT_MOST:
                if (result > specHeight) result = specHeight;
                break;
            case MeasureSpec.EXACTLY:
                result = specHeight;
                break;
        }

        return result;
    }

    /**
     * Dismiss the dialog
     */
    public void dismissDialog() {
        // Acts only while showing is true and a dialog exists; showing is reset here as well as by
        // the dismiss listener.
        if (showing) {
            if (dialog != null) {
                dialog.dismiss();
                showing = false;
            }
        }
    }

    /**
     * Handle touch events
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch event while no dialog is showing builds a new PickerDialog with the current
        // items and value, so the list opens at the last choice. showing is set right after show,
        // so the rest of the same gesture opens no second dialog. The event is always consumed and
        // exceptions are swallowed.
        try {
            if (!showing) {
                dialog = new PickerDialog(this.getContext(),
                		R.style.NumberPickerDialog,
                        items, value);

                //Show dialog
                dialog.show();
                showing = true;

                //Set listener for when the dialog closes
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialogInterface) {
                        showing = false;
                    }
                });

                //Background dimming
                if (dimBackground) {
                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                    params.dimAmount = 0.5f;
                    dialog.getWindow().setAttributes(params);
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                } else {
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
            }
        } catch (Exception ex) {
        }

        return true;
    }

    /**
     * Set the listener for when the number is selected
     */
    public void setListener(OnValueSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Select a number
     */
    public void select(int val, boolean fire) {
        // With fire false the value changes and the view redraws without calling the listener.
        this.value = val;

        if (listener != null && fire) listener.onValueSelected(val);

        invalidate();
    }

    /**
     * Get the selected number
     */
    public int getValue() {
        return value;
    }

    /**
     * Set the array of items
     */
    public void setArray(ArrayList<String> arr) {
        // The list is held by reference, so changes made to it later appear the next time the
        // dialog builds its rows.
        this.items = arr;
    }

    /**
     * Set the title of the NumberPicker
     */
    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * A list dialog over the outer view's items; it calls the outer select, so choosing an item
     * updates the NumberPicker directly.
     */
    private class PickerDialog extends Dialog {

        // Index shown first and index picked by the user
        private int initialIndex = 0;
        private int selectedIndex = 0;

        // Items
        private ArrayList<String> items;

        // Constructor
        public PickerDialog(Context context, int themeID, ArrayList<String> items, int index) {
            super(context, themeID);
            this.initialIndex = index;
            this.items = items;
        }

        // Builds the list of items
        @Override
        protected void onCreate(Bundle icicle) {
            super.onCreate(icicle);

            final Context context = this.getContext();
            // Padding is 5 scaled pixels, so at a scaledDensity of 2 each side gets 10 px.
            final float scale = context.getResources().getDisplayMetrics().scaledDensity;
            final int textPadding = (int) (5 * scale);

            //Set the view
            setContentView(R.layout.picker_dialog_content);

            //Get the list
            ListView list = (ListView) findViewById(R.id.picker_list);

            //Prepare the adapter
            BaseAdapter ba = new BaseAdapter() {
                public int getCount() {
                    return items.size();
                }

                public Object getItem(int pos) {
                    return null;
                }

                public long getItemId(int pos) {
                    return 0;
                }

                // Reuses a recycled TextView when one is offered and styles only new ones; every
                // row shows white 30 sp text with a black shadow.
                public View getView(int pos, View view, ViewGroup parent) {
                    TextView tv;
                    if (view == null) {
                        tv = new TextView(context);
                        tv.setTextSize(30);
                        tv.setTextColor(Color.WHITE);
                        tv.setShadowLayer(2, 0, 0, Color.BLACK);
                        tv.setPadding(textPadding, 0, textPadding, 0);
                    } else {
                    	tv = (TextView) view;
                    }
                    if (pos < items.size()) {
                        tv.setText(items.get(pos));
                    }

                    return tv;
                }
            };

            //Set the list params
            list.setAdapter(ba);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // INVALID_POSITION is skipped and errors from select or the listener are logged;
                // the dialog is dismissed in every case, which fires the outer dismiss listener.
                public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                    if (pos != AdapterView.INVALID_POSITION) {
                        try {
                            selectedIndex = pos;
                            select(selectedIndex, true);
                        } catch (Throwable t) {
                            Logger.e("", "", t);
                        }
                    }
                    dismiss();
                }
            });
            // Scrolls the list to the item at the current value.
            list.setSelection(this.initialIndex);

            //Remove the background dimmer
            Window window = getWindow();
            // Anchors the dialog to the bottom left and clears the dim flag; a touch outside also
            // closes it, which fires the dismiss listener.
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.BOTTOM | Gravity.LEFT;
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(wlp);
            setCanceledOnTouchOutside(true);
        }
    }
}
