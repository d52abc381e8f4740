/*
 * Lists the tags returned by "/plan/tags" and offers a search box. onCreateView wires the input
 * and list, then either reattaches the adapter from an earlier load or calls loadData, whose
 * success callback wraps the parsed tags in PlanTagAdapter. The keyboard's search action or Enter
 * hides the keyboard and pushes PlanSearchFragment with the typed text. Tapping a tag pushes
 * PlanOnlineCategoryFragment for it. A touch on the list also hides the keyboard.
 */
package cn.renvario.holy.fragments.plan.browse;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.bible.ThemedFragment;
import cn.renvario.holy.http.RGsonHttpResponseHandler;
import cn.renvario.holy.http.RHttpClient;
import cn.renvario.holy.model.read.plan.Tag;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.util.ArrayUtils;
import cn.renvario.holy.view.Dialogs;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;

public class PlanOnlineIndexFragment extends ThemedFragment implements View.OnClickListener ,
        TextView.OnEditorActionListener, AdapterView.OnItemClickListener {
    private View v;
    private AutoCompleteTextView mInput;
    private TextView mSearchTip;
    private String mLastSearchKeyword;
    private String mKeyword;
    private ListView mListView;
    private ArrayAdapter<Tag> mAdapter;
    /**
     * Set only when a non-empty tag list has been applied, so an empty or failed load is requested
     * again on the next view creation.
     */
    private boolean isDataLoaded;/*避免视图重建后重复载入数据*/
    private Dialog mDialog;
    /**
     * Cached values read by PlanTagAdapter for every row; changeTheme refreshes both.
     */
    private float mTextSize = LastReading.getTextSize();
    private int mTextColor = Theme.getTextColor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.plan_online_index, null);
        v.setBackgroundResource(Theme.getBackgroundResId());
        // Colour is reread on each view creation, while the size changes only in changeTheme.
        mTextColor = Theme.getTextColor();

        mInput = (AutoCompleteTextView) v.findViewById(R.id.plan_search_input);
        mInput.setOnEditorActionListener(this);
        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mSearchTip = (TextView) v.findViewById(R.id.tv_search_tip);

        mListView = (ListView) v.findViewById(R.id.listview);
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN hides the keyboard; returning false lets the list still scroll
                // and handle clicks.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                }
                return false;
            }
        });

        if (isDataLoaded) {
            mListView.setAdapter(mAdapter);
        } else {
            loadData();
        }

        mListView.setOnItemClickListener(this);

        return v;
    }

    private void loadData() {
        // TypeToken keeps the ArrayList<Tag> element type, which a plain class literal loses to
        // erasure, so Gson builds Tag objects.
        Type type = new TypeToken<ArrayList<Tag>>(){}.getType();
        RHttpClient.get("/plan/tags", new RGsonHttpResponseHandler<ArrayList<Tag>>(type) {

            @Override
            public void onStart() {
                // A dialog is created when none is held. onFinish dismisses it and releases it.
                if (mDialog == null) {
                    mDialog = Dialogs.dove(getActivity());
                }
                mDialog.show();
            }

            @Override
            public void onGsonSuccess(int statusCode, ArrayList<Tag> tags) {
                // A list that ArrayUtils.isEmpty rejects leaves no adapter and isDataLoaded false.
                if (isAdded() && !ArrayUtils.isEmpty(tags)) {
                    mAdapter = new PlanTagAdapter(getActivity(), tags);
                    mListView.setAdapter(mAdapter);
                    isDataLoaded = true;
                }
            }

            @Override
            public void onHttpFailure(HttpResponseException error, String content) {
                if (isAdded()) {
                    Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFinish() {
                // The null check pairs with the reset below, so a second onFinish does nothing.
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            }
        });
    }

    @Override
    protected void changeTheme() {
        v.setBackgroundResource(Theme.getBackgroundResId());
        mTextSize = LastReading.getTextSize();
        mTextColor = Theme.getTextColor();

        // Makes visible rows call getView again so they pick up the new size and colour.
        mListView.invalidateViews();
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Either the search action or a hardware Enter key-down starts a search; && binds tighter
        // than ||, so the key checks apply only when event is non-null.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null &&
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            hideKeyboard();
            search();
            return true;
        }
        return false;
    }

    private void hideKeyboard() {
        // The keyboard is hidden for the window that holds the search input.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
    }

    private void search() {
        // Passes the raw input text, which may be empty, to the search screen.
        getPanelActivity().pushContent(new PlanSearchFragment(mInput.getText().toString()));
    }

    public class PlanTagAdapter extends ArrayAdapter<Tag> {

        public PlanTagAdapter(Context context, List<Tag> objects) {
            // Resource 0 is passed because getView inflates its own row layout.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A recycled view without a holder tag is inflated anew, so only rows built here are
            // reused.
            if (convertView == null || convertView.getTag() == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.plan_online_index_list_item, null);
                holder.text = (TextView) convertView.findViewById(R.id.plan_label);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Tag tag = getItem(position);
            // The label is name(count), so a tag named Psalms with count 12 shows "Psalms(12)".
            holder.text.setText(tag.name + "(" + tag.count + ")");
            holder.text.setTextColor(mTextColor);
            holder.text.setTextSize(mTextSize);
            return convertView;
        }

        private class ViewHolder {
            TextView text;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Clicks come only from rows, which exist only after loadData has set mAdapter.
        Tag tag = mAdapter.getItem(position);
        getPanelActivity().pushContent(PlanOnlineCategoryFragment.instance(tag));
    }
}
