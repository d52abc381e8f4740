/*
 * Shows the book list in a grid and refreshes it from "/book/list" over HTTP. Any list already
 * returned by Book.list() is shown first and then refreshed quietly; the spinner appears only when
 * nothing is cached. Tapping a cell stores the book id in LastReading and opens a
 * BookReaderFragment in the panel activity.
 */
package cn.renvario.holy.fragments.book;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.base.BaseFragment;
import cn.renvario.holy.http.RGsonHttpResponseHandler;
import cn.renvario.holy.http.RHttpClient;
import cn.renvario.holy.model.book.Book;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.util.ArrayUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.client.HttpResponseException;

public class BooksFragment extends BaseFragment {

	private View v;
	private GridView vGridView;
	private BooksAdapter mAdapter;
	private ProgressBar vProgressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.books, null);
		vGridView = (GridView) v.findViewById(R.id.gridview);
		vGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// mAdapter stays null until the first setAdapter call, so taps made before any
				// data arrives are ignored.
				if (mAdapter != null) {
					Book book = mAdapter.getItem(position);
					LastReading.setBookId(book.id);
					BookReaderFragment bookReaderFragment = BookReaderFragment.newInstance(book);
					getPanelActivity().showContent(bookReaderFragment);
				}
			}
		});
		vProgressBar = (ProgressBar) v.findViewById(R.id.pb);
		ArrayList<Book> bookCache = Book.list();
		// With a cached list, the grid fills at once and reloads without the spinner; with none,
		// the spinner shows until the request ends.
		if (!ArrayUtils.isEmpty(bookCache)) {
			setAdapter(bookCache);
			loadData(false);
		} else
			loadData(true);
		return v;
	}

	private void loadData(final boolean withIndicator) {
		Type t = new TypeToken<ArrayList<Book>>() {
		}.getType();
		RHttpClient.get("/book/list", new RGsonHttpResponseHandler<ArrayList<Book>>(t, "CACHE_KEY_BOOK_LIST") {

			@Override
			public void onStart() {
				if (withIndicator) vProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onGsonSuccess(int statusCode, ArrayList<Book> response) {
				// The reply can arrive after the fragment is detached, so it is dropped then; an
				// empty reply also keeps the list already shown.
				if (isAdded() && !ArrayUtils.isEmpty(response)) {
					setAdapter(response);
				}
			}

			@Override
			public void onHttpFailure(HttpResponseException error, String content) {
				if (isAdded()) {
					// getActivity is only used while the fragment is added, because the toast
					// needs a context.
					Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFinish() {
				// Hides the spinner after success or failure alike, even when it was never shown.
				vProgressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Reuses one adapter and replaces its contents; setting it on the grid again makes the grid
	 * redraw from the new list.
	 */
	private void setAdapter(ArrayList<Book> response) {
		if (mAdapter == null) mAdapter = new BooksAdapter(getPanelActivity());
		mAdapter.clear();
		for (Book book : response)
			mAdapter.add(book);
		vGridView.setAdapter(mAdapter);
	}

	class BooksAdapter extends ArrayAdapter<Book> {

		public BooksAdapter(Context context) {
			// No item layout is given to the base class, because getView inflates its own.
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder vh;
			// Inflates and tags a holder only for a new cell; recycled cells reuse the views found
			// the first time.
			if (v == null) {
				v = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf_list_item, null);
				vh = new ViewHolder();
				vh.image = (ImageView) v.findViewById(R.id.item_image);
				vh.title = (TextView) v.findViewById(R.id.item_text);
				v.setTag(vh);
			} else {
				vh = (ViewHolder) v.getTag();
			}
			Book book = getItem(position);
			ImageLoader.getInstance().displayImage(book.cover, vh.image);
			vh.title.setText(book.name);
			// The color is set on every bind, so recycled cells pick up the current value.
			vh.title.setTextColor(mTextColor);
			return v;
		}

		private class ViewHolder {
			ImageView image;
			TextView title;
		}
	}

}
