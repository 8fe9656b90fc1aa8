// Stand-in for TalkingData's player profile (see TalkingDataGA): each change is logged.
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAProfile {
    public enum ProfileType { ANONYMOUS, REGISTERED }

    public enum Gender { UNKNOWN, MALE, FEMALE }

    private final String mAccountId;

    private TDGAProfile(String accountId) {
        mAccountId = accountId;
    }

    public static TDGAProfile setProfile(String accountId) {
        Log.i(TalkingDataGA.TAG, "setProfile " + accountId);
        return new TDGAProfile(accountId);
    }

    private void log(String what) {
        Log.i(TalkingDataGA.TAG, mAccountId + " " + what);
    }

    public void setProfileType(ProfileType type) {
        log("setProfileType " + type);
    }

    public void setGender(Gender gender) {
        log("setGender " + gender);
    }

    public void setAge(int age) {
        log("setAge " + age);
    }

    public void setLevel(int level) {
        log("setLevel " + level);
    }

    public void setGameServer(String server) {
        log("setGameServer " + server);
    }

    public void setProfileName(String name) {
        log("setProfileName " + name);
    }
}
