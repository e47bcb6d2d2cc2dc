package com.valmenex.terminal.session.core.types;

/**
 * What a session carries.
 */
public enum SessionType {
    Terminal, FileSystem, Exec, Background
}
