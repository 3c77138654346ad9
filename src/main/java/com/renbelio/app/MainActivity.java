package com.renbelio.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** A página do app, com os plugins que ela chama. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(CastPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
