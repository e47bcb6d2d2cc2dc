package com.server.auditor.ssh.client.models.databinding;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.server.auditor.ssh.client.database.models.RuleDBModel;

/**
 * Form state of the port-forwarding rule editor. It survives configuration changes; the rule type
 * is also published as LiveData so the form can rebind when it changes. Ports of 0 mean "not set".
 */
public class PortForwardingRuleViewModel extends ViewModel {

    private final MutableLiveData<String> typeData = new MutableLiveData<>();
    private Long hostId;
    private String host;
    private String boundAddress;
    private String label;
    private int localPort;
    private int remotePort;

    public PortForwardingRuleViewModel() {
        typeData.setValue("Local Rule");
    }

    /**
     * Loads the fields of a stored rule into the form.
     */
    public void setRule(RuleDBModel rule) {
        hostId = rule.getHostId();
        typeData.setValue(rule.getType());
        host = rule.getHost();
        boundAddress = rule.getBoundAddress();
        label = rule.getLabel();
        localPort = rule.getLocalPort();
        remotePort = rule.getRemotePort();
    }

    /**
     * A new rule built from the current form values.
     */
    public RuleDBModel getRule() {
        return new RuleDBModel(hostId, getType(), boundAddress, localPort, host, remotePort, label);
    }

    public String getType() {
        return typeData.getValue();
    }

    public void setType(String type) {
        typeData.setValue(type);
    }

    public LiveData<String> getTypeData() {
        return typeData;
    }

    public Long getHostId() {
        return hostId;
    }

    public void setHostId(Long hostId) {
        this.hostId = hostId;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getBoundAddress() {
        return boundAddress;
    }

    public void setBoundAddress(String boundAddress) {
        this.boundAddress = boundAddress;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public String getLocalPortText() {
        return localPort > 0 ? String.valueOf(localPort) : "";
    }

    public String getRemotePortText() {
        return remotePort > 0 ? String.valueOf(remotePort) : "";
    }
}
