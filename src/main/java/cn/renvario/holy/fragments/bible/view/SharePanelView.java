/*
 * Inflates the share panel and registers this view as the click listener of its five action labels
 * (note, share, copy, favourite, clear). All five taps therefore go to the one onClick inherited
 * from BasePanelView, which tells them apart by view.
 */
package cn.renvario.holy.fragments.bible.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import cn.renvario.holy.R;

public class SharePanelView extends BasePanelView {

    protected TextView vActionNote;
    protected TextView vActionShare;
    protected TextView vActionCopy;
    protected TextView vActionFav;
    protected TextView vActionClear;

    public SharePanelView(Context context) {
        super(context);
    }

    public SharePanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SharePanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void bind(Context context) {
        // The layout is inflated into this view itself, so the findViewById calls below search
        // only this panel.
        LayoutInflater.from(context).inflate(R.layout.bible_bottom_share_panel, this);
        vActionNote = (TextView) findViewById(R.id.action_note);
        vActionNote.setOnClickListener(this);

        vActionShare = (TextView) findViewById(R.id.action_share);
        vActionShare.setOnClickListener(this);

        vActionCopy = (TextView) findViewById(R.id.action_copy);
        vActionCopy.setOnClickListener(this);

        vActionFav = (TextView) findViewById(R.id.action_fav);
        vActionFav.setOnClickListener(this);

        vActionClear = (TextView) findViewById(R.id.action_clear);
        vActionClear.setOnClickListener(this);
    }
}
