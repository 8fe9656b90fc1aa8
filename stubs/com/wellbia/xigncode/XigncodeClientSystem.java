// Stand-in for the Xigncode anti-cheat client's callback interface.
package com.wellbia.xigncode;

public class XigncodeClientSystem {
    public interface Callback {
        void OnHackDetected(int code, String msg);

        int SendPacket(byte[] packet);

        void OnLog(String logMsg);
    }
}
