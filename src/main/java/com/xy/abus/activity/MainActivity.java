package com.xy.abus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xy.abus.R;
import com.xy.abus.activity.fragment.BaseFragment;
import com.xy.abus.activity.fragment.FavoritesFragment;
import com.xy.abus.activity.fragment.SearchFragment;
import com.xy.abus.activity.fragment.UserFragment;
import com.xy.abus.network.Api;
import com.xy.abus.network.HttpClient;

/**
 * The launcher: a fragment container over a bottom bar of three tabs (nearby, favorites, mine).
 * Broadcasts, new intents and activity results are handed on to the fragments.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private static final String[] TAGS = {"nearby", "favorite", "mine"};
    private static final String[] ACTIONS = {"broadcast_city_change", "broadcast_sign_in",
            "broadcast_sign_out", "broadcast_favorite_change", "broadcast_token_invalid",
            "broadcast_avatar_update"};

    private LinearLayout llTab;
    private TextView[] tabs;
    private BaseFragment[] fragments;
    private int currentTab;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMyContentView(R.layout.activity_main);

        llTab = (LinearLayout) findViewById(R.id.ll_tab);
        tabs = new TextView[]{(TextView) findViewById(R.id.tv_tab_nearby),
                (TextView) findViewById(R.id.tv_tab_favorite), (TextView) findViewById(R.id.tv_tab_mine)};
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }

        // After a recreation the fragment manager has restored the old fragments; they are found
        // by tag so that no second copy is added.
        BaseFragment[] created = {new SearchFragment(), new FavoritesFragment(), new UserFragment()};
        fragments = new BaseFragment[created.length];
        for (int i = 0; i < created.length; i++) {
            BaseFragment restored = (BaseFragment) getSupportFragmentManager().findFragmentByTag(TAGS[i]);
            fragments[i] = restored != null ? restored : created[i];
        }
        selectTab(savedInstanceState == null ? 0 : savedInstanceState.getInt("tab"));

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (BaseFragment fragment : fragments) {
                    fragment.onReceive(intent);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        for (String action : ACTIONS) {
            intentFilter.addAction(action);
        }
        registerReceiver(receiver, intentFilter);

        if (savedInstanceState == null) {
            Api.activate(new HttpClient.Handler() {
                @Override
                public void onFailure(String msg) {
                }

                @Override
                public void onSuccess(Object data) {
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", currentTab);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (BaseFragment fragment : fragments) {
            fragment.onNewIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FragmentActivity delivers only results of requests a fragment started (the upper 16 bits
        // of the code are set then). Requests the activity itself started, such as QQ's share,
        // are handed to the shown fragment here.
        if ((requestCode >> 16) == 0) {
            for (BaseFragment fragment : fragments) {
                if (fragment.isAdded()) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabs.length; i++) {
            if (v == tabs[i]) {
                selectTab(i);
            }
        }
    }

    /**
     * Shows the fragment of the given tab in fl_content. The other fragments are detached, not
     * removed: they keep their state (and their activity) and build their view again, from the
     * root view they kept, when attached.
     */
    private void selectTab(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            tabs[i].setSelected(i == index);
            if (i == index && fragments[i].isDetached()) {
                transaction.attach(fragments[i]);
            } else if (i == index && !fragments[i].isAdded()) {
                transaction.add(R.id.fl_content, fragments[i], TAGS[i]);
            } else if (i != index && fragments[i].isAdded()) {
                transaction.detach(fragments[i]);
            }
        }
        transaction.commitNow();
        currentTab = index;
    }

    /**
     * Height of the bottom tab bar in pixels; before layout, the height the layout asks for.
     */
    public int tabHeight() {
        return llTab.getHeight() > 0 ? llTab.getHeight() : llTab.getLayoutParams().height;
    }
}
