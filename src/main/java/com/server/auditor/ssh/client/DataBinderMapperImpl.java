/*
 * Picks the data-binding class for three layouts and translates binding-variable ids into names.
 * getDataBinder turns a layout resource id into a small local constant through layoutIds, checks
 * that the root view's tag matches the expected tag string, and builds the matching binding.
 * getLayoutId goes the other way, from a tag string to a layout resource id. collectDependencies
 * returns the base-adapters mapper so that layouts this table does not know can be looked up
 * there.
 */
package com.server.auditor.ssh.client;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.server.auditor.ssh.client.bindings.HintTextBindingImpl;
import com.server.auditor.ssh.client.bindings.PortForwardingBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_HISTORYDETAILSFRAGMENT = 1;

  private static final int LAYOUT_HOTKEYSHINTDIALOG = 2;

  private static final int LAYOUT_PORTFORWARDINGCREATEFRAGMENT = 3;

  /**
   * SparseIntArray.get returns 0 for a missing key, so the local constants start at 1 and 0 means
   * the layout is not handled here.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(3);

  static {
    layoutIds.put(R.layout.history_details_fragment, LAYOUT_HISTORYDETAILSFRAGMENT);
    layoutIds.put(R.layout.hotkeys_hint_dialog, LAYOUT_HOTKEYSHINTDIALOG);
    layoutIds.put(R.layout.port_forwarding_create_fragment, LAYOUT_PORTFORWARDINGCREATEFRAGMENT);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = layoutIds.get(layoutId);
    // An unknown layout id maps to 0, skips the switch and reaches the final return null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        // The tag is what picks the binding, so an untagged view throws instead of returning null.
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_HISTORYDETAILSFRAGMENT: {
          // The tag must equal this exact string; any other tag for a known layout throws
          // IllegalArgumentException rather than falling back to null.
          if ("layout/history_details_fragment_0".equals(tag)) {
            return new com.server.auditor.ssh.client.bindings.ConnectionDetailsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for history_details_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_HOTKEYSHINTDIALOG: {
          if ("layout/hotkeys_hint_dialog_0".equals(tag)) {
            return new HintTextBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for hotkeys_hint_dialog is invalid. Received: " + tag);
        }
        case  LAYOUT_PORTFORWARDINGCREATEFRAGMENT: {
          if ("layout/port_forwarding_create_fragment_0".equals(tag)) {
            return new PortForwardingBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for port_forwarding_create_fragment is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag and an unknown tag both give 0, the same "not found" value that layoutIds uses.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = LayoutIdLookup.layoutIdsByTag.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an id that is not in the table, for example 14 or anything
    // above it.
    return BrIdLookup.brIdNames.get(localId);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Java builds a nested class's static table only when the class is first used, so this map is
   * filled on the first convertBrIdToString call.
   */
  private static class BrIdLookup {
    static final SparseArray<String> brIdNames = new SparseArray<>(15);

    static {
      brIdNames.put(0, "_all");
      brIdNames.put(1, "hotkeysHintModel");
      brIdNames.put(2, "addressVisible");
      brIdNames.put(3, "errorMessage");
      brIdNames.put(4, "localProperties");
      brIdNames.put(5, "protocolName");
      brIdNames.put(6, "environmentVariables");
      brIdNames.put(7, "statusHolder");
      brIdNames.put(8, "relativeDate");
      brIdNames.put(9, "alias");
      brIdNames.put(10, "connection");
      brIdNames.put(11, "properties");
      brIdNames.put(12, "connectionTime");
      brIdNames.put(13, "status");
    }
  }

  private static class LayoutIdLookup {
    /**
     * The keys are the same tag strings that getDataBinder checks, so getLayoutId(tag) followed by
     * getDataBinder gets back to the same binding.
     */
    static final HashMap<String, Integer> layoutIdsByTag = new HashMap<String, Integer>(3);

    static {
      layoutIdsByTag.put("layout/history_details_fragment_0", R.layout.history_details_fragment);
      layoutIdsByTag.put("layout/hotkeys_hint_dialog_0", R.layout.hotkeys_hint_dialog);
      layoutIdsByTag.put("layout/port_forwarding_create_fragment_0", R.layout.port_forwarding_create_fragment);
    }
  }
}
