/*
 * Shows one full-screen page whose background is a drawable resource id taken from the fragment's
 * arguments, or plain black when that id is zero.
 */
package cn.renvario.holy.splash;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.renvario.holy.R;

public class EasterPageFragment extends Fragment {

    private View v;
    private TextView vTextView;

    /**
     * The id goes into the arguments bundle under "resId", the same key onCreateView reads, so it
     * is still there when the system recreates the fragment.
     */
    public static EasterPageFragment instance(int redId) {
        EasterPageFragment f = new EasterPageFragment();
        Bundle args = new Bundle();
        args.putInt("resId", redId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.easter_page, null);
        vTextView = (TextView) v.findViewById(R.id.tv);
        int resId = getArguments().getInt("resId");
        // No valid resource id is zero, so zero marks "no image". getInt also returns 0 when the
        // key is missing.
        if (resId == 0)
            v.setBackgroundColor(getResources().getColor(R.color.black));
        else
            v.setBackgroundResource(resId);
        return v;
    }
}
