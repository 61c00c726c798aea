/*
 * Shared base for the app's screens: it listens for the token-invalid broadcast and opens
 * LoginActivity, reports resume and pause to MobclickAgent unless ABusApp.debug is set, and offers
 * helpers for a toolbar layout, an up button and one reusable loading dialog. The receiver is
 * registered in onCreate and unregistered in onDestroy, so subclasses must call through to both.
 */
package com.xy.abus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.xy.abus.R;
import com.xy.abus.app.ABusApp;
import com.xy.abus.ui.view.dialog.LoadingDialog;

public class BaseActivity extends AppCompatActivity {

	protected Toolbar toolbar;
	
	protected LoadingDialog loadingDialog;
	protected BroadcastReceiver tokenInvalidReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each created activity registers its own receiver, so one broadcast starts LoginActivity
		// once for each such activity still alive.
		tokenInvalidReceiver =new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            if(intent.getAction().equals("broadcast_token_invalid")) {
	                Intent it = new Intent(ABusApp.getInstance(), LoginActivity.class);
	                startActivity(it);
	            }
	        }
	    };
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("broadcast_token_invalid");
	    registerReceiver(tokenInvalidReceiver, intentFilter);
	}
	
	 @Override
	    protected void onStart() {
	        super.onStart();
	    }

	    @Override
	    protected void onResume() {
	        super.onResume();
	        if(!ABusApp.debug)
	            MobclickAgent.onResume(this);
	    }

	    @Override
	    protected void onPause() {
	        super.onPause();
	        if(!ABusApp.debug)
	            MobclickAgent.onPause(this);
	    }

	    @Override
	    protected void onStop() {
	        super.onStop();
	    }

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        // Pairs with the registration in onCreate; unregistering a receiver that was never
	        // registered throws, so onCreate must have run through super.
	        unregisterReceiver(tokenInvalidReceiver);
	    }

	    @Override
	    public void finish() {
	        super.finish();
	    }

		protected void setMyContentView(int id){
			View originalView = LayoutInflater.from(this).inflate(id, null);
			setMyContentView(originalView);
		}
		
		/**
		 * Stacks a toolbar of the theme's actionBarSize height on top of the given view in a new
		 * RelativeLayout, then makes that toolbar the support action bar.
		 */
		protected void setMyContentView(View view){
			RelativeLayout contentView = new RelativeLayout(this);
			RelativeLayout.LayoutParams rlContentView = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			contentView.setLayoutParams(rlContentView);
			
			toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.abus_toolbar, null);
			
			// The dimension defaults to 0 when the theme lacks actionBarSize, giving a zero-height
			// toolbar.
			TypedArray typedArray = obtainStyledAttributes(new int[]{ android.R.attr.actionBarSize });
            float toolbarHeight = typedArray.getDimension(0, 0);
            typedArray.recycle();
            
			RelativeLayout.LayoutParams rlToolbar = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					(int)toolbarHeight
					);
			rlToolbar.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			contentView.addView(toolbar,rlToolbar);
			
			RelativeLayout.LayoutParams rlOriginalView = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// Places the content below the view with id abus_toolbar, so the root of the
			// abus_toolbar layout must carry that id or the content overlaps the toolbar.
			rlOriginalView.addRule(RelativeLayout.BELOW, R.id.abus_toolbar);
			contentView.addView(view,rlOriginalView);
			
			setContentView(contentView);
			
			setSupportActionBar(toolbar);
		}
		
		protected void addBackButton(){
			// Requires an action bar already set through setSupportActionBar, otherwise
			// getSupportActionBar returns null.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}


	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	            // The up button enabled by addBackButton arrives as android.R.id.home and closes
	            // the screen.
	            case android.R.id.home:
	                finish();
	                return true;
	            default:
	                return super.onOptionsItemSelected(item);
	        }
	    }

	    protected void showLoading(){
	        // Creates the dialog once per activity and skips show when it is already visible, so
	        // repeated calls display one dialog.
	        if(loadingDialog == null){
	            loadingDialog = new LoadingDialog(this);
	        }
	        if(!loadingDialog.isShowing()){
	            loadingDialog.show();
	        }
	    }

	    protected void hideLoading(){
	        // Does nothing when no dialog was ever created or it is already hidden.
	        if(loadingDialog != null && loadingDialog.isShowing()){
	            loadingDialog.dismiss();
	        }
	    }
}
