package com.server.auditor.ssh.client.e;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.server.auditor.ssh.client.R;

import java.util.Locale;

/**
 * Icons of list rows: a group, a local (Android) shell and a remote host. Each has an active
 * look (an open session) and a greyed inactive one.
 */
public enum OsIconDrawableFactory {

    DEFAULT(R.drawable.ic_host_active),
    GROUP(R.drawable.ic_group),
    LOCAL(R.drawable.ic_new_circled_android_active);

    /**
     * Operating system of a host as stored with it (by name) and synced; none while unknown.
     */
    public enum OsType {
        none, android, linux, ubuntu, debian, raspbian, centos, redhat, fedora, amazon, suse, arch,
        gentoo, alpine, darwin, freebsd, openbsd, netbsd, sunos, cygwin, routeros
    }

    private final TintedDrawableProvider provider;

    OsIconDrawableFactory(int drawableRes) {
        this.provider = new TintedDrawableProvider(drawableRes);
    }

    public Drawable getDrawable(Context context) {
        return provider.createDrawable(context);
    }

    public Drawable getActiveIcon(Context context) {
        return provider.createDrawable(context);
    }

    public Drawable getInactiveIcon(Context context) {
        return provider.createTintedDrawable(context);
    }

    public static OsIconDrawableFactory fromOsModelType(OsType osType) {
        return osType == OsType.android ? LOCAL : DEFAULT;
    }

    /**
     * The stored OS for an OS detected on a live session; none when it is unknown.
     */
    public static OsType getOsModelType(com.valmenex.terminal.transport.stub.types.OsType osType) {
        if (osType == null) {
            return OsType.none;
        }
        try {
            return OsType.valueOf(osType.name().toLowerCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return OsType.none;
        }
    }
}
