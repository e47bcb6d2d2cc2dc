package com.valmenex.terminal.transport.stub.types;

/**
 * Operating system of the remote host, as detected from uname and /etc/*release output (or the
 * RouterOS platform name).
 */
public enum OsType {
    Unknown,
    Android,
    Linux,
    Ubuntu,
    Debian,
    Raspbian,
    CentOS,
    RedHat,
    Fedora,
    Amazon,
    SUSE,
    Arch,
    Gentoo,
    Alpine,
    Darwin,
    FreeBSD,
    OpenBSD,
    NetBSD,
    SunOS,
    Cygwin,
    RouterOS
}
