/*
 * Holds the five numbers handed to the Adjust SDK as an app secret, an id plus four info parts,
 * set by the constructor and logged once when an instance is built.
 */
package com.dalritra.hwal2.marketing;

import com.dalritra.utils.MyLog;

public class AdjustAppSecret {
	public long secretId;
	public long info1;
	public long info2;
	public long info3;
	public long info4;
	
	public AdjustAppSecret(boolean isGlobal) {
        if(isGlobal){
        	secretId = 1;
        	info1 = 0;
        	info2 = 0;
        	info3 = 0;
        	info4 = 0;
        }else{
        	secretId = 1;
        	info1 = 0;
        	info2 = 0;
        	info3 = 0;
        	info4 = 0;
        }
        logSecretId();
	}
	
    void logSecretId() {
    	MyLog.d("Adjust", "[AdjustAppSecret] "+secretId);
    }
}
