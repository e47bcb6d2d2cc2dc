/*
 * Passes SFTP session readiness to a LibTermiusSshClient and turns numeric SFTP status codes into
 * readable messages. setSftpClient must be called before onReady, which passes the status and Sftp
 * handle straight to the client's onSftpReady.
 */
package com.valmenex.termius.libtermius.wrappers.options;

import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.sftp.Sftp;
import com.valmenex.termius.libtermius.wrappers.LibTermiusSshClient;

public class SftpOptions implements SshClient.ISftpOptions {

    private LibTermiusSshClient mSftpClient;

    @Override
    public void onReady(int status, Sftp sftp) {
        mSftpClient.onSftpReady(status, sftp);
    }

    public void setSftpClient(LibTermiusSshClient sftpClient) {
        mSftpClient = sftpClient;
    }

    /**
     * Maps codes 0 to 21 to fixed messages, and any other value, including negatives, yields
     * "Unknown error". For example, 3 gives "Permission denied" and 22 gives "Unknown error".
     * Success (0) also returns a string, "Ok", so callers must test the code rather than whether a
     * message came back.
     */
    public static String getErrorByCode(int errorCode) {
        switch(errorCode) {
            case 0:
                return "Ok";
            case 1:
                return "End of file";
            case 2:
                return "No such file";
            case 3:
                return "Permission denied";
            case 4:
                return "Failure";
            case 5:
                return "Bad message";
            case 6:
                return "No connection";
            case 7:
                return "Connection lost";
            case 8:
                return "Operation unsupported";
            case 9:
                return "Invalid handle";
            case 10:
                return "No such path";
            case 11:
                return "File already exist";
            case 12:
                return "Write protect";
            case 13:
                return "No media";
            case 14:
                return "No space on file system";
            case 15:
                return "Quota exceeded";
            case 16:
                return "Unknown principal";
            case 17:
                return "Lock conflict";
            case 18:
                return "Directory is not empty";
            case 19:
                return "Not a directory";
            case 20:
                return "Invalid filename";
            case 21:
                return "Link loop";
            default:
                return "Unknown error";
        }
    }
}
