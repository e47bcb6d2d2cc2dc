/*
 * Base for editor fragments that share one save flow. onCreate turns on the options menu.
 * onCreateView posts a FragmentVisibilityEvent that locks the drawer, and onDestroyView posts one
 * that unlocks it. onViewCreated calls the subclass's setupSaveStateWatcher. onPrepareOptionsMenu
 * dims or restores the save icon from isSaveDisabled. Tapping save always reaches saveItem, even
 * while the icon is dimmed, so subclasses must check their input again there.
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
import com.server.auditor.ssh.client.fragments.layout.BaseLayoutFragment;
import com.server.auditor.ssh.client.utils.BusProvider;

/**
 * Base for form editors with a save menu item. The save icon is dimmed while isSaveDisabled()
 * holds; tapping it calls saveItem(), which decides itself whether anything is stored.
 */
public abstract class BaseEditFragment extends BaseLayoutFragment {

    public abstract boolean isSaveDisabled();

    /**
     * Called once per view, after onCreateView, to watch the fields that decide isSaveDisabled().
     */
    public abstract void setupSaveStateWatcher();

    protected abstract void saveItem();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the menu callbacks below are never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the event posted in onDestroyView, so the drawer stays locked while this
        // editor has a view.
        BusProvider.getInstance().post(new FragmentVisibilityEvent(false));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the subclass has bound its views in onCreateView, so the watcher can attach
        // to them.
        setupSaveStateWatcher();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusProvider.getInstance().post(new FragmentVisibilityEvent(true));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.editor_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem save = menu.findItem(R.id.save);
        if (save != null && save.getIcon() != null) {
            // Reruns each time the menu is invalidated. The integer read from the chosen resource
            // goes to Drawable.setAlpha, which expects 0 to 255.
            int alpha = isSaveDisabled() ? R.integer.save_item_alpha_50 : R.integer.save_item_alpha_100;
            save.getIcon().setAlpha(getResources().getInteger(alpha));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            // Returns true to mark the tap as handled, whatever saveItem decides.
            saveItem();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
