/*
 * Base for editor screens with a save action in the options menu. The save icon is drawn at one of
 * two alpha levels depending on whether the subclass reports an empty hostname, and choosing it
 * calls the subclass's saveHost. Subclasses attach their text watcher once the view exists. A
 * FragmentVisibilityEvent is posted on the bus with false when the view is created and with true
 * when it is destroyed.
 */
package com.server.auditor.ssh.client.fragments.connection;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.FragmentVisibilityEvent;
import com.server.auditor.ssh.client.fragments.layout.BaseEditorFragment;
import com.server.auditor.ssh.client.utils.BusProvider;

public abstract class EditorFragment extends BaseEditorFragment
{
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the framework does not call onCreateOptionsMenu or onOptionsItemSelected
		// for this fragment.
		setHasOptionsMenu(true);
	}

	private void updateSaveIcon(MenuItem item) {
		if (isHostnameEmpty()) {
			item.getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_50));
		} else {
			item.getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_100));
		}
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.editor_menu, menu);
		// This runs each time the menu is rebuilt, so invalidating the options menu is what
		// refreshes the icon's alpha after the hostname changes.
		updateSaveIcon(menu.findItem(R.id.save));
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		BusProvider.getInstance().post(new FragmentVisibilityEvent(false));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		BusProvider.getInstance().post(new FragmentVisibilityEvent(true));
	}

	public abstract boolean isHostnameEmpty();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == R.id.save) {
			saveHost();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public abstract void attachTextWatcher();

	protected abstract void saveHost();

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		attachTextWatcher();
	}
}
