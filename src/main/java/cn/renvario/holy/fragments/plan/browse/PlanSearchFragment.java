/*
 * Runs a keyword search for reading plans against the server and lists the results. The keyword
 * comes from the constructor, from saved state, or from the input box, whose text watcher keeps
 * mSearchWord current. search() sends a GET request. Its handler shows a progress dialog, then
 * either fills or reuses PlanAdapter or shows the not-found label. Tapping a row opens that plan's
 * introduction. mSearchWord is the single piece of state that the watcher, search() and the saved
 * instance state all share.
 */
package cn.renvario.holy.fragments.plan.browse;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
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

import com.google.gson.reflect.TypeToken;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.bible.ThemedFragment;
import cn.renvario.holy.http.RGsonHttpResponseHandler;
import cn.renvario.holy.http.RHttpClient;
import cn.renvario.holy.model.read.plan.Plan;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.util.ArrayUtils;
import cn.renvario.holy.view.Dialogs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;

public class PlanSearchFragment extends ThemedFragment implements
        AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    private View mRootView;
    private ListView mListView;

    private PlanAdapter mAdapter;
    private Dialog mDialog;
    private TextView noResultsLabel;
    //搜索框
    private AutoCompleteTextView mInput;
    /**
     * Current keyword. It is set by the constructor, restored in onCreate, and kept in step with
     * the input box by the text watcher, so search() always reads what was typed last.
     */
    private String mSearchWord;

    public PlanSearchFragment(){
    }

    public PlanSearchFragment(String searchWords){
        mSearchWord = searchWords;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the system, the page searches the word that it last held.
        if (savedInstanceState != null) {
            mSearchWord = savedInstanceState.getString("search_word");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate, or a re-created page would search with
        // no word.
        outState.putString("search_word", mSearchWord);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.plan_search_result_fragment, null);
        mRootView.setBackgroundResource(Theme.getBackgroundResId());
        mInput = (AutoCompleteTextView) mRootView
                .findViewById(R.id.plan_search_input);
        mInput.setOnEditorActionListener(this);
        // The text is set before the watcher is attached, so only later edits update mSearchWord
        // through the watcher.
        mInput.setText(mSearchWord);
        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mSearchWord = mInput.getText().toString();
            }
        });
        mListView = (ListView) mRootView
                .findViewById(R.id.search_result_listview);
        // android.R.id.empty is shown while the list has no rows. onFinish hides it after the
        // first response, and from then on noResultsLabel carries any message.
        mListView.setEmptyView(mRootView.findViewById(android.R.id.empty));

        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard as soon as a touch starts on the list. Returning false leaves
                // the event to the list, so scrolling and item clicks still work.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    hideKeyboard();
                return false;
            }
        });

        noResultsLabel = (TextView) mRootView.findViewById(R.id.no_results_label);

        // Searches at once with the passed-in or restored word. If there is no word, this only
        // shows the prompt toast.
        search();
        return mRootView;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Accepts either the keyboard's search action or a hardware Enter key-down. The event may
        // be null for IME actions, hence the null check. Returning true consumes the action.
        if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event
                .getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
            hideKeyboard();

            search();
            return true;
        }

        return false;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
    }

    private void search() {
        // A null or empty word sends no request.
        if (TextUtils.isEmpty(mSearchWord)) {
            longToast("请输入关键字 :)");
        } else {
            // The keyword is appended as a path segment, and the response body is parsed by Gson
            // into a list of Plan.
            RHttpClient.get("plan/search/" + mSearchWord, new RGsonHttpResponseHandler<ArrayList<Plan>>(
                    new TypeToken<ArrayList<Plan>>(){}.getType()) {

                @Override
                public void onStart() {
                    // Dismisses the dialog left from an earlier search, so repeated searches do
                    // not stack progress dialogs.
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    mDialog = Dialogs.dove(getActivity());
                    mDialog.show();
                }

                @Override
                public void onGsonSuccess(int statusCode, ArrayList<Plan> plans) {
                    // Callbacks arrive asynchronously. isAdded skips all UI work once the fragment
                    // has left its activity, where getString would throw.
                    if (isAdded()) {
                        // On an empty result, an existing adapter is emptied so old hits vanish.
                        // The not-found text is then shown in the theme color.
                        if (ArrayUtils.isEmpty(plans)){
                            if (mAdapter != null) {
                                mAdapter.clear();
                                mListView.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();
                            }
                            noResultsLabel.setText(getString(R.string.plan_search_no_found));
                            noResultsLabel.setTextColor(Theme.getTextColor());
                            return;
                        }

                        noResultsLabel.setText("");
                        // The first non-empty result creates the adapter and registers the click
                        // listener. Later results reuse that adapter, replacing its contents item
                        // by item before notifying the list.
                        if (mAdapter == null) {
                            mAdapter = new PlanAdapter(getSherlockActivity(), plans);
                            mListView
                                    .setAdapter(mAdapter);
                            mListView
                                    .setOnItemClickListener(PlanSearchFragment.this);
                        }else{
                            mAdapter.clear();
                            for (Plan p : plans){
                                mAdapter.add(p);
                            }
                            mListView
                                    .setAdapter(mAdapter);
                            mListView
                                    .setOnItemClickListener(PlanSearchFragment.this);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onHttpFailure(HttpResponseException error,
                                          String content) {
                    if (isAdded()) {
                        // A failed request shows the same not-found text as an empty result.
                        noResultsLabel.setText(getString(R.string.plan_search_no_found));
                    }
                }

                @Override
                public void onFinish() {
                    if (isAdded()) {
                        // Runs after success or failure alike. mDialog is never null here because
                        // onStart assigned it.
                        mRootView.findViewById(android.R.id.empty).setVisibility(View.GONE);
                        mDialog.dismiss();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // The dialog belongs to the activity's window, so it is dismissed here to keep it from
        // outliving the view.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Opens the introduction for the tapped plan. position indexes the adapter's current
        // contents.
        getPanelActivity().pushContent(
            PlanOnlineIntroduceFragment.instance(mAdapter.getItem(position)));
    }

    /**
     * Binds each Plan to plan_list_item: the name goes in name_label and the total day count,
     * followed by 天, goes in duration_label, both in the theme text color.
     */
    private class PlanAdapter extends ArrayAdapter<Plan> {
        public PlanAdapter(Context context, List<Plan> objects) {
            super(context, R.layout.plan_list_item, objects);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Recycled rows reuse the holder stored in their tag. A view without a tag is inflated
            // anew, so the cast below always finds a holder.
            if (convertView == null || convertView.getTag() == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.plan_list_item, null);
                holder.text = (TextView) convertView.findViewById(R.id.name_label);
                holder.desc = (TextView) convertView.findViewById(R.id.duration_label);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            holder.text.setText(getItem(position).getName());
            holder.text.setTextColor(Theme.getTextColor());
            holder.desc.setText(getItem(position).getTotalDays()
                    + "天");
            holder.desc.setTextColor(Theme.getTextColor());
            return convertView;
        }
        private class ViewHolder {
            TextView text;
            TextView desc;
        }
    }
}
