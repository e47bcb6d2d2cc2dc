/*
 * Shows the chained-host header for a host being edited and opens a ChainingHostsEditFragment to
 * change that chain. With a premium account and premium availability, initViews attaches
 * HostLayoutClickListener to the container and onEditButtonClick to the button; otherwise the
 * button gets OpenOnboardingClickListener and the container gets no listener. The caller must
 * supply the FragmentManager, the host string, the edited Host and the initial chain through the
 * setters before any click, because openChainingHostEditor reads all of them. setEnabled later
 * replaces the click wiring based only on its flag, without checking premium.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.chaining.ChainingHostsEditFragment;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;

public class ChainingHostsEditorLayout extends ConstraintLayout {
    private TextView hostTextView;
    private Context context;
    private ConstraintLayout container;
    private FragmentManager fragmentManager;
    private ChainingHost chainingHost;
    private Host editedHost;
    private String host;
    private TextView premiumTitle;
    private ImageButton chainingHostsButton;
    private ChainingHostsEditFragment.OnChainHostSavedListener chainHostSavedListener;

    public ChainingHostsEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ChainingHostsEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public ChainingHostsEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * The chain is kept as the text view's tag; with null only the text is cleared, and any
     * earlier tag stays.
     */
    private void showChainingHost(ChainingHost chainingHost) {
        if (chainingHost != null) {
            hostTextView.setText(chainingHost.getHeader());
            hostTextView.setTag(chainingHost);
        } else {
            hostTextView.setText("");
        }
    }

    private void initViews() {
        container = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.chaining_hosts_editor_item_layout, this);
        hostTextView = container.findViewById(R.id.ssh_chaining_hosts_text_view);
        premiumTitle = container.findViewById(R.id.premium_title);
        chainingHostsButton = container.findViewById(R.id.ssh_chaining_hosts_button);

        if (AppSettings.getInstance().isPremiumAccount() && AppSettings.getInstance().isPremiumAvailable()) {
            premiumTitle.setVisibility(GONE);
            container.setOnClickListener(new HostLayoutClickListener(this));
            chainingHostsButton.setOnClickListener(this::onEditButtonClick);
            hostTextView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_text_color));
            chainingHostsButton.setBackgroundResource(R.drawable.circle_btn_selector);
        } else {
            premiumTitle.setVisibility(VISIBLE);
            chainingHostsButton.setOnClickListener(new OpenOnboardingClickListener(this));
            hostTextView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_inactive_text_color));
            chainingHostsButton.setBackgroundResource(R.drawable.circle_btn_inactive);
        }
    }

    /**
     * The saved-chain listener is optional; when it is null, the result is only kept in this view.
     */
    void storeChainingHost(ChainingHost chainingHost) {
        this.chainingHost = chainingHost;
        if (chainHostSavedListener != null) {
            chainHostSavedListener.onChainHostSaved(chainingHost);
        }
    }

    /** Hands each saved chain on to the host editor, which stores it with the host. */
    public void setOnChainHostSavedListener(ChainingHostsEditFragment.OnChainHostSavedListener listener) {
        chainHostSavedListener = listener;
    }

    private void openChainingHostEditor() {
        // A null or empty host makes every open request return here without effect, so setHost
        // must be called first.
        if (TextUtils.isEmpty(host)) {
            return;
        }

        // A new ChainingHost is created on the first open and kept, so the editor always receives
        // a non-null chain and later opens reuse the same object.
        if (chainingHost == null) {
            chainingHost = new ChainingHost();
        }

        ChainingHostsEditFragment fragment = ChainingHostsEditFragment.newInstance(host, chainingHost, editedHost);
        // A saved result replaces the stored chainingHost and goes to the listener. The shown text
        // is refreshed only through setChainingHost.
        fragment.setOnChainHostSavedListener(new ChainingHostSavedListener(this));
        // Needs setFragmentManager beforehand; the editor replaces whatever is in content_frame
        // and goes on the back stack, so Back returns to this screen.
        fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack((String) null)
                .commit();
    }

    void onContainerClick(View v) {
        openChainingHostEditor();
    }

    /**
     * Requires the button's context to be an Activity, since it is cast directly; the value 102 is
     * passed as the request code to OnboardingActivity.start.
     */
    static void openOnboarding(View onboardingButton) {
        Activity activity = (Activity) onboardingButton.getContext();
        OnboardingActivity.start(activity, 102);
    }

    private void onEditButtonClick(View v) {
        openChainingHostEditor();
    }

    void onHostLayoutClick(View v) {
        openChainingHostEditor();
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Unlike storeChainingHost, this also refreshes the shown header and does not notify the
     * listener.
     */
    public void setChainingHost(ChainingHost chainingHost) {
        this.chainingHost = chainingHost;
        showChainingHost(chainingHost);
    }

    public void setEditedHost(Host editedHost) {
        this.editedHost = editedHost;
    }

    /**
     * Reapplies colours and listeners on every call. Disabling removes both listeners so taps do
     * nothing; enabling installs ChainingContainerClickListener and ChainingButtonClickListener
     * even without premium, replacing the onboarding listener set in initViews.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            hostTextView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_text_color));
            chainingHostsButton.setBackgroundResource(R.drawable.circle_btn_selector);
            container.setOnClickListener(new ChainingContainerClickListener(this));
            chainingHostsButton.setOnClickListener(new ChainingButtonClickListener(this));
        } else {
            hostTextView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_inactive_text_color));
            chainingHostsButton.setBackgroundResource(R.drawable.circle_btn_inactive);
            container.setOnClickListener(null);
            chainingHostsButton.setOnClickListener(null);
        }
    }

    public void setHost(String host) {
        this.host = host;
    }

    void onChainingButtonClick(View v) {
        openChainingHostEditor();
    }
}
