/*
 * Runs the screen for creating or editing a port forwarding rule. It fills a form from a
 * PortForwardingRuleViewModel and copies each edit back into that model through text watchers.
 * onCreate gets the view model and, when the arguments hold a rule, keeps it in ruleModel and
 * loads it into the model. onCreateView then attaches the host picker, finds the views and binds
 * them, and a LiveData observer on the rule type binds them again when the type changes. Saving
 * checks the fields with visible errors, builds a RuleDBModel, inserts or updates it through the
 * port forwarding API adapter, starts a full sync and pops the back stack.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.arch.lifecycle.ViewModelProviders;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.fragments.connection.BaseEditFragment;
import com.server.auditor.ssh.client.fragments.hosts.BaseHostListFragment;
import com.server.auditor.ssh.client.fragments.hostpicker.HostPicker;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.databinding.PortForwardingRuleViewModel;
import com.server.auditor.ssh.client.utils.HostFormatChecker;
import com.server.auditor.ssh.client.utils.PopupMenuHelper;
import com.server.auditor.ssh.client.utils.animation.ViewAnimationHelper;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

import java.net.URI;

/**
 * ruleModel is non-null only when an existing rule is being edited, or after a new one has been
 * inserted. getItemType and saveItem branch on it to choose the title and to choose between insert
 * and update. The type strings "Local Rule", "Remote Rule" and "Dynamic Rule" decide which fields
 * are shown and checked.
 */
public class HostListFragment extends BaseEditFragment implements ItemTyped {

    /**
     * Fallback that positiveOrDefault returns for a missing or non-positive port, so such ports
     * are stored as 0.
     */
    private static final Integer DEFAULT_VALUE = new Integer(0);
    private TextInputLayout hostnameLayout;
    private MaterialEditText localPortEdit;
    private MaterialEditText destinationPortEdit;
    private MaterialEditText hostEdit;
    private MaterialEditText boundAddressEdit;
    private MaterialEditText labelEdit;
    /**
     * Each validator wraps one edit text. validateAndNotify calls validate with an error message
     * resource, and isRuleValid calls isValid, which takes no message.
     */
    private FieldValidator localPortValidator;
    private FieldValidator destinationPortValidator;
    private FieldValidator hostValidator;
    private FieldValidator boundAddressValidator;
    private FieldValidator labelValidator;

    private HostPicker hostPicker;
    private PortForwardingRuleViewModel viewModel;
    private TextView localHostText;
    private LinearLayout boundAddressLayout;
    private LinearLayout destinationPortLayout;
    private SimpleDraweeView boundAddressHelpImage;
    private SimpleDraweeView ruleTypeHelpImage;
    private LinearLayout underHelpLayout;
    private LinearLayout parentLayout;
    private ImageView advancedImage;
    private View ruleTypeAbout;
    private TextView ruleTypeValue;
    /**
     * Rule read from the bundle_pf_key argument. It is null while creating and set after a
     * successful insert or update.
     */
    private RuleDBModel ruleModel;
    private PopupMenuHelper popupMenuHelper;
    private View ruleLabelLayout;
    private View ruleLabelTitle;
    private View ruleTypeLayout;
    private View ruleTypeTitle;

    /**
     * Sets the view to match its parent's width, sets its height to scale times the reference
     * width over 1200, and returns that height. For example, a 1080px phone window at scale 800
     * gives 1080/1200 = 0.9, so 720px. A tablet at density 2 uses 1100px, giving about 733px.
     */
    @NonNull
    private int scaleViewHeight(@NonNull View view, float scale) {
        Rect displayRect = new Rect();
        // Fills displayRect with the window's visible frame; only its right edge is read below.
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRect);

        int padding;
        if (getResources().getBoolean(R.bool.isTablet)) {
            // Fixed 550dp width on tablets
            padding = (int) (550 * getResources().getDisplayMetrics().density);

        } else {
            // The pixel width of the visible window
            padding = displayRect.right;
        }

        // Scale relative to a 1200px reference width
        float percentPortValue = padding / 1200f;
        // The int cast truncates, so 733.33 becomes 733.
        int heightValue = (int) (scale * percentPortValue);

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = heightValue;
        view.setLayoutParams(layoutParams);

        return heightValue;
    }

    /**
     * Maps null, zero and negative values to 0 and passes positive values through. For example, -5
     * gives 0 and 8080 stays 8080. buildRule uses it for both ports.
     */
    @NonNull
    private int positiveOrDefault(@Nullable Integer value) {
        if (value == null || value <= 0) {
            return DEFAULT_VALUE;
        } else {
            return value;
        }
    }

    /**
     * The rule goes into the arguments under bundle_pf_key, and onCreate reads it back under the
     * same key. With null, no arguments are set and the screen creates a new rule.
     */
    public static HostListFragment newInstance(@Nullable RuleDBModel pfModel) {
        HostListFragment f = new HostListFragment();

        if (pfModel != null) {
            Bundle b = new Bundle();
            b.putParcelable("bundle_pf_key", pfModel);
            f.setArguments(b);
        }
        return f;
    }

    /**
     * Returns the text unchanged unless it is null or empty, in which case it returns the loopback
     * address. buildRule and isIpAddressValid both treat an empty address this way.
     */
    @NonNull
    private String hostOrLoopback (@Nullable String host) {
        if (!TextUtils.isEmpty(host))
            return host;
        else
            return "127.0.0.1";
    }

    private void showToast(@StringRes int string_id) {
        Toast.makeText(getActivity(), string_id, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps a type string to its help picture, and any other string gets the local rule picture.
     * type must not be null, because a switch on a null String throws NullPointerException.
     */
    public static void setRuleTypeImage(@NonNull SimpleDraweeView hostImage, @NonNull String type) {
        switch (type){
            case "Remote Rule":
                hostImage.setActualImageResource(R.drawable.pf_help_remote);
                break;
            case "Local Rule":
                hostImage.setActualImageResource(R.drawable.pf_help_local);
                break;
            case "Dynamic Rule":
                hostImage.setActualImageResource(R.drawable.pf_help_dynamic);
                break;
            default:
                hostImage.setActualImageResource(R.drawable.pf_help_local);
        }
    }

    /**
     * Host picker callback. It stores the chosen host's id, or clears it for null, and rebuilds
     * the options menu so the menu reflects the new selection.
     */
    private void selectHost(@Nullable Host host) {
        if (host != null)
            viewModel.setHostId((long) host.getId());
        else
            viewModel.setHostId(null);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Popup menu callback that updates the view model's type and the help picture. An item that
     * matches no case changes nothing, yet the method still returns true and so reports the click
     * as handled.
     */
    private boolean onRuleTypeSelected(MenuItem menuItem ){
        switch (menuItem.getItemId()) {
            case R.id.local_rule_type:
                viewModel.setType("Local Rule");
                setRuleTypeImage(ruleTypeHelpImage, "Local Rule");
                break;
            case R.id.remote_rule_type:
                viewModel.setType("Remote Rule");
                setRuleTypeImage(ruleTypeHelpImage, "Remote Rule");
                break;
            case R.id.dynamic_rule_type:
                viewModel.setType("Dynamic Rule");
                setRuleTypeImage(ruleTypeHelpImage, "Dynamic Rule");
                break;
        }
        return true;
    }

    /**
     * Needs the inflated layout. It wires the advanced icon to the bound address help and the rule
     * type row to the type popup.
     */
    private void initViews(View v) {
        popupMenuHelper = new PopupMenuHelper(getContext());
        ruleLabelLayout = v.findViewById(R.id.rule_label_layout);
        ruleLabelTitle = v.findViewById(R.id.rule_label_title);
        ruleTypeLayout = v.findViewById(R.id.rule_type_layout);
        ruleTypeTitle = v.findViewById(R.id.rule_type_title);
        boundAddressLayout = (LinearLayout) v.findViewById(R.id.bound_address_layout);
        underHelpLayout = (LinearLayout) v.findViewById(R.id.pf_under_help);
        parentLayout = (LinearLayout) v.findViewById(R.id.pf_parent_layout);
        boundAddressHelpImage = (SimpleDraweeView) v.findViewById(R.id.pf_help_bound_address_imgage_view);
        ruleTypeHelpImage = (SimpleDraweeView) v.findViewById(R.id.pf_help_image_view);
        ruleTypeAbout = v.findViewById(R.id.pf_rule_type_about);
        destinationPortLayout = (LinearLayout) v.findViewById(R.id.layoutDestinationPort);
        hostnameLayout = (TextInputLayout) v.findViewById(R.id.hostname_input_layout);
        localHostText = (TextView) v.findViewById(R.id.tvLocalHost);
        ruleTypeValue = (TextView)v.findViewById(R.id.rule_type_value);
        advancedImage = (ImageView)v.findViewById(R.id.advanced_text_view);
        advancedImage.setOnClickListener(view -> onAdvancedClicked(view));
        ruleTypeLayout.setOnClickListener(view -> showRuleTypeMenu(view));
    }

    /**
     * Treats a host as valid when HostFormatChecker can build a URI from it with a fixed user and
     * port 22, so only the host part decides the result.
     */
    private static boolean isHostValid(String host) {
        return (HostFormatChecker.buildUri(host, "root", 22) != null);
    }

    // Checks the view model's bound address; the passed text is not used
    private boolean isIpAddressValid(String host) {
        // An empty bound address counts as loopback here, so an empty field passes, and the
        // wildcard "*" is accepted directly.
        final String boundAddress = hostOrLoopback(viewModel.getBoundAddress());
        final URI uri = HostFormatChecker.buildUri(boundAddress, "root", 22);
        return ("*".equals(boundAddress) || uri != null);
    }

    /**
     * Must run before bindRuleValues and setupSaveStateWatcher, which both use these edit texts.
     * Each validator is tied to exactly one field.
     */
    private void initEditTexts(@NonNull View v) {
        localPortEdit = (MaterialEditText) v.findViewById(R.id.editForLPort);
        destinationPortEdit = (MaterialEditText) v.findViewById(R.id.editForRPort);
        hostEdit = (MaterialEditText) v.findViewById(R.id.editForHost);
        boundAddressEdit = (MaterialEditText) v.findViewById(R.id.editForBoundAddress);
        labelEdit = (MaterialEditText) v.findViewById(R.id.editForLabel);
        localPortValidator = new FieldValidator(localPortEdit);
        destinationPortValidator = new FieldValidator(destinationPortEdit);
        hostValidator = new FieldValidator(hostEdit);
        boundAddressValidator = new FieldValidator(boundAddressEdit);
        labelValidator = new FieldValidator(labelEdit);
    }

    /**
     * Tapping the about view shows or hides the rule type help picture.
     */
    private void setAboutListener() {
        ruleTypeAbout.setOnClickListener(view -> onRuleTypeAboutClicked(view));
    }

    private void onAdvancedClicked(@NonNull View view) {
        showBoundAddressHelp();
    }

    private void onRuleTypeAboutClicked(@NonNull View view) {
        toggleRuleTypeHelp();
    }

    /**
     * The popup is anchored to the title view, not to the row that was tapped.
     */
    private void showRuleTypeMenu(View view){
       popupMenuHelper.showPopupMenu(R.menu.pf_rule_type_popup_menu, ruleTypeTitle, menu -> onRuleTypeSelected(menu));
    }

    /**
     * Built in onCreate so that onCreateView can attach it to host_picker_root. The picker opens
     * in content_frame and reports each pick to selectHost.
     */
    private void  createHostPicker() {
        hostPicker = new HostPicker(getActivity(), getFragmentManager(),
                R.id.content_frame, BaseHostListFragment.FragmentKind.PortForwarding, host -> selectHost(host));
    }

    /**
     * Restores the picker's selection by loading the stored host id from the hosts database
     * adapter. It does nothing when no host has been chosen yet.
     */
    private void loadSelectedHost() {
        if (viewModel.getHostId() != null) {
            Host selectedHost = AppComponent.getInstance().getHostsDBAdapter().getApplicationModel(viewModel.getHostId());
            hostPicker.setSelectedHost(selectedHost);
        }
    }

    /**
     * Observer for the type LiveData. The new value is ignored, and the whole form is rebound from
     * the view model.
     */
    private void onRuleTypeChanged(String type) {
        bindRuleValues();
    }

    /**
     * Copies every view model value into the form. Dynamic rules hide the hostname and destination
     * port and relabel the local port, while other types show those fields. Setting text here
     * fires any FieldTextWatcher already added, and the watcher writes the same values back to the
     * view model. getType must not return null here, because both equals and the switch would
     * throw.
     */
    private void bindRuleValues() {
        String ruleType  = viewModel.getType();
        setRuleTypeImage(ruleTypeHelpImage, ruleType);
        ruleTypeValue.setText(viewModel.getType());
        localPortEdit.setHint(getString(ruleType.equals("Dynamic Rule")? R.string.hint_pf_dynamic_local : R.string.hint_local_port));
        localPortEdit.setFloatingLabelText(getString(ruleType.equals("Dynamic Rule")? R.string.port : R.string.port_from));
        localPortEdit.setText(viewModel.getLocalPortText());
        hostnameLayout.setVisibility(ruleType.equals("Dynamic Rule")? View.GONE : View.VISIBLE);
        hostnameLayout.getEditText().setText(viewModel.getHost());
        localHostText.setText(getString(ruleType.equals("Dynamic Rule")? R.string.dynamic_host : R.string.host_from));
        destinationPortLayout.setVisibility(ruleType.equals("Dynamic Rule")? View.GONE : View.VISIBLE);
        destinationPortEdit.setHint(getString(R.string.hint_dest_port));
        destinationPortEdit.setFloatingLabelText(getString(R.string.port_to));
        destinationPortEdit.setText(viewModel.getRemotePortText());
        boundAddressEdit.setText(viewModel.getBoundAddress());
        labelEdit.setText(viewModel.getLabel());

    }

    /**
     * Runs the same checks as isRuleValid but shows messages. A missing host shows a toast and
     * returns at once. Within one field, && stops at the first failed check, so the field shows
     * one message. Each field is checked before it is combined with the earlier result, so every
     * field still shows its error when an earlier one has failed.
     */
    private boolean validateAndNotify() {
        if (viewModel.getHostId() == null) {
            showToast(R.string.toast_incorrect_chosen_host);
            return false;
        }

        // The anonymous validator accepts null and treats it like an empty string.
        final Validator notEmptyValidator = new Validator<String>() {
            @Override
            public boolean validate(@Nullable String text) {
                return isNotEmpty(text);
            }

            private boolean isNotEmpty(@Nullable String text) {
                return !TextUtils.isEmpty(text);
            }
        };

        final Validator portValidator = new Validator<String>() {
            @Override
            public boolean validate(String text) {
                return isValidPort(text);
            }

            private boolean isValidPort(String text) {
                return HostFormatChecker.isValidPort(text);
            }
        };

        // The host check shows its errors and takes part in the result
        boolean isHostCorrect = viewModel.getType().equals("Dynamic Rule") || (hostValidator.validate(R.string.required_field, notEmptyValidator) && hostValidator.validate(R.string.error_incorrect_format, host -> isHostValid(host)));

        // For example, with an empty local port only the required-field message appears, because
        // && skips the port format check.
        boolean isCorrect = localPortValidator.validate(R.string.required_field, notEmptyValidator) && localPortValidator.validate(R.string.error_incorrect_port, portValidator) && isHostCorrect;

        if (!viewModel.getType().equals("Dynamic Rule")) {
            boolean isDestinationPortCorrect = destinationPortValidator.validate(R.string.required_field, notEmptyValidator) && destinationPortValidator.validate(R.string.error_incorrect_port, portValidator);
            isCorrect = isDestinationPortCorrect && isCorrect;
        }

        // Local and dynamic rules check the bound address, while remote rules skip that check.
        if (!viewModel.getType().equals("Remote Rule")) {
            isCorrect = boundAddressValidator.validate(R.string.error_incorrect_format, host -> isIpAddressValid(host)) && isCorrect;
        }
        return isCorrect;
    }

    /**
     * Save is disabled whenever the silent check fails, so no error text appears while the user
     * types.
     */
    @Override
    public boolean isSaveDisabled() {
        return !isRuleValid();
    }

    /**
     * Adds one watcher to each of the five fields. Each watcher copies its field into the view
     * model and rebuilds the options menu on every change.
     */
    @Override
    public void setupSaveStateWatcher() {
        localPortEdit.addTextChangedListener(new FieldTextWatcher(localPortEdit));
        destinationPortEdit.addTextChangedListener(new FieldTextWatcher(destinationPortEdit));
        hostEdit.addTextChangedListener(new FieldTextWatcher(hostEdit));
        boundAddressEdit.addTextChangedListener(new FieldTextWatcher(boundAddressEdit));
        labelEdit.addTextChangedListener(new FieldTextWatcher(labelEdit));
    }

    /**
     * Mirrors validateAndNotify but calls isValid, which takes no message. It needs a chosen host
     * and a valid local port in all cases. It also needs a valid host and destination port unless
     * the rule is dynamic, and an acceptable bound address unless the rule is remote.
     */
    private boolean isRuleValid () {
        if (viewModel.getHostId() == null)
            return false;

        final Validator notEmptyValidator = new Validator<String>() {
            @Override
            public boolean validate(@Nullable String text) {
                return isNotEmpty(text);
            }

            private boolean isNotEmpty(@Nullable String text) {
                return !TextUtils.isEmpty(text);
            }
        };
        final Validator portValidator = new Validator<String>() {
            @Override
            public boolean validate(String text) {
                return isValidPort(text);
            }

            private boolean isValidPort(String text) {
                return HostFormatChecker.isValidPort(text);
            }
        };

        boolean isHostCorrect = viewModel.getType().equals("Dynamic Rule") || (hostValidator.isValid(notEmptyValidator) && hostValidator.isValid(host -> isHostValid(host)));

        boolean isCorrect = localPortValidator.isValid(notEmptyValidator) && localPortValidator.isValid(portValidator) && isHostCorrect;

        if (!viewModel.getType().equals("Dynamic Rule")) {
            boolean isDestinationPortCorrect = destinationPortValidator.isValid(notEmptyValidator) && destinationPortValidator.isValid(portValidator);
            isCorrect = isDestinationPortCorrect && isCorrect;
        }

        if (!viewModel.getType().equals("Remote Rule")) {
            isCorrect = boundAddressValidator.isValid(host -> isIpAddressValid(host)) && isCorrect;
        }
        return isCorrect;
    }


    /**
     * Normalizes view model values: missing or non-positive ports become 0, and an empty host or
     * bound address becomes loopback. When editing, it copies them onto ruleModel but leaves the
     * host and remote port unchanged for dynamic rules. When creating, it writes the normalized
     * addresses back into the view model and returns its rule. The host id must already be set,
     * because intValue is called on it.
     */
    private RuleDBModel buildRule() {
        int localPort = positiveOrDefault(viewModel.getLocalPort());
        int remotePort = positiveOrDefault(viewModel.getRemotePort());
        final String host = hostOrLoopback(viewModel.getHost());
        final String boundAddress = hostOrLoopback(viewModel.getBoundAddress());
        String localLabel = viewModel.getLabel();

        if (ruleModel != null) {
            ruleModel.setType(viewModel.getType());
            ruleModel.setHostId(viewModel.getHostId().intValue());
            ruleModel.setLocalPort(localPort);
            if (!viewModel.getType().equals("Dynamic Rule")) {
                ruleModel.setHost(host);
                ruleModel.setRemotePort(remotePort);
            }
            ruleModel.setBoundAddress(boundAddress);
            ruleModel.setLabel(localLabel);
            return ruleModel;
        } else {
            viewModel.setHost(host);
            viewModel.setBoundAddress(boundAddress);
            return viewModel.getRule();
        }
    }

    /**
     * If a SQLiteConstraintException reaches the catch, a toast reports that the rule already
     * exists and the screen stays open. That includes the exceptions thrown here when the insert
     * returns an id below 1 or the update returns less than 1. Nothing is saved when validation
     * fails.
     */
    @Override
    protected void saveItem() {
        try {
            if (!validateAndNotify()) return;
            if (ruleModel == null) {
                final RuleDBModel newRule = buildRule();
                final long id = AppComponent.getInstance().getPFApiAdapter().postItem(newRule);
                if (id < 1) throw new SQLiteConstraintException();
                // After a successful insert, the rule holds its new id and ruleModel points to it.
                newRule.setIdInDatabase(id);
                ruleModel = newRule;
                AppComponent.getInstance().getSyncServiceHelper().startFullSync();
                getFragmentManager().popBackStack();
            } else {
                ruleModel = buildRule();
                final long id = ruleModel.getIdInDatabase();
                // Disconnects every running port forwarding session whose id equals the rule's
                // database id before the update is written. The Integer is unboxed and widened to
                // long for the comparison.
                for (Integer portForwardingSessionId : SessionManager.getInstance().getPFSessionsIds()) {
                    if (portForwardingSessionId == id) {
                        SessionManager.getInstance().disconnectPFSession(id);
                    }
                }
                if (AppComponent.getInstance().getPFApiAdapter().putItem(ruleModel) < 1) throw new SQLiteConstraintException();
                AppComponent.getInstance().getSyncServiceHelper().startFullSync();
                getFragmentManager().popBackStack();
            }
        } catch(SQLiteConstraintException ex) {
            showToast(R.string.toast_this_rule_has_already_existed);
        }
    }

    /**
     * Title resource: the create text while ruleModel is null, and the edit text once it is set.
     */
    @Override
    public int getItemType() {
        if (ruleModel == null) {
            return R.string.create_new_rule;
        }
        return R.string.edit_pf_rule;
    }

    /**
     * Computes the target height at scale 800 first, then collapses or expands depending on
     * whether the picture is shown, passing 500 to the animation helper. After an expand, a
     * pre-draw listener rescales the picture before the next frame. It removes itself first, so it
     * runs only once.
     */
    public void toggleRuleTypeHelp() {
        int scaleValue = scaleViewHeight(ruleTypeHelpImage, 800f);
        if(ruleTypeHelpImage.isShown()) {
            ViewAnimationHelper.collapse(ruleTypeHelpImage, underHelpLayout, parentLayout, scaleValue, 500);
        } else {
            ViewAnimationHelper.expand(ruleTypeHelpImage, underHelpLayout, parentLayout, scaleValue, 500);
            ruleTypeHelpImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ruleTypeHelpImage.getViewTreeObserver().removeOnPreDrawListener(this);
                    scaleViewHeight(ruleTypeHelpImage, 800f);
                    return true;
                }
            });
        }
    }

    /**
     * Negates the picker's hideHostList result and returns it as the back-press answer.
     */
    public boolean isBackConsumed(){
        return !hostPicker.hideHostList();
    }

    /**
     * Loads the bound address picture and adds a pre-draw listener that removes itself after one
     * run and rescales the picture at scale 430.
     */
    public void showBoundAddressHelp() {
        boundAddressHelpImage.setActualImageResource(R.drawable.pf_help_bound_address);
        boundAddressHelpImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                boundAddressHelpImage.getViewTreeObserver().removeOnPreDrawListener(this);
                scaleViewHeight(boundAddressHelpImage, 430f);
                return true;
            }
        });

        // The height is computed before the toggle, and the shown state decides between collapse
        // and expand, as in toggleRuleTypeHelp.
        int scaleValue = scaleViewHeight(boundAddressHelpImage, 430f);
        if(boundAddressHelpImage.isShown()) {
            ViewAnimationHelper.collapse(boundAddressHelpImage, boundAddressLayout, parentLayout, scaleValue, 500);
        } else {
            ViewAnimationHelper.expand(boundAddressHelpImage, boundAddressLayout, parentLayout, scaleValue, 500);
        }
    }

    /**
     * Runs before onCreateView. The view model is scoped to this fragment through
     * ViewModelProviders. The rule in the arguments is loaded into it, and the host picker is
     * created here because onCreateView attaches it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(PortForwardingRuleViewModel.class);
        if (getArguments() != null) {
            if (getArguments().containsKey("bundle_pf_key")) {
                ruleModel = getArguments().getParcelable("bundle_pf_key");
                viewModel.setRule(ruleModel);
            }
        }
        createHostPicker();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(boundAddressHelpImage.isShown()) {
            boundAddressHelpImage.setVisibility(View.GONE);
        }
        if(ruleTypeHelpImage.isShown()) {
            ruleTypeHelpImage.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters here. The picker is attached and its host restored first. Views and edit texts
     * are found before the type observer is added and before bindRuleValues fills the form, since
     * both use them. The result is wrapped in the scrolling background layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.port_forwarding_create_fragment, container, false);
        hostPicker.attachTo((ViewGroup)v.findViewById(R.id.host_picker_root));
        loadSelectedHost();
        initViews(v);
        setAboutListener();
        initEditTexts(v);
        viewModel.getTypeData().observe(this, this::onRuleTypeChanged);
        bindRuleValues();
        return wrapContent(v, R.layout.base_scroll_fragment_with_bg, R.dimen.layout_util_no_top_margin);
    }

    /**
     * Copies one edit text into the view model. The view passed to the constructor decides which
     * setter runs.
     */
    private class FieldTextWatcher implements TextWatcher {
        private View view;
        private FieldTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Rebuilds the menu on every change, so isSaveDisabled is checked against the current
            // text.
            getActivity().invalidateOptionsMenu();
            if(view == localPortEdit) {
                // Empty or unparsable port text leaves the previous port in the view model. For
                // example, clearing 8080 keeps 8080 stored, and "80a" is ignored. Validation still
                // reads the field text itself.
                if(!TextUtils.isEmpty(localPortEdit.getText())) {
                    try {
                        viewModel.setLocalPort(Integer.parseInt(localPortEdit.getText().toString()));
                    } catch (NumberFormatException ignored) {
                    }
                }
            } else if(view == destinationPortEdit) {
                if(!TextUtils.isEmpty(destinationPortEdit.getText())) {
                    try {
                        viewModel.setRemotePort(Integer.parseInt(destinationPortEdit.getText().toString()));
                    } catch (NumberFormatException ignored) {
                    }
                }
            } else if(view == hostEdit) {
                // Host, bound address and label are copied exactly as typed, including empty
                // strings.
                viewModel.setHost(hostEdit.getText().toString());
            } else if(view == boundAddressEdit) {
                viewModel.setBoundAddress(boundAddressEdit.getText().toString());
            } else if(view == labelEdit) {
                viewModel.setLabel(labelEdit.getText().toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) { }
    }
}
