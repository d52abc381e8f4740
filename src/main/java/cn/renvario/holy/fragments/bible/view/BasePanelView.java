/*
 * Base for bottom panels built from an inflated layout: each constructor calls super and then the
 * subclass's bind. Child views that register this panel as their click listener have their taps
 * relayed, through onClick, to the single outside listener kept by the overridden
 * setOnClickListener.
 */
package cn.renvario.holy.fragments.bible.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class BasePanelView extends RelativeLayout implements View.OnClickListener {

    //==============================================================================================
    // Normal
    //==============================================================================================
    private OnClickListener mOnClickListener;

    //==============================================================================================
    // Constructors
    //==============================================================================================
    public BasePanelView(Context context) {
        super(context);
        bind(context);
    }

    public BasePanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bind(context);
    }

    public BasePanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bind(context);
    }

    /**
     * Runs inside the constructor, before the subclass's own field initializers, so any subclass
     * field declared with an initializer is reset after bind returns; bind should only write
     * fields declared without one.
     */
    public abstract void bind(Context context);

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // Does not call super, so the panel view itself gets no click handling; the stored
        // listener only receives taps that child views pass through onClick.
        mOnClickListener = onClickListener;
    }

    //==============================================================================================
    // on Click
    //==============================================================================================
    @Override
    public void onClick(View v) {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(v);
        }
    }

}
