package com.valmenex.termius.libtermius;

/**
 * Java handle to a native Telnet client. This class does not load the native library, so it must
 * be loaded before construction.
 */
public final class TelnetClient {

    /**
     * Error codes for onError. 0 means no error; the other values separate network failures from
     * protocol failures.
     */
    public static final int ERROR_NONE = 0;
    /** Network error */
    public static final int ERROR_NETWORK = 1;
    /** Telnet protocol error */
    public static final int ERROR_PROTOCOL = 2;

    /**
     * Pointer to TelnetClient object.
     */
    private long mObj = 0;


    /**
     * init creates native state here, and dispose is the call documented to free it once the
     * instance is no longer needed.
     */
    public TelnetClient() {
        init();
    }

    private native void init();

    /**
     * Establishes Telnet connection
     */
    public native void connect(ITelnetOptions telnetOptions);

    /**
     * Resize terminal
     */
    public native void resize(int columns, int rows);

    /**
     * Send bytes
     */
    public native void send(byte[] bytes);

    /**
     * Disconnects from remote server.
     */
    public native void close();

    /**
     * Free everything
     */
    public native void dispose();


    /**
     * Any object that wraps TelnetClient should implements this interface.
     */
    public static interface ITelnetOptions {

        /** Endpoint host */
        String getHost();

        /** Endpoint port */
        int getPort();

        /** Username */
        String getUsername();

        /** Password */
        String getPassword();

        /** Terminal type */
        String getTerminalType();

        /** Was successfully connected */
        void onConnect();

        /**
         * Have incoming data
         */
        void onData(byte[] bytes);

        /** Informs that a disconnection has occurs. */
        void onDisconnect();

        /**
         * By given errorCodes now how to interpret errorMessage and process it.
         */
        void onError(int error_code, String errorMessage);
    }

}
