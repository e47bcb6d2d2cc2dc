package com.valmenex.termius.libtermius.sftp;

/**
 * Drives one file reader or writer: start begins or resumes, suspend pauses after the current
 * part, close ends the stream (reported through the callback's onClose) and dispose frees it.
 */
public interface IFileStreamController {

    void start();

    void suspend();

    void close();

    void dispose();
}
