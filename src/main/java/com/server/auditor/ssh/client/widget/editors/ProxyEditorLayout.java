/*
 * Lets the user attach, change or detach the proxy on the SSH properties being edited, and shows a
 * proxy inherited from a group as a hint. Editing is only wired up when both the base and extended
 * feature flags are on; otherwise a premium title is shown and only the attach button responds.
 * Attaching opens ProxyEditFragment in the content frame, and the new proxy returns through
 * onProxyCreated. Detaching clears the config's proxy and, when a group is set, reloads that
 * group's proxy as a hint. setConfig and setFragmentManager must be called before any click.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.proxy.ProxyEditFragment;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.utils.animation.CardFlipAnimation;
import com.server.auditor.ssh.client.utils.hosts.HostUtils;

public class ProxyEditorLayout extends ConstraintLayout {
    private TextView proxyTextView;
    private TextView proxyFieldLabel;
    private TextView premiumTitle;

    private ConstraintLayout root;

    private ConstraintLayout sshProxyLayout;
    private RelativeLayout flipAnimationLayout;
    private ImageButton detachButton;
    private ImageButton attachButton;

    private FragmentManager fragmentManager;

    private final Context context;

    /**
     * Properties under edit; non-forced setProxy calls write the proxy here, so it must be set
     * before such calls or any click.
     */
    private SshProperties config;

    /**
     * Told whether a proxy is present each time a non-forced setProxy call changes the config.
     */
    private ProxyEnabledListener proxyEnabledListener;

    /**
     * Group whose stored SSH properties supply the inherited proxy after a detach; when null,
     * nothing is reloaded.
     */
    private GroupDBModel group;

    public ProxyEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ProxyEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public ProxyEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * A single instance serves the row, the attach button and the detach button, and dispatches on
     * the clicked view's id.
     */
    private class ButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.ssh_attach_proxy_button:
                case R.id.ssh_proxy_layout:
                    showProxyEditFragment();
                    break;
                case R.id.ssh_detach_proxy_button:
                    // The non-forced null call clears the config's proxy, flips the buttons back
                    // with animation and tells the listener false; the group's proxy is then
                    // loaded only as a hint.
                    setProxy(null, false, true);
                    if (group != null)
                        loadProxyFromHost();
                    break;
            }
        }
    }

    /**
     * A null proxy is ignored, so the current attachment stays as it was; otherwise the proxy is
     * stored in the config with animation.
     */
    void onProxyCreated(Proxy proxy) {
        if (proxy != null) {
            setProxy(proxy, false, true);
        }
    }

    /**
     * With animation, the card flip runs between the attach and detach buttons, reversed when
     * there is no proxy. Without animation, only a present proxy changes visibility, showing
     * detach and hiding attach; a null proxy leaves the buttons as they are.
     */
    private void updateProxyViews (Proxy proxy, boolean animate) {
        if (animate) {
            CardFlipAnimation flipAnimation = new CardFlipAnimation(attachButton, detachButton);

            if (proxy == null) {
                flipAnimation.reverse();
            }

            flipAnimationLayout.startAnimation(flipAnimation);
        } else if (proxy != null){
            attachButton.setVisibility(View.GONE);
            detachButton.setVisibility(View.VISIBLE);
        }
    }

    static void openOnboarding(View v) {
        // Needs a view whose context is an Activity, because the cast fails otherwise; passes a
        // fixed request code.
        OnboardingActivity.start((Activity) v.getContext(), 103);
    }

    private void initViews() {
        root = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.proxy_editor_item_layout, this);

        sshProxyLayout = (ConstraintLayout) root.findViewById(R.id.ssh_proxy_layout);
        proxyFieldLabel = (TextView) root.findViewById(R.id.proxy_field_label);
        proxyTextView = (TextView) root.findViewById(R.id.ssh_proxy_text_view);
        premiumTitle = (TextView) root.findViewById(R.id.premium_title);

        flipAnimationLayout = (RelativeLayout) root.findViewById(R.id.ssh_flip_animation_proxy_layout);
        attachButton = (ImageButton) root.findViewById(R.id.ssh_attach_proxy_button);
        detachButton = (ImageButton) root.findViewById(R.id.ssh_detach_proxy_button);

        AppSettings appSettings = AppSettings.getInstance();

        // Both flags must be on; if either is off, the locked branch below runs.
        if (appSettings.isBaseFeatureEnabled() && appSettings.isExtendedFeatureEnabled()) {

           premiumTitle.setVisibility(GONE);

           proxyFieldLabel.setHintTextColor(ContextCompat.getColor(getContext(),
                   R.color.label_like_hint_text_color));
           attachButton.setBackgroundResource(R.drawable.circle_btn_selector);

           ButtonClickListener listener = new ButtonClickListener();

           sshProxyLayout.setOnClickListener(listener);
           attachButton.setOnClickListener(listener);
           detachButton.setOnClickListener(listener);

        } else {
            premiumTitle.setVisibility(VISIBLE);

            attachButton.setBackgroundResource(R.drawable.circle_btn_inactive);
            proxyFieldLabel.setHintTextColor(ContextCompat.getColor(getContext(),
                    R.color.label_like_hint_inactive_text_color));
            // In the locked state only the attach button gets a listener; the row and the detach
            // button stay inert.
            attachButton.setOnClickListener(AddProxyClickListener.INSTANCE);
        }
    }

    private void loadProxyFromHost() {
        // Looks up the SSH properties stored for the group's database id and routes their proxy
        // through setMergeProxy, so it is shown only when the config has no proxy of its own.
        setMergeProxy(HostUtils.getSshProperties(Long.valueOf(group.getIdInDatabase())).getProxy());
    }

    public void setFragmentManager(FragmentManager fm, GroupDBModel group) {
        this.fragmentManager = fm;
        this.group = group;
    }

    protected void showProxyEditFragment() {
        // The editor is prefilled with the config's current proxy, which may be null; config must
        // have been set.
        ProxyEditFragment fragment = ProxyEditFragment.newInstance(config.getProxy());
        fragment.setOnCreateProxyListener(new ProxyCreatedListener(this));
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack((String) null)
                .commit();
    }

    public boolean hasProxy() {
        return config != null && config.getProxy() != null;
    }

    public void setConfig(SshProperties config) {
        this.config = config;
    }

    /**
     * An own proxy in the config takes priority, so an inherited one is dropped; otherwise the
     * inherited proxy is applied as forced and without animation, which sets only the hint.
     */
    public void setMergeProxy(Proxy proxy) {
        if (config != null && config.getProxy() != null) {
            return;
        }
        setProxy(proxy, true, false );
    }

    public void setOnProxyEnabledListener(ProxyEnabledListener listener) {
        this.proxyEnabledListener = listener;
    }

    public void setProxy(Proxy proxy, boolean forced, boolean animate) {
        // Forced with a proxy touches only the hint, leaving the text and the config unchanged.
        // For host h and port 22 the hint is h:22; a port of 0 or below gives just h.
        if (forced && proxy != null) {

            String proxyStr = proxy.getHost();
            if (proxy.getPort() > 0) {
                proxyStr += ":" + proxy.getPort();
            }
            proxyTextView.setHint(proxyStr);
        } else {
            proxyTextView.setHint("");
            // A forced call with a null proxy also reaches this branch, but it skips the config
            // write and the listener, and only resets the text and the buttons.
            if (!forced) {
                config.setProxy(proxy);

                if (proxyEnabledListener != null) {
                    proxyEnabledListener.onProxyEnabled(proxy != null);
                }
            }

            if (proxy != null) {

                String proxyStr = proxy.getHost();
                if (proxy.getPort() > 0) {
                    proxyStr += ":" + proxy.getPort();
                }
                proxyTextView.setText(proxyStr);

                // Keeps the Proxy object on the view next to its displayed string.
                proxyTextView.setTag(proxy);
            } else {
                proxyTextView.setText("");
            }

            updateProxyViews(proxy, animate);
        }
    }

    public void setVisibilityProxyLayout(int visibility){
        // root is this layout itself, as returned by the attaching inflate, so this sets the
        // visibility of the whole editor.
        root.setVisibility(visibility);
    }

    public interface ProxyEnabledListener {
        void onProxyEnabled(boolean enabled);
    }

}
