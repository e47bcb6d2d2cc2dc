/*
 * Edits a port knocking snippet: a title, an optional remote host, and an ordered list of knock
 * steps, each a port with a TCP, UDP or pause type. onCreate takes the model from the arguments,
 * or a blank one, parses its comma-separated expression into rows and builds the host picker.
 * onCreateView gives the rows to a RecyclerView adapter, whose listener callbacks change the list
 * in place, and adds drag reordering; onStart fills the title. saveItem checks the rows, writes
 * them back as an expression, posts or puts the model, pops the back stack and starts a sync.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.fragments.connection.BaseEditFragment;
import com.server.auditor.ssh.client.fragments.hostpicker.HostAliasFormatter;
import com.server.auditor.ssh.client.fragments.hostpicker.HostPicker;
import com.server.auditor.ssh.client.fragments.hosts.BaseHostListFragment;
import com.server.auditor.ssh.client.knocking.HostPortKnockingRule;
import com.server.auditor.ssh.client.knocking.TransportType;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.utils.BusProvider;

import java.util.ArrayList;
import java.util.List;

public class PortKnockingEditFragment extends BaseEditFragment implements ItemTyped {

    /**
     * Index 0 holds the header row and the last index holds the row built with no rule, with knock
     * rows between them; onAddLine, onRemoveLine and onPortChanged all rely on this layout.
     */
    private List<PortKnockingAdapter.PortKnockingRow> rules = new ArrayList<>();

    /**
     * Never null after onCreate, which puts a blank model here when no argument was given.
     */
    private PortKnockingDBModel knockingModel;

    private RecyclerView rulesRecycler;
    private PortKnockingAdapter rulesAdapter;

    private HostPicker hostPicker;
    /**
     * Set only by setHost, by the lookup in onCreateView or by the detach button, which clears it;
     * buildModel turns it into the stored host id.
     */
    private Host host;
    private View detachHostView;
    private EditText titleEditText;
    private ItemTouchHelper itemTouchHelper;

    /**
     * Without a model no arguments are set, so onCreate falls back to a blank model and the form
     * starts with one empty knock row.
     */
    public static PortKnockingEditFragment newInstance(@Nullable final PortKnockingDBModel dbModel) {
        PortKnockingEditFragment fragment = new PortKnockingEditFragment();

        if (dbModel != null) {
            Bundle args = new Bundle();
            args.putParcelable("bundle_snippet_key", dbModel);
            fragment.setArguments(args);
        }

        return fragment;
    }

    /**
     * Called through the adapter's drag callback; itemTouchHelper is created in onCreateView after
     * the adapter, so this can be used only once the view exists.
     */
    private void startDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * A null host is ignored and the current selection is kept, while a host that isn't remote is
     * rejected with IllegalArgumentException, so only remote hosts can be linked.
     */
    private void setHost(Host host) {
        if (host != null) {
            if (host.getHostType() == HostType.remote) {
                this.host = host;
            } else {
                throw new IllegalArgumentException("Selected host has invalid type");
            }
        }
    }

    /**
     * The clickable and bold spans run from the first "More information" in the hint to its end.
     * Without LinkMovementMethod the span would get no clicks, and the transparent highlight hides
     * the color otherwise shown while it is pressed.
     */
    private void setupHintView(View rootView) {
        TextView hintView = rootView.findViewById(R.id.overhead_hint_view);
        SpannableString hint = new SpannableString(getString(R.string.port_knocking_create_hint));
        int moreInfoPositionStart = hint.toString().indexOf("More information");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://en.wikipedia.org/wiki/Port_knocking"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // With no app able to open the page, the address is shown in a toast instead.
                    Toast.makeText(getContext(), "No application can handle this request.\nPlease install a webbrowser", Toast.LENGTH_LONG).show();
                    Toast.makeText(getContext(), "https://en.wikipedia.org/wiki/Port_knocking", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                super.updateDrawState(textPaint);
                // Keeps the span's default link color but drops the underline.
                textPaint.setUnderlineText(false);
            }
        };
        hint.setSpan(clickableSpan, moreInfoPositionStart, hint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        hint.setSpan(new StyleSpan(Typeface.BOLD), moreInfoPositionStart, hint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        hintView.setText(hint);
        hintView.setMovementMethod(LinkMovementMethod.getInstance());
        hintView.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * The detach button shows only while a host is linked, since there is nothing to detach
     * otherwise.
     */
    private void updateHostView() {
        if (host != null) {
            hostPicker.setSelectedHost(host);
            detachHostView.setVisibility(View.VISIBLE);
        } else {
            detachHostView.setVisibility(View.GONE);
        }
    }

    /**
     * Built in onCreate before any view exists and attached in onCreateView; a host chosen in the
     * picker goes through setHost.
     */
    private void setupHostPicker() {
        hostPicker = new HostPicker(
                        getActivity(),
                        getActivity().getSupportFragmentManager(),
                        R.id.content_frame,
                        BaseHostListFragment.FragmentKind.PortKnocking,
                        selectedHost -> PortKnockingEditFragment.this.setHost(selectedHost)
        );
        hostPicker.setLabelFormatter(new HostAliasFormatter());
    }

    /**
     * Runs on every start but writes the stored title only into an empty field, so text typed
     * before the fragment was stopped is kept. The refresh is queued on the recycler's message
     * queue instead of running at once.
     */
    private void initTitle() {
        if (knockingModel != null && TextUtils.isEmpty(titleEditText.getText())) {
            titleEditText.setText(knockingModel.getTitle());
        }
        rulesRecycler.post(() -> notifyRulesChanged());
    }

    /**
     * Items are split on commas after all whitespace is removed, then on colons into a port and an
     * optional type. For example " 22:tcp, 5:p,80 " gives the header, 22 TCP, 5 Pause, 80 TCP and
     * the trailing row. An empty expression leaves only the header, so one knock row with port 0
     * is added.
     */
    private void parseRules() {
        String expression = "";
        if (knockingModel != null) {
            expression = knockingModel.getExpression();
        }
        rules.clear();

        String[] ports;
        String[] keyValue;
        rules.add(new PortKnockingAdapter.PortKnockingRow("Knock sequence"));

        ports = expression.replaceAll("\\s", "").split(",");
        //first item is always port, protocol is optional
        for (String item : ports) {

            if (!item.isEmpty()) {
                keyValue = item.split(":");
                switch (keyValue.length) {
                    // One piece, or more than two, uses the first piece as the port and defaults
                    // to TCP, so both "443" and "443:tcp:x" give 443 TCP.
                    default:
                        int port = Integer.parseInt(keyValue[0].trim());
                        rules.add(new PortKnockingAdapter.PortKnockingRow(new HostPortKnockingRule(port, TransportType.TCP)));
                        break;
                    case 2:
                        int value = Integer.parseInt(keyValue[0].trim());
                        String type = keyValue[1].trim();
                        // Type names match without regard to case, and "P" makes a pause row.
                        if (type.equalsIgnoreCase("TCP")) {
                            rules.add(new PortKnockingAdapter.PortKnockingRow(new HostPortKnockingRule(value, TransportType.TCP)));
                        } else if (type.equalsIgnoreCase("UDP")) {
                            rules.add(new PortKnockingAdapter.PortKnockingRow(new HostPortKnockingRule(value,  TransportType.UDP)));
                        } else if (type.equalsIgnoreCase("P")) {
                            rules.add(new PortKnockingAdapter.PortKnockingRow(new HostPortKnockingRule(value, TransportType.Pause)));
                        } else {
                            // An unknown type skips the item without adding a row.
                            continue;
                        }
                        break;
                    // An item made only of colons, such as "::", splits into an empty array and
                    // adds no row.
                    case 0:
                        //empty rules
                        break;
                }
            }
        }


        if (rules.size() == 1) {
            // only the title in list - add one empty port row
            rules.add(new PortKnockingAdapter.PortKnockingRow(new HostPortKnockingRule(0, TransportType.TCP)));
        }

        // The row with no rule stays last; onAddLine inserts new knock rows just before it.
        rules.add(new PortKnockingAdapter.PortKnockingRow());
    }

    private void prepareForm() {
        //empty
    }

    /**
     * Keeps the server id, update time and database id of the loaded model so the save updates the
     * same record. The host is stored by its database id, or as null when no host is linked or the
     * lookup by local id finds nothing.
     */
    private PortKnockingDBModel buildModel() {
        PortKnockingDBModel model = new PortKnockingDBModel(titleEditText.getText().toString(), buildExpression(), null);

        if (knockingModel != null) {
            model.setIdOnServer(knockingModel.getIdOnServer());
            model.setUpdatedAtTime(knockingModel.getUpdatedAtTime());
            model.setIdInDatabase(knockingModel.getIdInDatabase());
        }
        if (host != null) {
            HostDBModel hostDBModel = AppComponent.getInstance().getHostsDBAdapter().getItemByLocalId(host.getId());
            if (hostDBModel != null) {
                model.setHostId(hostDBModel.getIdInDatabase());
            } else {
                model.setHostId(null);
            }
        } else {
            model.setHostId(null);
        }

        return model;
    }

    /**
     * Only knock rows (view type 0) with a non-zero port are written, in the rule's own string
     * form and joined by commas; the header, trailing and empty rows are left out.
     */
    private String buildExpression() {
        StringBuilder builder = new StringBuilder();
        for (PortKnockingAdapter.PortKnockingRow item : rules) {
            if (item.getViewType() == 0 && item.rule.getPort() != 0) {
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(item.rule.toString());
            }
        }
        return builder.toString();
    }



    private void notifyRulesChanged() {
        rulesAdapter.notifyDataSetChanged();
    }
    //region < flow particular methods >

    @Override
    public boolean isSaveDisabled() {
        // Save stays enabled; the port checks happen in saveItem instead.
        return false;
    }

    @Override
    public void setupSaveStateWatcher() {
        //empty
    }

    @Override
    public int getItemType() {
        return R.string.port_knocking_new;
    }

    /**
     * Every knock row needs a non-zero port: the first empty one turns on the adapter's validation
     * display and stops the save. With no knock rows at all it returns without a message. A model
     * whose database id is 0 is posted as new; any other is put as an update.
     */
    @Override
    protected void saveItem() {
        int hostPort;
        int validNumberCount = 0;
        for (int i = 0; i < rules.size(); i++) {
            PortKnockingAdapter.PortKnockingRow item = rules.get(i);
            if (item.getViewType() == 0) {
                hostPort = item.rule.getPort();
                if (hostPort != 0) {
                    validNumberCount++;
                } else {
                    rulesAdapter.setShowValidation(true);
                    rulesAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }
        if (validNumberCount == 0) {
            return;
        }

        rulesAdapter.setShowValidation(false);
        rulesAdapter.notifyDataSetChanged();


        PortKnockingDBModel model = buildModel();

        if (knockingModel == null || knockingModel.getIdInDatabase() == 0) {
            AppComponent.getInstance().getPortKnockingApiAdapter().postItem(model);
        } else {
            AppComponent.getInstance().getPortKnockingApiAdapter().putItem(model);
        }

        getFragmentManager().popBackStack();

        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
        BusProvider.getInstance().post(new SnippetCreatedEvent(new PortKnockingItem(model)));

    }

    /**
     * The lookup gives null when the activity has no floating menu, and then nothing is done.
     */
    protected void hideFloatingMenu() {
        FloatingActionMenu floatingMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (floatingMenu != null) {
            floatingMenu.removeAllMenuButtons();
            floatingMenu.hideMenuButton(false);
        }
    }

    //endregion

    //region < life cycle >

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            knockingModel = getArguments().getParcelable("bundle_snippet_key");
        }

        // A blank model with an empty title and expression makes parseRules produce the header,
        // one port 0 row and the trailing row.
        if (knockingModel == null) {
            knockingModel = new PortKnockingDBModel("", "", 0L);
        }
        // Both run before the view exists, so the rows and the picker are ready when onCreateView
        // builds the adapter and attaches the picker.
        setupHostPicker();
        parseRules();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Expects the base class to have inflated at least one item; the first item's icon gets
        // its alpha from the save_item_alpha_100 resource.
        MenuItem item = menu.getItem(0);
        Drawable icon = item.getIcon();
        int alpha = getResources().getInteger(R.integer.save_item_alpha_100);
        icon.setAlpha(alpha);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.port_knocking_edit_fragment, container, false);
        rulesRecycler = view.findViewById(R.id.portKnockingRuleRecycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        rulesRecycler.setHasFixedSize(true);

        // specify an adapter
        rulesAdapter = new PortKnockingAdapter(
                rules,
                new PortKnockingAdapter.PortKnockingListener() {
                    @Override
                    public void onAddLine() {
                        // Inserting at size minus 1 puts the new row before the trailing row,
                        // where it then sits at size minus 2. For example, with a header, one
                        // knock row and the trailing row, the new row goes to index 2 and the list
                        // grows to 4.
                        rules.add(rules.size() - 1, new PortKnockingAdapter.PortKnockingRow(new HostPortKnockingRule(0, TransportType.TCP)));
                        rulesAdapter.notifyItemInserted(rules.size() - 2);
                    }

                    @Override
                    public void onRemoveLine(int position) {
                        // The row at the last index is never removed, and nothing is removed once
                        // only one row remains.
                        if (rules.size() > 1 && position < rules.size() - 1) {
                            rules.remove(position);
                            rulesAdapter.notifyItemRemoved(position);
                        }
                    }

                    @Override
                    public void onPortChanged(int position, int port) {
                        if (position < 0 || position >= rules.size()) {
                            return;
                        }
                        // A non-zero port is always stored. A zero port is stored only above the
                        // last knock row: with a header, two knock rows and the trailing row (size
                        // 4), clearing index 1 stores 0, but clearing index 2 keeps the old port.
                        if (port != 0 && rules.get(position).rule.getPort() != 0) {
                            rules.get(position).rule.setPort(port);
                        } else if (port != 0 && rules.get(position).rule.getPort() == 0) {
                            rules.get(position).rule.setPort(port);
                        } else if (port == 0 && position < rules.size() - 2) {
                            rules.get(position).rule.setPort(port);
                        }

                        rulesAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onTypeChanged(int position, TransportType newValue) {
                        if (position < 0 || position >= rules.size()) {
                            return;
                        }

                        HostPortKnockingRule rule = rules.get(position).rule;
                        switch (newValue) {
                            case TCP:
                                rule.setType(TransportType.TCP);
                                break;
                            case UDP:
                                rule.setType(TransportType.UDP);
                                break;
                            case Pause:
                                rule.setType(TransportType.Pause);
                                break;
                        }
                        rulesAdapter.notifyDataSetChanged();
                    }

                }, viewHolder -> startDrag(viewHolder));

        rulesRecycler.setAdapter(rulesAdapter);
        rulesRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // Moves come from ItemMoveTouchCallback over the adapter; the helper is kept in a field so
        // startDrag can begin a drag.
        ItemTouchHelper.Callback callback = new ItemMoveTouchCallback(rulesAdapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(rulesRecycler);


        detachHostView = view.findViewById(R.id.detachHost);
        titleEditText = view.findViewById(R.id.editForTitleOfSnippet);

        // A host chosen in the picker survives view recreation; only when none is set is the host
        // for the model's stored host id loaded.
        if (host == null && knockingModel != null && knockingModel.getHostId() != null) {
            HostsDBAdapter hostsDBAdapter = AppComponent.getInstance().getHostsDBAdapter();
            host = hostsDBAdapter.getApplicationModel(knockingModel.getHostId());
        }

        detachHostView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both the field and the model's host id, then rebuilds the picker in its
                // container so that it shows no host; buildModel then saves a null host id.
                host = null;
                hostPicker.setSelectedHost((Host) null);
                if (knockingModel != null) {
                    knockingModel.setHostId(0L);
                }
                ViewGroup hostPickerLayout = view.findViewById(R.id.host_picker_root);
                hostPickerLayout.removeAllViews();
                hostPicker.attachTo(hostPickerLayout);
                detachHostView.setVisibility(View.GONE);
            }
        });

        setupHintView(view);
        prepareForm();
        hostPicker.attachTo((ViewGroup) view.findViewById(R.id.host_picker_root));
        // Runs after the picker is attached, since it sets the picker's selected host.
        updateHostView();
        hideFloatingMenu();
        return wrapContent(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Placed in onStart, after onCreateView, because it needs titleEditText and rulesRecycler.
        initTitle();
    }
    //endregion
}
