package com.valmenex.terminal.transport.ssh.hosts.cli;

/**
 * Login shell of the remote host.
 */
public enum CliType {
    unknown, bash, zsh, sh, fish, tcsh, ksh
}
