/*
 * Fills the connection details layout from seven bound values. Each setter stores its value, sets
 * its bit in mDirtyFlags and schedules a rebind; executeBindings later reads and clears the flags
 * under the lock, recomputes only the text and visibility whose inputs changed, and writes them to
 * the views. The item value is also observed, so a change to one of its fields marks just that
 * field's bit and refreshes only its row. Bit 0x1000 stands for a full rebind and is part of every
 * mask tested, so invalidateAll, which the constructor calls, makes the first pass fill every
 * view.
 */
package com.server.auditor.ssh.client.bindings;

import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.server.auditor.ssh.client.fragments.history.HistoryDetailsFragment;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.utils.PasswordFormatter;

public class ConnectionDetailsBindingImpl extends ConnectionDetailsBinding  {

    /**
     * With no included layouts and no id table, mapBindings locates all 27 views by their binding
     * index alone.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // bit 0: item, 1: visible, 2: remoteProperties, 3: title, 4: subtitle, 6: connection,
    // bits 7-11: item fields, bit 12: full rebind
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    private final android.widget.ScrollView scrollView;
    @NonNull
    private final android.widget.TextView descriptionText;
    @NonNull
    private final android.widget.LinearLayout portRow;
    @NonNull
    private final android.widget.TextView portValue;
    @NonNull
    private final android.widget.LinearLayout userRow;
    @NonNull
    private final android.widget.TextView userValue;
    @NonNull
    private final android.widget.LinearLayout passwordRow;
    @NonNull
    private final android.widget.TextView passwordValue;
    @NonNull
    private final android.widget.LinearLayout proxyRow;
    @NonNull
    private final android.widget.TextView proxyValue;
    @NonNull
    private final android.widget.LinearLayout noteRow;
    @NonNull
    private final android.widget.TextView noteValue;
    @NonNull
    private final android.widget.LinearLayout nameRow;
    /**
     * ipRow and ipValue show the item's relative date.
     */
    @NonNull
    private final android.widget.LinearLayout ipRow;
    @NonNull
    private final android.widget.TextView ipValue;
    /**
     * fingerprintRow and fingerprintValue show the item's time.
     */
    @NonNull
    private final android.widget.LinearLayout fingerprintRow;
    @NonNull
    private final android.widget.TextView fingerprintValue;
    /**
     * headerValue shows the item's status, while headerRow and headerText show its error message.
     */
    @NonNull
    private final android.widget.TextView headerValue;
    @NonNull
    private final android.widget.LinearLayout headerRow;
    @NonNull
    private final android.widget.TextView headerText;
    @NonNull
    private final android.widget.TextView nameValue;
    @NonNull
    private final android.widget.TextView moshCommandValue;
    @NonNull
    private final android.widget.LinearLayout moshRow;
    @NonNull
    private final android.widget.TextView hostValue;
    @NonNull
    private final android.widget.LinearLayout localPathRow;
    @NonNull
    private final android.widget.TextView localPathValue;

    /**
     * Collects the 27 bound views under root into an array indexed by binding index, then hands it
     * to the private constructor.
     */
    public ConnectionDetailsBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 27, sIncludes, sViewsWithIds));
    }
    private ConnectionDetailsBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Index 4 is the container passed to the superclass; the 1 is the count of observed
        // fields, matching the single slot that setItem registers.
        super(bindingComponent, root, 1
            , (android.widget.LinearLayout) bindings[4]
            );
        this.scrollView = (android.widget.ScrollView) bindings[0];
        // Each tag is cleared once its view has been captured, leaving the tag empty.
        this.scrollView.setTag(null);
        this.descriptionText = (android.widget.TextView) bindings[1];
        this.descriptionText.setTag(null);
        this.portRow = (android.widget.LinearLayout) bindings[10];
        this.portRow.setTag(null);
        this.portValue = (android.widget.TextView) bindings[11];
        this.portValue.setTag(null);
        this.userRow = (android.widget.LinearLayout) bindings[12];
        this.userRow.setTag(null);
        this.userValue = (android.widget.TextView) bindings[13];
        this.userValue.setTag(null);
        this.passwordRow = (android.widget.LinearLayout) bindings[14];
        this.passwordRow.setTag(null);
        this.passwordValue = (android.widget.TextView) bindings[15];
        this.passwordValue.setTag(null);
        this.proxyRow = (android.widget.LinearLayout) bindings[16];
        this.proxyRow.setTag(null);
        this.proxyValue = (android.widget.TextView) bindings[17];
        this.proxyValue.setTag(null);
        this.noteRow = (android.widget.LinearLayout) bindings[18];
        this.noteRow.setTag(null);
        this.noteValue = (android.widget.TextView) bindings[19];
        this.noteValue.setTag(null);
        this.nameRow = (android.widget.LinearLayout) bindings[2];
        this.nameRow.setTag(null);
        this.ipRow = (android.widget.LinearLayout) bindings[20];
        this.ipRow.setTag(null);
        this.ipValue = (android.widget.TextView) bindings[21];
        this.ipValue.setTag(null);
        this.fingerprintRow = (android.widget.LinearLayout) bindings[22];
        this.fingerprintRow.setTag(null);
        this.fingerprintValue = (android.widget.TextView) bindings[23];
        this.fingerprintValue.setTag(null);
        this.headerValue = (android.widget.TextView) bindings[24];
        this.headerValue.setTag(null);
        this.headerRow = (android.widget.LinearLayout) bindings[25];
        this.headerRow.setTag(null);
        this.headerText = (android.widget.TextView) bindings[26];
        this.headerText.setTag(null);
        this.nameValue = (android.widget.TextView) bindings[3];
        this.nameValue.setTag(null);
        this.moshCommandValue = (android.widget.TextView) bindings[5];
        this.moshCommandValue.setTag(null);
        this.moshRow = (android.widget.LinearLayout) bindings[6];
        this.moshRow.setTag(null);
        this.hostValue = (android.widget.TextView) bindings[7];
        this.hostValue.setTag(null);
        this.localPathRow = (android.widget.LinearLayout) bindings[8];
        this.localPathRow.setTag(null);
        this.localPathValue = (android.widget.TextView) bindings[9];
        this.localPathValue.setTag(null);
        this.container.setTag(null);
        // Ties this binding to root, then invalidateAll sets the full-rebind bit so the first pass
        // fills every view.
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Replaces any pending bits with the full-rebind bit rather than or-ing it in; since 0x1000 is
     * inside every mask in executeBindings, the next pass still recomputes every value.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1000L;
        }
        requestRebind();
    }

    /**
     * Reads under the same lock that executeBindings uses to clear the flags, so a change set on
     * another thread is not missed.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Routes a value by its bindable variable id to the typed setter. A wrongly typed object fails
     * the cast with ClassCastException, while null passes any cast; an unknown id returns false
     * and changes no state.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (2 == variableId) {
            setVisible((Boolean) variable);
        }
        else if (7 == variableId) {
            setItem((com.server.auditor.ssh.client.fragments.history.HistoryDetailsFragment.DetailsModel) variable);
        }
        else if (11 == variableId) {
            setRemoteProperties((com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties) variable);
        }
        else if (5 == variableId) {
            setTitle((String) variable);
        }
        else if (6 == variableId) {
            setSubtitle((String) variable);
        }
        else if (4 == variableId) {
            setProperties((com.server.auditor.ssh.client.models.properties.ConnectionProperties) variable);
        }
        else if (10 == variableId) {
            setConnection((com.server.auditor.ssh.client.models.connections.Connection) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Bit 0x2 is read only by the moshRow step; notifyPropertyChanged informs listeners on this
     * binding, and requestRebind schedules executeBindings.
     */
    @Override
    public void setVisible(@Nullable Boolean visible) {
        this.visible = visible;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    /**
     * updateRegistration must come first: it moves observation in slot 0 from the old item to the
     * new one, so the new item's field changes reach onFieldChange. Bit 0x1 is in every item mask,
     * so replacing the item refreshes all item-driven rows.
     */
    @Override
    public void setItem(@Nullable com.server.auditor.ssh.client.fragments.history.HistoryDetailsFragment.DetailsModel item) {
        updateRegistration(0, item);
        this.item = item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }
    /**
     * Bit 0x4 drives the port, user, password, proxy and local path rows together.
     */
    @Override
    public void setRemoteProperties(@Nullable com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties remoteProperties) {
        this.remoteProperties = remoteProperties;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }
    /**
     * Bit 0x8 refreshes nameRow and nameValue.
     */
    @Override
    public void setTitle(@Nullable String title) {
        this.title = title;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    /**
     * Bit 0x10 refreshes noteRow and noteValue.
     */
    @Override
    public void setSubtitle(@Nullable String subtitle) {
        this.subtitle = subtitle;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }
    @Override
    public void setProperties(@Nullable ConnectionProperties properties) {
        this.properties = properties;
    }
    /**
     * Bit 0x40 drives the host text, the mosh server command and the container visibility.
     */
    @Override
    public void setConnection(@Nullable Connection connection) {
        this.connection = connection;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }

    /**
     * Only local field 0, the item registered in setItem, is observed; any other slot returns
     * false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeItem((com.server.auditor.ssh.client.fragments.history.HistoryDetailsFragment.DetailsModel) object, fieldId);
        }
        return false;
    }
    /**
     * Turns a changed field id into its own dirty bit so executeBindings touches only that row: 9
     * to 0x80 (title), 8 to 0x100 (relative date), 12 to 0x200 (time), 13 to 0x400 (status), 3 to
     * 0x800 (error message), and 0, the whole object, to 0x1, which refreshes every item row.
     * Returning true makes the base class schedule a rebind; other ids return false and change
     * nothing.
     */
    private boolean onChangeItem(com.server.auditor.ssh.client.fragments.history.HistoryDetailsFragment.DetailsModel ItemObj, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 9) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == 8) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == 12) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        else if (fieldId == 13) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        else if (fieldId == 3) {
            synchronized(this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        return false;
    }

    /**
     * Swaps the flags out under the lock first, so bits set while this pass runs are kept for the
     * next pass, then snapshots the fields into locals so every step of one pass sees the same
     * values.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.Boolean visible = this.visible;
        HistoryDetailsFragment.DetailsModel item = this.item;
        ConnectionRemoteProperties remoteProperties = this.remoteProperties;
        java.lang.String title = this.title;
        java.lang.String subtitle = this.subtitle;
        Connection connection = this.connection;

        // visible ? View.VISIBLE : View.GONE
        int moshRowVisibility = 0;
        // Example: setVisible(null) sets 0x2; safeUnbox turns null into false, so moshRow becomes
        // GONE.
        if ((dirtyFlags & 0x1002L) != 0) {
            boolean visibleValue = ViewDataBinding.safeUnbox(visible);
            if (visibleValue) {
                    dirtyFlags |= 0x4000000L;
            }
            else {
                    dirtyFlags |= 0x2000000L;
            }
            moshRowVisibility = visibleValue ? View.VISIBLE : View.GONE;
        }

        java.lang.String itemErrorMessage = null;
        java.lang.String itemStatus = null;
        java.lang.CharSequence itemTitle = null;
        java.lang.String itemRelativeDate = null;
        java.lang.String itemTime = null;
        int errorRowVisibility = 0;
        int relativeDateRowVisibility = 0;
        int timeRowVisibility = 0;
        // 0x1f81 is the item bit, the five item-field bits and the full-rebind bit combined, and
        // each inner test narrows to one field. Example: a title-only change sets 0x80, which hits
        // 0x1081 but none of 0x1401, 0x1801, 0x1101 or 0x1201, so only the title is reread.
        if ((dirtyFlags & 0x1f81L) != 0) {
            // With item null every value stays null, which clears the texts and hides the rows
            // below.
            if ((dirtyFlags & 0x1401L) != 0 && item != null) {
                itemStatus = item.getStatus();
            }
            if ((dirtyFlags & 0x1081L) != 0 && item != null) {
                itemTitle = item.getTitle();
            }
            if ((dirtyFlags & 0x1801L) != 0) {
                if (item != null) {
                    itemErrorMessage = item.getErrorMessage();
                }
                // TextUtils.isEmpty treats null and the empty string alike, so the error row shows
                // only for a non-empty message.
                boolean hasErrorMessage = !TextUtils.isEmpty(itemErrorMessage);
                if (hasErrorMessage) {
                        dirtyFlags |= 0x10000000L;
                }
                else {
                        dirtyFlags |= 0x8000000L;
                }
                errorRowVisibility = hasErrorMessage ? View.VISIBLE : View.GONE;
            }
            if ((dirtyFlags & 0x1101L) != 0) {
                if (item != null) {
                    itemRelativeDate = item.getRelativeDate();
                }
                boolean hasRelativeDate = !TextUtils.isEmpty(itemRelativeDate);
                if (hasRelativeDate) {
                        dirtyFlags |= 0x40000000L;
                }
                else {
                        dirtyFlags |= 0x20000000L;
                }
                relativeDateRowVisibility = hasRelativeDate ? View.VISIBLE : View.GONE;
            }
            if ((dirtyFlags & 0x1201L) != 0) {
                if (item != null) {
                    itemTime = item.getTime();
                }
                boolean hasTime = !TextUtils.isEmpty(itemTime);
                if (hasTime) {
                        dirtyFlags |= 0x4000L;
                }
                else {
                        dirtyFlags |= 0x2000L;
                }
                timeRowVisibility = hasTime ? View.VISIBLE : View.GONE;
            }
        }

        java.lang.String localPath = null;
        java.lang.String portText = null;
        java.lang.String user = null;
        java.lang.String formattedPassword = null;
        java.lang.String proxyText = null;
        int localPathRowVisibility = 0;
        int passwordRowVisibility = 0;
        int portRowVisibility = 0;
        int proxyRowVisibility = 0;
        int userRowVisibility = 0;
        // All five remote rows are recomputed together from the single bit 0x4, whichever property
        // changed.
        if ((dirtyFlags & 0x1004L) != 0) {
            boolean remotePropertiesIsNotNull = remoteProperties != null;
            if (remotePropertiesIsNotNull) {
                    dirtyFlags |= 0x40000L;
            }
            else {
                    dirtyFlags |= 0x20000L;
            }
            java.lang.Integer portOrDefaultValue = null;
            Proxy proxy = null;
            java.lang.String password = null;
            java.lang.String passwordForDisplay = null;
            // With remoteProperties null every value stays null, so the user, password, proxy and
            // local path rows are hidden by the checks below, and the port row by the null check
            // on remoteProperties itself.
            if (remoteProperties != null) {
                proxy = remoteProperties.getProxy();
                password = remoteProperties.getPassword();
                user = remoteProperties.getUser();
                passwordForDisplay = remoteProperties.getPassword();
                localPath = remoteProperties.getLocalPath();
                portOrDefaultValue = remoteProperties.getPortOrDefaultValue();
            }
            portRowVisibility = remotePropertiesIsNotNull ? View.VISIBLE : View.GONE;
            // String.valueOf on a null proxy gives the text null, but proxyRow is GONE in that
            // case.
            proxyText = java.lang.String.valueOf(proxy);
            boolean proxyIsNotNull = proxy != null;
            boolean passwordIsEmpty = TextUtils.isEmpty(password);
            boolean userIsEmpty = TextUtils.isEmpty(user);
            // passwordValue shows what PasswordFormatter.format returns for the password, not the
            // raw string.
            formattedPassword = PasswordFormatter.format(passwordForDisplay);
            // The local path row shows for any non-null path, even an empty one, while the user
            // and password rows need non-empty text.
            boolean localPathIsNotNull = localPath != null;
            // safeUnbox yields 0 for a null port, so portText becomes 0 when no port value is
            // returned.
            int portNumber = ViewDataBinding.safeUnbox(portOrDefaultValue);
            if (proxyIsNotNull) {
                    dirtyFlags |= 0x1000000000L;
            }
            else {
                    dirtyFlags |= 0x800000000L;
            }
            if (localPathIsNotNull) {
                    dirtyFlags |= 0x100000000L;
            }
            else {
                    dirtyFlags |= 0x80000000L;
            }
            proxyRowVisibility = proxyIsNotNull ? View.VISIBLE : View.GONE;
            localPathRowVisibility = localPathIsNotNull ? View.VISIBLE : View.GONE;
            portText = java.lang.String.valueOf(portNumber);
            if (!passwordIsEmpty) {
                    dirtyFlags |= 0x400000000L;
            }
            else {
                    dirtyFlags |= 0x200000000L;
            }
            if (!userIsEmpty) {
                    dirtyFlags |= 0x1000000L;
            }
            else {
                    dirtyFlags |= 0x800000L;
            }
            passwordRowVisibility = !passwordIsEmpty ? View.VISIBLE : View.GONE;
            userRowVisibility = !userIsEmpty ? View.VISIBLE : View.GONE;
        }

        // title != null ? View.VISIBLE : View.GONE
        int nameRowVisibility = 0;
        if ((dirtyFlags & 0x1008L) != 0) {
            // A non-null but empty title still shows nameRow; the same holds for subtitle and
            // noteRow below.
            boolean titleIsNotNull = title != null;
            if (titleIsNotNull) {
                    dirtyFlags |= 0x100000L;
            }
            else {
                    dirtyFlags |= 0x80000L;
            }
            nameRowVisibility = titleIsNotNull ? View.VISIBLE : View.GONE;
        }

        // subtitle != null ? View.VISIBLE : View.GONE
        int noteRowVisibility = 0;
        if ((dirtyFlags & 0x1010L) != 0) {
            boolean subtitleIsNotNull = subtitle != null;
            if (subtitleIsNotNull) {
                    dirtyFlags |= 0x400000L;
            }
            else {
                    dirtyFlags |= 0x200000L;
            }
            noteRowVisibility = subtitleIsNotNull ? View.VISIBLE : View.GONE;
        }

        java.lang.String connectionHost = null;
        java.lang.String moshServerCommand = null;
        int containerVisibility = 0;
        // Example: a connection whose SSH properties return true from isUseMosh shows container. A
        // null connection or null SSH properties leaves useMosh false, hides it and clears the
        // host and command texts.
        if ((dirtyFlags & 0x1040L) != 0) {
            SshProperties sshProperties = null;
            if (connection != null) {
                sshProperties = connection.getSshProperties();
                connectionHost = connection.getHost();
            }
            boolean useMosh = false;
            if (sshProperties != null) {
                moshServerCommand = sshProperties.getMoshServerCommand();
                useMosh = sshProperties.isUseMosh();
            }
            if (useMosh) {
                    dirtyFlags |= 0x10000L;
            }
            else {
                    dirtyFlags |= 0x8000L;
            }
            containerVisibility = useMosh ? View.VISIBLE : View.GONE;
        }

        // The write phase tests the same masks as the compute phase, so a view is written only
        // when its value was just recomputed.
        if ((dirtyFlags & 0x1081L) != 0) {
            TextViewBindingAdapter.setText(this.descriptionText, itemTitle);
        }
        if ((dirtyFlags & 0x1004L) != 0) {
            this.portRow.setVisibility(portRowVisibility);
            TextViewBindingAdapter.setText(this.portValue, portText);
            this.userRow.setVisibility(userRowVisibility);
            TextViewBindingAdapter.setText(this.userValue, user);
            this.passwordRow.setVisibility(passwordRowVisibility);
            TextViewBindingAdapter.setText(this.passwordValue, formattedPassword);
            this.proxyRow.setVisibility(proxyRowVisibility);
            TextViewBindingAdapter.setText(this.proxyValue, proxyText);
            this.localPathRow.setVisibility(localPathRowVisibility);
            TextViewBindingAdapter.setText(this.localPathValue, localPath);
        }
        if ((dirtyFlags & 0x1010L) != 0) {
            this.noteRow.setVisibility(noteRowVisibility);
            TextViewBindingAdapter.setText(this.noteValue, subtitle);
        }
        if ((dirtyFlags & 0x1008L) != 0) {
            this.nameRow.setVisibility(nameRowVisibility);
            TextViewBindingAdapter.setText(this.nameValue, title);
        }
        if ((dirtyFlags & 0x1101L) != 0) {
            this.ipRow.setVisibility(relativeDateRowVisibility);
            TextViewBindingAdapter.setText(this.ipValue, itemRelativeDate);
        }
        if ((dirtyFlags & 0x1201L) != 0) {
            this.fingerprintRow.setVisibility(timeRowVisibility);
            TextViewBindingAdapter.setText(this.fingerprintValue, itemTime);
        }
        if ((dirtyFlags & 0x1401L) != 0) {
            TextViewBindingAdapter.setText(this.headerValue, itemStatus);
        }
        if ((dirtyFlags & 0x1801L) != 0) {
            this.headerRow.setVisibility(errorRowVisibility);
            TextViewBindingAdapter.setText(this.headerText, itemErrorMessage);
        }
        if ((dirtyFlags & 0x1040L) != 0) {
            TextViewBindingAdapter.setText(this.moshCommandValue, moshServerCommand);
            TextViewBindingAdapter.setText(this.hostValue, connectionHost);
            this.container.setVisibility(containerVisibility);
        }
        // moshRow follows visible, independent of container, which follows the connection's mosh
        // setting.
        if ((dirtyFlags & 0x1002L) != 0) {
            this.moshRow.setVisibility(moshRowVisibility);
        }
    }
}
