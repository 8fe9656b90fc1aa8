package com.dalritra.hwal2.marketing;

import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.dalritra.hwal2.AndroidHelper.Hwal2Activity;
import com.dalritra.utils.GlobalHelper;

public class AdjustAppSecretController {
    public AdjustAppSecret m_secretObj;
    
    static AdjustAppSecret AdjustSecretCodeSetting(Hwal2Activity activity, boolean isGlobal) {
    	AdjustAppSecret addObj = new AdjustAppSecret(isGlobal);
    	return addObj;
    }
    
    public static void Init(Hwal2Activity activity, String language) {
    	// Any language other than "Global" (case-insensitive) selects the non-global secret and
    	// token. A null language throws here.
    	boolean isGlobal = language.equalsIgnoreCase("Global");
        // This local shadows the instance field m_secretObj, so Init never sets the field.
        AdjustAppSecret m_secretObj = AdjustSecretCodeSetting(activity,isGlobal);
        
       	String servieType = GlobalHelper.getDataFromManifest(activity, "433_service_type", "Live");
       	// Only "Live" (case-insensitive) selects production. If the manifest has meta-data but no
       	// such key, the helper returns "null", which selects sandbox.
       	String serviceTypeEnv = "Live".equalsIgnoreCase(servieType)?
                	AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;
        
       	String yourAppToken = null;
       	if(isGlobal) {
       		yourAppToken = "YOUR_GLOBAL_APP_TOKEN";
       	}
       	else {
       		yourAppToken = "YOUR_APP_TOKEN";
       	}
       	AdjustConfig config = new AdjustConfig(activity, yourAppToken, serviceTypeEnv);
    	
        config.setAppSecret(m_secretObj.secretId, m_secretObj.info1, m_secretObj.info2, m_secretObj.info3, m_secretObj.info4);
        
        config.setLogLevel(LogLevel.VERBOSE);
        
        Adjust.onCreate(config);
        
        Intent intent = activity.getIntent();
        Uri data = intent.getData();
        
		// data is null when the launch intent carries no URI.
		Adjust.appWillOpenUrl(data);
    }
}
