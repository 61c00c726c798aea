/*
 * Base fragment with onNewIntent and onReceive hooks that do nothing; subclasses override them to
 * react to intents.
 */
package com.xy.abus.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onNewIntent(Intent intent) {
    }

    public void onReceive(Intent intent) {

    }

}
