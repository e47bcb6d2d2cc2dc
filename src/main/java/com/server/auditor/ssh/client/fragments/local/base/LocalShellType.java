/*
 * Lists the three local shell choices in spinner order and gives each one's default path, read
 * from app resources or the bundled bash binary.
 */
package com.server.auditor.ssh.client.fragments.local.base;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.utils.binaries.BinaryUtils;

enum LocalShellType {

    SH {
        @Override
        public String getDefaultPath() {
            return TermiusApplication.getAppContext().getString(R.string.path_local_sh_hint);
        }
    },
    BASH {
        @Override
        public String getDefaultPath() {
            return BinaryUtils.getBinaryPath(TermiusApplication.getAppContext(), "bash_bin");
        }
    },
    CUSTOM {
        @Override
        public String getDefaultPath() {
            return TermiusApplication.getAppContext().getString(R.string.path_local_hint);
        }
    };


    public abstract String getDefaultPath();

    public static LocalShellType fromIndex(int index){
        // Indexes values() by position, so declaration order must match the spinner; an index
        // outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return LocalShellType.values()[index];
    }

}
