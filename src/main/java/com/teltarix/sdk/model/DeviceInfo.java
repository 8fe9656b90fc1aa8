/*
 * Holds app and device facts as plain strings, with no parsing or checks, so any field may stay
 * null. Only appId and channel have getters, so those two are the only ones other code can read
 * back from an instance; every other field is write-only here.
 */
package com.teltarix.sdk.model;

/**
 * The app and device facts that SdkInfo fills on init; the requests send the app id and channel.
 */
public class DeviceInfo {

    /**
     * appId and channel stay null until set, and no default is applied here, so whatever fills
     * this object must set both before they are read back.
     */
    private String appId;
    private String channel;
    private String imei;
    private String iccid;
    private String imsi;
    private String providersName;
    private String phoneNum;
    private String model;
    private String os;
    private String cpu;
    private String hz;
    private String ram;
    private String rom;
    private String netType;
    private String made;
    private String display;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setProvidersName(String providersName) {
        this.providersName = providersName;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public void setHz(String hz) {
        this.hz = hz;
    }

    public void setRam(String ram) {
        this.ram = ram;
    }

    public void setRom(String rom) {
        this.rom = rom;
    }

    public void setNetType(String netType) {
        this.netType = netType;
    }

    public void setMade(String made) {
        this.made = made;
    }

    public void setDisplay(String display) {
        this.display = display;
    }
}
