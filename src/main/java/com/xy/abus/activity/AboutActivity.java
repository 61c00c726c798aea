/*
 * Shows a fixed, read-only list of five about entries, each a title and a subtitle. setupView
 * builds the AboutEntity objects, which fill their text from string resources when constructed,
 * and hands the list to AboutAdapter, which reuses row views through a ViewHolder tag. AboutEntity
 * is an inner class, so it reads strings through the enclosing activity and needs a live
 * AboutActivity instance.
 */
package com.xy.abus.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.xy.abus.R;
import com.xy.abus.bean.BaseEntity;
import com.xy.abus.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends BaseActivity {
	
	private ListView mListView;
	private AboutAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		// setSupportActionBar must run before addBackButton, which reads the support action bar
		// set here.
		Toolbar toolbar = (Toolbar) findViewById(R.id.abus_toolbar);
		setSupportActionBar(toolbar);
		addBackButton();
		setTitle(R.string.user_center_about);
		
		setupView();
	}
	
	private void setupView() {
		mListView = (ListView) findViewById(R.id.list_view);
		
		// Final so the click listener below can index it; the order added here is the order shown,
		// since the adapter reads rows by position from this same list.
		final List<AboutEntity> list = new ArrayList<AboutEntity>();
		list.add(new AboutEntity(AboutEntity.VERSION));
		list.add(new AboutEntity(AboutEntity.WEIBO));
		list.add(new AboutEntity(AboutEntity.WEIXIN));
		list.add(new AboutEntity(AboutEntity.QQ));
		list.add(new AboutEntity(AboutEntity.EMAIL));
		mAdapter = new AboutAdapter(this, list);
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AboutEntity aboutEntity = list.get(position);
			}
		});
	}
	
	
	private class AboutAdapter extends BaseAdapter {

		private List<AboutEntity> list = null;
		private Context mContext;
		
		public AboutAdapter(Context mContext, List<AboutEntity> list) {
			this.list = list;
			this.mContext = mContext;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Row data is read from list directly in getView rather than through getItem, which
			// returns null for every position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A null convertView means there is no row to recycle, so one is inflated and its two
			// TextViews are cached in a ViewHolder stored as the view's tag; otherwise the tag
			// supplies them.
			if(convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.about_item_layout, null);
				viewHolder.tvTitle = (TextView)convertView.findViewById(R.id.tv_title);
				viewHolder.tvSubTitle = (TextView)convertView.findViewById(R.id.tv_sub_title);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			AboutEntity item = list.get(position);
			viewHolder.tvTitle.setText(item.getTitle());
			viewHolder.tvSubTitle.setText(item.getSubTitle());
			return convertView;
		}
		
		@Override
		public boolean isEnabled(int position) {
			AboutEntity entity = list.get(position);
			return false;
		}
	}
	
	private class ViewHolder{
		public TextView tvTitle;
		public TextView tvSubTitle;
	}
	
	private class AboutEntity extends BaseEntity{
		
		/**
		 * Kinds handled by the constructor's switch; a value not listed leaves title and subTitle
		 * null.
		 */
		public final static int VERSION = 0;
		public final static int WEIBO = 2;
		public final static int WEIXIN = 3;
		public final static int QQ = 4;
		public final static int EMAIL = 5;
		
		private String title;
		private String subTitle;
		private int aboutType;
		
		public AboutEntity(int aboutType) {
			this.aboutType = aboutType;
			switch (aboutType) {
			case VERSION:
				this.title = getString(R.string.about_version);
				String versionName = Utils.getVersionName(AboutActivity.this);
				// Utils.getVersionName may return null; the row then shows a fixed placeholder
				// string instead.
				if(versionName == null) {
					this.subTitle = "暂未获取";
				} else {
					this.subTitle = versionName;
				}
				break;
			case WEIBO:
				this.title = getString(R.string.about_weibo);
				this.subTitle = getString(R.string.abus_weibo);
				break;
			case WEIXIN:
				this.title = getString(R.string.about_weixin);
				this.subTitle = getString(R.string.abus_weixin);
				break;
			case QQ:
				this.title = getString(R.string.about_qq);
				this.subTitle = getString(R.string.abus_qq);
				break;
			case EMAIL:
				this.title = getString(R.string.about_email);
				this.subTitle = getString(R.string.abus_email);
				break;
			}
		}
		
		public String getTitle() {
			return title;
		}
		public String getSubTitle() {
			return subTitle;
		}
		public int getAboutType(){
			return aboutType;
		}
		
	}
	
	

}
