package com.valmenex.terminal.transport.stub.types;

/**
 * File list order: by name or by size, with hidden files shown or hidden.
 */
public enum FileSortType {
    Abc_show, Abc_hide, Size_show, Size_hide
}
