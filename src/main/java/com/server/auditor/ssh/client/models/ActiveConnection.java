package com.server.auditor.ssh.client.models;

import android.os.Parcel;

import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.ArrayList;
import java.util.List;

/**
 * A live session's own copy of the connection it was opened for. Its id is the session id; the
 * host id still points at the saved host, if any.
 */
public class ActiveConnection extends Connection {

    private List<String> mHistoryCommands = new ArrayList<>();

    public ActiveConnection(Connection connection) {
        super(connection);
        if (connection instanceof ActiveConnection) {
            mHistoryCommands.addAll(((ActiveConnection) connection).mHistoryCommands);
        }
    }

    public ActiveConnection(String host) {
        mHost = host;
    }

    protected ActiveConnection(Parcel in) {
        super(in);
        in.readStringList(mHistoryCommands);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringList(mHistoryCommands);
    }

    public static final Creator<ActiveConnection> CREATOR = new Creator<ActiveConnection>() {
        @Override
        public ActiveConnection createFromParcel(Parcel in) {
            return new ActiveConnection(in);
        }

        @Override
        public ActiveConnection[] newArray(int size) {
            return new ActiveConnection[size];
        }
    };

    public void setId(int id) {
        mId = id;
    }

    public void setHost(String host) {
        mHost = host;
    }

    /** Commands typed in the session, as the transport reported them. */
    public List<String> getHistoryCommands() {
        return mHistoryCommands;
    }

    public void setHistoryCommands(List<String> historyCommands) {
        mHistoryCommands = historyCommands == null ? new ArrayList<String>() : historyCommands;
    }
}
