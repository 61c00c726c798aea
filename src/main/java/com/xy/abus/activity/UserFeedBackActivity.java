/*
 * Shows a feedback screen as one list: a blank header row, a row that opens FeedBackActivity, a
 * common-problem header, then FAQ entries fetched with Api.fqa. onCreate calls setData, which
 * builds the fixed rows and starts the fetch, then initView, which attaches GroupListAdapter to
 * the list. The activity and the adapter share the same list and listTag objects. list holds every
 * row in display order, and listTag marks which rows are headers. Header rows use the tag layout
 * and are disabled; other rows open FeedBackActivity or WebViewActivity when tapped.
 */
package com.xy.abus.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xy.abus.R;
import com.xy.abus.bean.FQAEntity;
import com.xy.abus.bean.UserListEntity;
import com.xy.abus.network.Api;
import com.xy.abus.network.HttpClient;

import java.util.ArrayList;
import java.util.List;

public class UserFeedBackActivity extends BaseActivity  {

    private ListView listView;

    /**
     * Every row in display order; an index here is the ListView position used by itemClickAction
     * and by the adapter.
     */
    private List<FQAEntity> list=new ArrayList<>();

    /**
     * Rows that act as headers. Membership here, tested with contains, sets a row's view type,
     * disables it and makes clicks on it do nothing.
     */
    private List<FQAEntity> listTag=new ArrayList<>();

    /**
     * View type ids from getItemViewType; with getViewTypeCount returning 2 they must stay within
     * 0 and 1.
     */
    private  final Integer DATA_TYPE_EMPTY = 0;

    private  final Integer DATA_TYPE_ACTION= 1;

    private GroupListAdapter adapter;

    private static String TAG = "UserFeedBackActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_feedback_layout);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.abus_toolbar);
        setSupportActionBar(toolbar);
        addBackButton();
        setTitle(R.string.user_center_feedback);
        // setData runs first so the fixed rows are already in list when initView attaches the
        // adapter; the FAQ rows arrive later through the fetch callback.
        setData();
        initView();
    }

    public void initView(){
        adapter=new GroupListAdapter(this,list,listTag);
        listView = (ListView) findViewById(R.id.feedback_list_view);
        listView.setAdapter(adapter);
        // ListView does not report clicks on disabled rows, and isEnabled disables header rows;
        // itemClickAction also checks listTag itself.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    itemClickAction(position);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * After this returns, list is [blank header, feedback, common-problem header] and listTag is
     * [blank header, common-problem header]; fetched entries are appended after index 2.
     */
    public void setData(){
        FQAEntity feedBack = null;
        FQAEntity blankHeader = new FQAEntity(UserListEntity.emptyTitle,null,UserListEntity.emptyIcon);
        listTag.add(blankHeader);
        list.add(blankHeader);

        feedBack= new FQAEntity(getString(R.string.feed_back),null,R.mipmap.mine_feedback);
        list.add(feedBack);

        FQAEntity problemHeader = new FQAEntity(getString(R.string.common_problem),null,UserListEntity.emptyIcon);
        listTag.add(problemHeader);
        list.add(problemHeader);

        if(problemHeader.getTitle() == UserListEntity.emptyTitle){
            listTag.add(problemHeader);
        }
        //加载"常见问题"
        Api.fqa(new HttpClient.Handler() {
            @Override
            public void onSuccess(Object response) {
                Log.i(TAG,"response = " + response.toString());
                List<FQAEntity> responseData = (List<FQAEntity>)response;

                // Fetched entries go after the three fixed rows, so the first one lands at
                // position 3.
                list.addAll(responseData);

                // adapter is assigned in initView, which onCreate calls right after setData.
                adapter.notifyDataSetChanged();

            }

            @Override
            public void onFailure(String msg) {
                // On failure the list keeps only the three fixed rows.
                return;
            }
        });
    }

    /**
     * 点击项目条件的处理方法
     * */
    private void itemClickAction(int position) throws ClassNotFoundException {
        // Position 0 is the blank header, which listTag excludes, so only position 1, the feedback
        // row, opens FeedBackActivity. From position 2 on, the common-problem header is excluded
        // the same way, and each fetched entry opens its URL in WebViewActivity under its title.
        if(position <2){
            FQAEntity entity= list.get(position);
            if(!listTag.contains(entity)){
                Intent intent;
                intent = new Intent(this,FeedBackActivity.class);
                startActivity(intent);
            }
        } else{
            FQAEntity entity= list.get(position);
            if(!listTag.contains(entity)){
                Intent intent= new Intent(this,WebViewActivity.class);
                intent.putExtra("browser_url",entity.getUrl());
                intent.putExtra("browser_title",entity.getTitle());
                startActivity(intent);
            }
        }
    }


    /**
     * The constructor keeps the very list objects the activity fills, so rows appended in setData
     * show once notifyDataSetChanged is called.
     */
    private class GroupListAdapter extends BaseAdapter{

        private List<FQAEntity> listTag=null;
        private List<FQAEntity> list=null;
        private Context mContext;

        public  GroupListAdapter(Context context, List<FQAEntity> fqaEntities, List<FQAEntity> tags){
            this.mContext=context;
            this.list=fqaEntities;
            this.listTag=tags;
        }


        @Override
        public boolean isEnabled(int position) {
            Object obj = list.get(position);
            // Header rows are disabled; all other rows fall back to BaseAdapter, which enables
            // every row.
            if(listTag.contains(obj)){
                return false;
            }
            return super.isEnabled(position);
        }

        @Override
        public int getCount() {

            return list.size();
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public int getViewTypeCount() {
            // Two types, header and action, so ListView recycles a convertView only into a row of
            // the same type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Object obj=list.get(position);
            if(listTag.contains(obj)){
                return DATA_TYPE_EMPTY;
            }
            return DATA_TYPE_ACTION;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The type picks the layout and the holder fields that exist; a header holder has no
            // imageView, so a recycled view must match the row type.
            int type = getItemViewType(position);
            ViewHolder holder;
            FQAEntity entity= list.get(position);
            if (convertView == null) {
                if(type==DATA_TYPE_EMPTY){
                    convertView = LayoutInflater.from(UserFeedBackActivity.this).inflate(
                            R.layout.user_page_item_tag_layout, null);
                    holder=new ViewHolder();
                    holder.textView= (TextView)convertView.findViewById(R.id.tv_title);
                    convertView.setTag(holder);
                }else {
                    convertView = LayoutInflater.from(UserFeedBackActivity.this).inflate(
                            R.layout.user_page_item_layout, null);
                    holder= new ViewHolder();
                    holder.imageView=(ImageView)convertView.findViewById(R.id.group_list_item_icon);
                    holder.textView=(TextView)convertView.findViewById(R.id.group_list_item_text);

                    convertView.setTag(holder);
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if(type==DATA_TYPE_EMPTY) {
                // A header whose title equals UserListEntity.emptyTitle is a spacer and hides its
                // text. The other branch restores visibility because the view may be recycled from
                // a spacer.
                if (entity.getTitle().compareTo(UserListEntity.emptyTitle) == 0) {
                    holder.textView.setVisibility(View.GONE);
                } else {
                    holder.textView.setText(entity.getTitle());
                    holder.textView.setVisibility(View.VISIBLE);
                }
            }else {
                // An icon of 0 means none was set, so the default help icon is shown.
                if(entity.getIcon()==0){
                    holder.imageView.setImageResource(R.mipmap.mine_help);
                }else{
                    holder.imageView.setImageResource(entity.getIcon());
                }
                holder.textView.setText(entity.getTitle());
            }
            return convertView;
        }
    }

    private class ViewHolder{
        public ImageView imageView;
        public TextView textView;
    }
}
