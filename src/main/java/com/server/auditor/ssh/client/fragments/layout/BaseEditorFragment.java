package com.server.auditor.ssh.client.fragments.layout;

/**
 * Shell of the connection editors: the activity title follows getTitleRes() while the editor is
 * resumed. A title of 0 leaves the activity title alone.
 */
public abstract class BaseEditorFragment extends BaseLayoutFragment {

    public int getTitleRes() {
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getTitleRes() != 0 && getActivity() != null) {
            getActivity().setTitle(getTitleRes());
        }
    }
}
