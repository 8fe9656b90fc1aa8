/*
 * Plain holder for a server time, a game time and a legal-holiday flag, all read and written
 * through accessors.
 */
package com.teltarix.sdk.params;

public class Nonage {


    private String serverTime;
    private String gameTime;
    /**
     * Stays 0 when the setter is never called.
     */
    private int isLegalHoliday = 0;

    public String getServerTime() {
        return serverTime;
    }

    public void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }

    public String getGameTime() {
        return gameTime;
    }

    public void setGameTime(String gameTime) {
        this.gameTime = gameTime;
    }

    public int getIsLegalHoliday() {
        return isLegalHoliday;
    }

    public void setIsLegalHoliday(int isLegalHoliday) {
        this.isLegalHoliday = isLegalHoliday;
    }
}
