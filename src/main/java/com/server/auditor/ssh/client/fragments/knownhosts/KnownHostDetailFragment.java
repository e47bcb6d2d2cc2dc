/*
 * Builds, in code, a scrolling page of text rows for one known host: its address, key type,
 * SHA-256 fingerprint and full public key. newInstance stores only the host's local id, and
 * onCreateView reloads the record from the known hosts database adapter each time the view is
 * made. The stored key text is decoded once into a blob by decodeKeyBlob, and readKeyType and
 * formatFingerprint both read that blob. When no record is found for the id, the page is left
 * empty.
 */
package com.server.auditor.ssh.client.fragments.knownhosts;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.models.KnownHost;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Read-only view of one known host: its address, key type, SHA-256 fingerprint and public key.
 */
public class KnownHostDetailFragment extends Fragment implements ItemTyped {

    /**
     * Argument key under which newInstance stores the id and onCreateView reads it back.
     */
    private static final String ARG_KNOWN_HOST_ID = "known_host_id";

    public static KnownHostDetailFragment newInstance(KnownHost knownHost) {
        KnownHostDetailFragment fragment = new KnownHostDetailFragment();
        Bundle args = new Bundle();
        // Only the id is passed, so the page shows the record as it is stored when the view is
        // created, not the fields of the object given here.
        args.putLong(ARG_KNOWN_HOST_ID, knownHost.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemType() {
        return R.string.known_hosts_identities;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getContext());
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // The same dimension is used as padding on all four sides.
        int padding = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        content.setPadding(padding, padding, padding, padding);
        scrollView.addView(content);

        KnownHostsDBModel model = AppComponent.getInstance().getKnownHostsDBAdapter()
                .getItemByLocalId(getArguments().getLong(ARG_KNOWN_HOST_ID));
        // A missing record yields the bare scroll view with no rows.
        if (model != null) {
            // A null key becomes "", which decodeKeyBlob turns into null; the type row then falls
            // back to "" and the fingerprint row is blank.
            String publicKey = model.getPublicKey() == null ? "" : model.getPublicKey().trim();
            byte[] blob = decodeKeyBlob(publicKey);
            addRow(content, model.getHost(), 20);
            addRow(content, readKeyType(publicKey, blob), 16);
            addRow(content, formatFingerprint(blob), 14);
            // Only the key row is selectable and monospaced.
            TextView keyView = addRow(content, publicKey, 12);
            keyView.setTextIsSelectable(true);
            keyView.setTypeface(android.graphics.Typeface.MONOSPACE);
        }
        return scrollView;
    }

    private TextView addRow(LinearLayout parent, String text, int textSizeSp) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        // The bottom gap is 8 dp converted to pixels by the display density; for example, density
        // 2.0 gives 16 px.
        view.setPadding(0, 0, 0, (int) (8 * getResources().getDisplayMetrics().density));
        parent.addView(view);
        return view;
    }

    /**
     * The key is stored as "type base64" or as the bare base64 blob; null when it does not decode.
     */
    private static byte[] decodeKeyBlob(String publicKey) {
        if (TextUtils.isEmpty(publicKey)) {
            return null;
        }
        // The key was trimmed before this, so splitting on runs of whitespace turns "type key
        // comment" into three parts and decodes the second; a single token is taken as the blob
        // itself.
        String[] parts = publicKey.split("\\s+");
        String encoded = parts.length > 1 ? parts[1] : parts[0];
        try {
            // Android's Base64.decode throws IllegalArgumentException on bad input, which is
            // caught below and turned into null.
            return Base64.decode(encoded, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The type named in front of the key, else the first string inside the SSH key blob.
     */
    private static String readKeyType(String publicKey, byte[] blob) {
        String[] parts = publicKey.split("\\s+");
        // A type word in front of the key is returned as is, without checking it against the blob.
        if (parts.length > 1) {
            return parts[0];
        }
        if (blob != null && blob.length > 4) {
            // SSH key blobs start with a 4-byte big-endian length (ByteBuffer's default order)
            // followed by that many bytes of type name; for example, length 7 is followed by the
            // seven bytes of "ssh-rsa".
            int length = ByteBuffer.wrap(blob, 0, 4).getInt();
            // Zero or negative lengths, and lengths running past the end of the blob, are rejected
            // so the read stays inside the array.
            if (length > 0 && length <= blob.length - 4) {
                return new String(blob, 4, length);
            }
        }
        return "";
    }

    /**
     * OpenSSH style: "SHA256:" and the unpadded base64 of the SHA-256 of the key blob.
     */
    private static String formatFingerprint(byte[] blob) {
        if (blob == null) {
            return "";
        }
        try {
            // The hash is taken over the decoded blob, not the text, so the "type key" form and
            // the bare key form give the same fingerprint.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(blob);
            // NO_PADDING drops the trailing '=' and NO_WRAP keeps the value on one line, so a
            // 32-byte digest becomes 43 characters.
            return "SHA256:" + Base64.encodeToString(digest, Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
