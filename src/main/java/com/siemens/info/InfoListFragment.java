/*
 * Shows DummyContent.ITEMS through an ArrayAdapter, which displays each item's toString in text1,
 * and passes the id of the tapped item to the hosting activity. The callback is held only between
 * onAttach and onDetach, so taps outside that span are ignored.
 */
package com.siemens.info;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The list of info pages. A tap is reported to the activity through {@link Callbacks}.
 */
public class InfoListFragment extends ListFragment {

	/**
	 * The activity that holds this fragment implements this.
	 */
	public interface Callbacks {
		void onItemSelected(String id);
	}

	private Callbacks mCallbacks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<DummyContent.DummyItem>(getActivity(),
				android.R.layout.simple_list_item_activated_1, android.R.id.text1, DummyContent.ITEMS));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException when the activity does not implement Callbacks.
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		if (mCallbacks != null) {
			// position indexes ITEMS directly because the adapter shows that same list in the same
			// order.
			mCallbacks.onItemSelected(DummyContent.ITEMS.get(position).id);
		}
	}

	/**
	 * In two-pane mode the tapped item stays marked.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// getListView needs the fragment's view to exist, so this must be called after
		// onCreateView.
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}
}
