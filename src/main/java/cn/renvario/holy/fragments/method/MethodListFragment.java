package cn.renvario.holy.fragments.method;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.base.BaseBackStackFragment;
import cn.renvario.holy.pref.Theme;

/**
 * 研读方案列表, the chosen one checked. A row opens its MethodDetailFragment.
 */
public class MethodListFragment extends BaseBackStackFragment implements AdapterView.OnItemClickListener {

	/**
	 * Same order as renvario_methods_intro: the index is the method that LastMethod stores.
	 */
	private static final String[] METHODS = { "默认方法", "灵修方法", "章总结" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getPanelActivity().setTitle(R.string.method);
		ListView listView = new ListView(getActivity());
		listView.setBackgroundResource(Theme.getBackgroundResId());
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, METHODS));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setItemChecked(LastMethod.getPlan(), true);
		listView.setOnItemClickListener(this);
		return listView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		getPanelActivity().pushContent(new MethodDetailFragment(position, METHODS[position]));
	}
}
