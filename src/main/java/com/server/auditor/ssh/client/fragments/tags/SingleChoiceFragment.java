/*
 * Base for pickers that show a list in the manager_dialog layout and hand one chosen item back. A
 * caller sets a ChoiceListener and calls show, which replaces the content frame and adds the
 * fragment to the back stack. Tapping a row passes the adapter's item to the listener and pops the
 * back stack. Subclasses supply the adapter and fill items through setItems. A
 * FragmentVisibilityEvent is posted with false on view creation and with true on destroy.
 */
package com.server.auditor.ssh.client.fragments.tags;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.fragments.FragmentVisibilityEvent;
import com.server.auditor.ssh.client.fragments.layout.BaseConnectionFragment;
import com.server.auditor.ssh.client.utils.BusProvider;

import java.util.ArrayList;
import java.util.List;

public abstract class SingleChoiceFragment<T> extends BaseConnectionFragment implements ItemTyped
{
	private ViewGroup additionalPanel;
	private BaseAdapter adapter;
	protected ChoiceListener<T> choiceListener;
	private TextView emptyView;
	private ListView listView;

	/**
	 * Final, so the same list object is kept for the life of the fragment; setItems clears and
	 * refills it in place.
	 */
	protected final List<T> items = new ArrayList<>();

	@NonNull
	private ListView findListView(View rootView) {
		ListView listView = (ListView) rootView.findViewById(R.id.listViewWithItems);
		// Also stores the empty view as a side effect, for getEmptyView.
		emptyView = (TextView) rootView.findViewById(R.id.emptyView);
		listView.setDividerHeight(0);
		return listView;
	}

	protected abstract BaseAdapter createAdapter();

	public void show(FragmentManager fragmentManager) {
		fragmentManager
				.beginTransaction()
				.replace(R.id.content_frame, this)
				.addToBackStack((String) null)
				.commit();
	}

	public void setChoiceListener(ChoiceListener<T> choiceListener) {
		this.choiceListener = choiceListener;
	}

	public void setItems(List<T> items) {
		this.items.clear();
		this.items.addAll(items);
		// Before onCreateView the adapter is null, and only the list changes.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	protected TextView getEmptyView() {
		return emptyView;
	}

	public void dismiss(FragmentManager fragmentManager) {
		fragmentManager.popBackStack();
	}

	protected ListView getListView() {
		return listView;
	}

	protected ViewGroup getAdditionalPanel() {
		// Calling this also makes the panel visible, and it needs onCreateView to have run first.
		additionalPanel.setVisibility(View.VISIBLE);
		return additionalPanel;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The view the parent returns is discarded; this fragment inflates its own layout and
		// wraps it with wrapContent instead.
		super.onCreateView(inflater, container, savedInstanceState);
		View parentView = View.inflate(getActivity(), R.layout.manager_dialog, null);
		additionalPanel = (ViewGroup) parentView.findViewById(R.id.additional_panel_frame);
		listView = findListView(parentView);
		adapter = createAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
				// The choice listener must be set before a row is tapped; the fragment is
				// dismissed right after the choice.
				T connection = (T) adapter.getItem(index);
				choiceListener.onChoice(connection);
				dismiss(getFragmentManager());
			}
		});

		BusProvider.getInstance().post(new FragmentVisibilityEvent(false));
		return wrapContent(parentView);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		BusProvider.getInstance().post(new FragmentVisibilityEvent(true));
	}

	public interface ChoiceListener<T>
	{
		void onChoice(T item);
	}
}
