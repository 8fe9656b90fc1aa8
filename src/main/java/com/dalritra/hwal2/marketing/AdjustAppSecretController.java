/*
 * Starts the Adjust SDK when the app starts. Init picks the global or regional branch from the
 * language and builds the matching secret. It reads the service type from manifest meta-data to
 * choose production or sandbox, then creates the config with a token and the secret. It starts the
 * SDK with verbose logging and passes the launch intent's URI to Adjust.
 */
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
    	return new AdjustAppSecret(isGlobal);
    }
    
    public static void Init(Hwal2Activity activity, String language) {
    	// Only the word "Global", in any letter case, selects the global secret and token. Any
    	// other value, including an empty string, takes the regional branch. A null language
    	// throws NullPointerException here.
    	boolean isGlobal = language.equalsIgnoreCase("Global");
        // Init is static, so it never sets the instance field m_secretObj.
        AdjustAppSecret secret = AdjustSecretCodeSetting(activity,isGlobal);
        
       	// A missing "433_service_type" entry counts as "Live". Only "Live", in any case, gives
       	// production; every other value, such as "Dev", gives sandbox.
       	String serviceType = GlobalHelper.getDataFromManifest(activity, "433_service_type", "Live");
       	String serviceTypeEnv = "Live".equalsIgnoreCase(serviceType)?
                	AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;
        
       	String yourAppToken = null;
       	if(isGlobal) {
       		yourAppToken = "YOUR_GLOBAL_APP_TOKEN";
       	}
       	else {
       		yourAppToken = "YOUR_APP_TOKEN";
       	}
       	AdjustConfig config = new AdjustConfig(activity, yourAppToken, serviceTypeEnv);
    	
        // The secret must be set on the config before Adjust.onCreate receives it.
        config.setAppSecret(secret.secretId, secret.info1, secret.info2, secret.info3, secret.info4);
        
        config.setLogLevel(LogLevel.VERBOSE);
        
        Adjust.onCreate(config);
        
        Intent intent = activity.getIntent();
        Uri data = intent.getData();
        
		Adjust.appWillOpenUrl(data);
    }
}
