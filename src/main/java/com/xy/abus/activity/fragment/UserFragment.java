/*
 * Builds the personal-center tab: a header with avatar and account name above a grouped list of
 * actions (share, rate, notifications, feedback, about, settings) split by blank separator rows.
 * setData runs in onCreate and turns three parallel arrays into list, recording each separator
 * item in listTag as well. GroupListAdapter and itemClickAction both check listTag, so separators
 * render as spacers and ignore clicks. updateHeader reads the cached token and user; it runs on
 * first view creation and again whenever onReceive sees a sign-in, sign-out, avatar-update or
 * token-invalid broadcast. Tapping the header opens account settings for a signed-in user and the
 * login screen otherwise.
 */
package com.xy.abus.activity.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xy.abus.R;
import com.xy.abus.activity.AboutActivity;
import com.xy.abus.activity.AccountSettingActivity;
import com.xy.abus.activity.BaseActivity;
import com.xy.abus.activity.LoginActivity;
import com.xy.abus.activity.SettingActivity;
import com.xy.abus.activity.UserFeedBackActivity;
import com.xy.abus.activity.WebViewActivity;
import com.xy.abus.bean.UserEntity;
import com.xy.abus.bean.UserListEntity;
import com.xy.abus.common.ImageUtils;
import com.xy.abus.common.Utils;
import com.xy.abus.service.ACache;
import com.xy.abus.service.ShareManager;
import com.xy.abus.ui.view.SharePopupView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 思路：
 * 1. 在UserFragment类中加载UserFragment页面，即个人中心页面（其中包括个人信息设置、转发、分享等）；
 * 2. 针对个人中心页面中可单击处理的元素，给定onClick事件，根据用户点击的元素不同执行不同操作；
 * 3. 判断用户是否已经登录，若已经登录，则点击头像可进入修改用户信息页面，否则进入登录页面。
 * <p>
 */
public class UserFragment extends BaseFragment {
    /**
     * Row view types for the adapter: separators use 0 and action rows use 1, which fits
     * getViewTypeCount returning 2.
     */
    private final Integer DATA_TYPE_EMPTY = 0;
    private final Integer DATA_TYPE_ACTION = 1;

    /**
     * A result with this request code and RESULT_OK is consumed in onActivityResult and not
     * forwarded to the share manager.
     */
    private static final int RESULT_REQUEST_CODE = 2;

    private View rootView;
    private LinearLayout llUser;
    private CircleImageView avatarView;
    private TextView tvUserAccount;
    private ListView listView;
    private GroupListAdapter adapter = null;
    /**
     * Every row in display order, filled once by setData and shared by reference with the adapter.
     */
    private List<UserListEntity> list = new ArrayList<>();
    /**
     * Holds the same separator objects that appear in list, so membership marks a row as a spacer.
     */
    private List<UserListEntity> listTag = new ArrayList<>();
    /**
     * Non-null once a share popup has been created; onActivityResult forwards results to
     * ShareManager only in that case.
     */
    SharePopupView shareView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((BaseActivity) getActivity()).getSupportActionBar().hide();
        // The view is built and wired only once per fragment instance; later calls just detach and
        // return the cached root.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.user_page_layout, null);

            // The adapter gets the fragment's own lists, which onCreate has already filled through
            // setData before this runs.
            adapter = new GroupListAdapter(getActivity(), list, listTag);
            listView = (ListView) rootView.findViewById(R.id.user_list_view); // 获取ListView组件

            View headerView = inflater.inflate(R.layout.user_header_layout, null, false);
            llUser = (LinearLayout) headerView.findViewById(R.id.ll_user);

            avatarView = (CircleImageView) llUser.findViewById(R.id.profile_image);

            tvUserAccount = (TextView) headerView.findViewById(R.id.tv_user_account);

            // Runs after the avatar and account views are found, because it writes into both of
            // them.
            updateHeader();

            // The header takes list position 0, which shifts every item position by one (see
            // itemClickAction).
            listView.addHeaderView(headerView);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // A ClassNotFoundException from the click handler is only printed and
                        // never reaches the list view.
                        itemClickAction(position);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
            llUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    // Counts as signed in only when the token is non-empty and a user object is
                    // cached; missing either leads to the login screen.
                    String token = ACache.get(getActivity()).getAsString("token");
                    if (!Utils.isEmpty(token)) {
                        UserEntity user = (UserEntity) ACache.get(getActivity()).getAsObject("user");
                        if (user != null) {
                            intent = new Intent(getActivity(), AccountSettingActivity.class);
                        } else {
                            intent = new Intent(getActivity(), LoginActivity.class);
                        }
                    } else {
                        intent = new Intent(getActivity(), LoginActivity.class);
                    }

                    startActivity(intent);
                }
            });
        }

        // A cached root may still be attached to the previous container, so it is detached before
        // being returned again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request code with RESULT_OK stops here; any other result, including this code
        // with a different result, falls through to the share handler.
        if (requestCode == RESULT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                return;
            }
        }
        if (shareView != null) {
            ShareManager.getInstance(getActivity()).handleTencent(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onReceive(Intent intent) {
        super.onReceive(intent);

        String action = intent.getAction();
        // Any of these four account broadcasts redraws the header, but only once the view exists,
        // since updateHeader writes into its views.
        if (action.equals("broadcast_token_invalid")
                || action.equals("broadcast_avatar_update")
                || action.equals("broadcast_sign_in")
                || action.equals("broadcast_sign_out")) {
            if (rootView != null) {
                updateHeader();
            }
        }
    }

    /**
     * 更新用户信息显示
     */
    private void updateHeader() {
        String token = ACache.get(getActivity()).getAsString("token");
        // Same signed-in test as the header click. When the user has no avatar address, the avatar
        // view is left unchanged; otherwise the image loads with the default avatar as
        // placeholder.
        if (!Utils.isEmpty(token)) {
            UserEntity user = (UserEntity) ACache.get(getActivity()).getAsObject("user");
            if (user != null) {
                tvUserAccount.setText(user.userName());
                if (!Utils.isEmpty(user.getAvatar())) {
                    ImageUtils.getPicasso(user.getAvatar())
                            .load(user.getAvatar())
                            .placeholder(R.mipmap.user_avatar_yellow)
                            .into(avatarView);
                }
            } else {
                tvUserAccount.setText(R.string.login);
                avatarView.setImageResource(R.mipmap.user_avatar_yellow);
            }
        } else {
            tvUserAccount.setText(R.string.login);
            avatarView.setImageResource(R.mipmap.user_avatar_yellow);
        }
    }

    /**
     * 初始化页面用户信息展示列表
     */
    private void setData() {
        // Parallel arrays of ten entries, where index i of each makes one row; separators sit at
        // indices 0, 3, 6 and 8.
        String[] title = new String[]{UserListEntity.emptyTitle,
                getString(R.string.user_center_share), getString(R.string.user_center_review), UserListEntity.emptyTitle,
                getString(R.string.user_center_notification), getString(R.string.user_center_feedback), UserListEntity.emptyTitle,
                getString(R.string.user_center_about), UserListEntity.emptyTitle, getString(R.string.user_center_setting)};
        int[] icons = new int[]{UserListEntity.emptyIcon,
                R.mipmap.user_list_icon_share, R.mipmap.user_list_icon_score, UserListEntity.emptyIcon,
                R.mipmap.user_list_icon_notice, R.mipmap.user_list_icon_help, UserListEntity.emptyIcon,
                R.mipmap.user_list_icon_about, UserListEntity.emptyIcon, R.mipmap.icon_setting};
        // Values 0..5 select the branch in itemClickAction. Separators reuse emptyIcon, which
        // matches no case.
        int[] actionTypes = new int[]{UserListEntity.emptyIcon,
                0, 1, UserListEntity.emptyIcon,
                2, 3, UserListEntity.emptyIcon,
                4, UserListEntity.emptyIcon, 5};

        UserListEntity item;
        // The title, icon and action at the same index become one UserListEntity row.
        for (int i = 0; i < title.length; i++) {
            item = new UserListEntity(title[i], icons[i], actionTypes[i]);
            list.add(item);

            // 分组间隔项
            if (item.getTitle() == UserListEntity.emptyTitle) {
                listTag.add(item);
            }
        }
    }

    /**
     * item单击事件中进行判断，处理单击个人中心相应页面后相应的操作
     *
     * @param position
     * @throws ClassNotFoundException
     */
    private void itemClickAction(int position) throws ClassNotFoundException {
        // Position 0 is the header, so list position p maps to index p − 1. Example: position 5
        // gives list[4], the notification row with actionType 2, which opens the web page.
        if (position > 0) {
            UserListEntity item = list.get(position - 1);
            // Separators are skipped here as well as disabled in the adapter, so a click on one
            // never reaches the switch.
            if (!listTag.contains(item)) {
                switch (item.actionType) {
                    case 0:
                        // 分享
                        shareClick();
                        break;

                    case 1:
                        // A market URI with this app's package name, which opens the app's store
                        // listing.
                        Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Without an app store there is nothing to open.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                        break;

                    case 2:
                        // Opens the in-app web view, passing the page address and title as extras.
                        intent = new Intent(getActivity(), WebViewActivity.class);
                        intent.putExtra("browser_url", "https://transit.example/app/notification");
                        intent.putExtra("browser_title", getString(R.string.user_center_notification));

                        getActivity().startActivity(intent);
                        break;

                    case 3:
                        intent = new Intent(getActivity(), UserFeedBackActivity.class);
                        getActivity().startActivity(intent);
                        break;

                    case 4:
                        intent = new Intent(getActivity(), AboutActivity.class);
                        getActivity().startActivity(intent);
                        break;

                    case 5:
                        intent = new Intent(getActivity(), SettingActivity.class);
                        getActivity().startActivity(intent);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * 列表项的ViewHolder
     */
    class UserItemViewHolder {
        TextView tvTitle;
        ImageView ivIcon;

        UserItemViewHolder(View view) {
            tvTitle = (TextView) view.findViewById(R.id.group_list_item_text);
            ivIcon = (ImageView) view.findViewById(R.id.group_list_item_icon);
        }
    }


    /**
     * Adapter positions exclude the header, which the ListView adds separately. Separator rows
     * report themselves disabled, so they do not take clicks or highlight.
     */
    private class GroupListAdapter extends BaseAdapter {
        private List<UserListEntity> listTag = null;
        private List<UserListEntity> list = null;
        private Context mContext;

        public GroupListAdapter(Context context, List<UserListEntity> list, List<UserListEntity> listTag) {
            mContext = context;
            this.list = list;
            this.listTag = listTag;
        }

        @Override
        public boolean isEnabled(int position) {
            return listTag.contains(list.get(position)) ? false : super.isEnabled(position);
        }


        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            UserListEntity item = list.get(position);
            return listTag.contains(item) ? DATA_TYPE_EMPTY : DATA_TYPE_ACTION;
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
        public View getView(int position, View convertView, ViewGroup parent) {

            Integer type = getItemViewType(position);
            UserItemViewHolder viewHolder = null;

            UserListEntity item = list.get(position);

            // Separator views get no holder. Because of the two view types, a recycled separator
            // view is never handed to an action row, so the tag cast below only sees holder-tagged
            // views.
            if (convertView == null) {
                if (type == DATA_TYPE_EMPTY) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.user_page_item_tag_layout, null);
                } else {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.user_page_item_layout, null);

                    viewHolder = new UserItemViewHolder(convertView);
                    viewHolder.ivIcon.setImageResource(item.getIcon());
                    viewHolder.tvTitle.setText(item.getTitle());

                    convertView.setTag(viewHolder); // 为View添加一个标签，来对应holder；
                }
            } else {
                if (type != DATA_TYPE_EMPTY) {
                    viewHolder = (UserItemViewHolder) convertView.getTag();
                    viewHolder.ivIcon.setImageResource(item.getIcon());
                    viewHolder.tvTitle.setText(item.getTitle());
                }
            }

            return convertView;
        }
    }

    /**
     * 显示分享弹窗
     */
    private void shareClick() {
        // A new popup is created on each share tap; its click listener does nothing.
        shareView = null;// 每次都让它为空
        shareView = new SharePopupView(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // 设置layout在PopupWindow中显示的位置
        shareView.showAtLocation((View) getActivity().findViewById(R.id.ll_main),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // 设置按钮显示在底部

        // 设置背景
        ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
        shareView.setBackgroundDrawable(cd);

        // 设置屏幕透明
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // Sets the activity window's alpha to 0.4 to dim the screen behind the popup.
        lp.alpha = 0.4f;
        getActivity().getWindow().setAttributes(lp);
    }

}
