/*
 * Launcher activity that sets the SDK pack's channel and platform, registers the MWPack singleton
 * as its handler, and starts LoginService with the Twitter credentials. Each lifecycle and result
 * callback is forwarded to LoginService after the base activity has handled it.
 */
package com.milania.newhh.mw;

import android.content.Intent;
import android.os.Bundle;

import com.milania.newhh.SMT2.R;
import com.milania.newhh.SdkPack;
import com.milania.newhh.newhhActivity;
import com.ixsatro.login.LoginService;

public class mainActivity extends newhhActivity {

    String twConsumerKey = "YOUR_TWITTER_CONSUMER_KEY";
    String twConsumerKeySecret = "YOUR_TWITTER_CONSUMER_SECRET";
    String twAccessTokenSecret = "YOUR_TWITTER_ACCESS_TOKEN_SECRET";
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // These calls run before super.onCreate, so the channel, platform and MWPack handler are
        // already in place when the base activity's creation code runs.
        SdkPack.setStrPackChannel("SMT");
        SdkPack.setStrPackPlatform("1");
        setPackHander(MWPack.getInstance());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        
        // Gives LoginService this activity and its Twitter credentials; MWPack's fblogin and
        // twlogin use the same LoginService instance.
        LoginService.getInstance().init(this, twConsumerKey, twConsumerKeySecret, twAccessTokenSecret);
        LoginService.getInstance().fbPublishInstallAsync(this, "2131165288");
        
    	}
	
    @Override
    public void onStart() {
        super.onStart();
        LoginService.getInstance().onStart();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
        LoginService.getInstance().onStop();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        LoginService.getInstance().onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LoginService.getInstance().onSaveInstanceState(outState);
    }

}
