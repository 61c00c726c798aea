/*
 * Lets the signed-in user see their avatar and name, change the avatar, and sign out. onCreate
 * reads the user from ACache under "user" and builds the list only when one is found. Tapping the
 * avatar row opens an action sheet; the camera or gallery result comes back to onActivityResult,
 * which passes the image URI to SettingAvatarActivity, and the image bytes it returns are
 * uploaded, resolved to an image URL and drawn into mIvAvatar. That field is shared: the adapter
 * assigns it when building row 0 and the upload callback draws into it.
 */
package com.xy.abus.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.xy.abus.R;
import com.xy.abus.bean.UserEntity;
import com.xy.abus.common.ImageUtils;
import com.xy.abus.common.ToastUtil;
import com.xy.abus.common.Utils;
import com.xy.abus.network.Api;
import com.xy.abus.network.HttpClient;
import com.xy.abus.service.ACache;
import com.xy.abus.ui.view.dialog.LoadingDialog;

import java.io.File;

public class AccountSettingActivity extends BaseActivity {

	private ListView mListView;
	
	private UserEntity mUser;
	
	private ImageView mIvAvatar;
	
	/**
	 * Request codes that onActivityResult switches on; each startActivityForResult call below
	 * pairs with one of them.
	 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;
	
	/**
	 * Camera output and the camera result branch both build this name in the external storage
	 * root, so the two must stay the same.
	 */
	private static final String IMAGE_FILE_NAME = "temp_head_image.jpg";
	
	private static final String TAG = AccountSettingActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_account);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.abus_toolbar);
		setSupportActionBar(toolbar);
		addBackButton();
		setTitle(R.string.account_setting);
		
		// When no user is cached, setupView is skipped and the list stays without an adapter.
		mUser = (UserEntity) ACache.get(this).getAsObject("user");
		
		if(mUser != null)
			setupView();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code but RESULT_CANCELED counts as a result. The gallery branch expects data
        // to carry the picked URI.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
            case IMAGE_REQUEST_CODE:
                // Sends the picked URI on to the avatar screen, whose result returns as
                // RESULT_REQUEST_CODE.
                startPhotoClip(data.getData());
                break;
            case CAMERA_REQUEST_CODE:
                // The camera was told to write to the temp file only when storage was available,
                // so without it there is no file to pass on and a toast is shown instead.
                if (Utils.hasSdcard()) {
                    File tempFile = new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME);
                    startPhotoClip(Uri.fromFile(tempFile));
                } else {
                    ToastUtil.toast(this,R.string.error_storage);
                }
                break;
            case RESULT_REQUEST_CODE:
                if (resultCode == RESULT_OK && data != null) {
                    setImageToView(data); // 让刚才选择裁剪得到的图片显示在界面上
                }
                break;
            default:
        }
     }
     super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void setupView(){
		mListView = (ListView) findViewById(R.id.list_view);
		
		AccountSettingAdapter adapter = new AccountSettingAdapter(this, mUser);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Positions match the adapter's rows: 0 avatar, 1 name, 3 sign-out; position 2 has
				// no action.
				if(position == 0) {
					setAvatar();
				} else if (position == 1) {
					
				} else if (position == 3) {
					logout();
				}
				
			}
		});
	}
	
	private class AccountSettingAdapter extends BaseAdapter {
		
		private Context mContext;
		private UserEntity mUser;
		
		
		public AccountSettingAdapter(Context context, UserEntity user){
			mContext = context;
			mUser = user;
		}
		
		@Override
		public int getCount() {
			// Four fixed rows; getView builds each from its own layout by position, position 2
			// falling to the last branch.
			return 4;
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
			View view;
			// No convertView reuse here: each call inflates a fresh row, and building row 0
			// reassigns mIvAvatar to the newly inflated ImageView.
			if(position == 0) {
				view = LayoutInflater.from(mContext).inflate(R.layout.account_setting_avatar_layout, null);
				mIvAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
				// Only an avatar URL that Utils.isEmpty rejects is loaded through Picasso;
				// otherwise the default avatar image is set.
				if(!Utils.isEmpty(mUser.getAvatar())) {
					ImageUtils.getPicasso(mUser.getAvatar()).load(mUser.getAvatar()).placeholder(R.mipmap.user_avatar_yellow).into(mIvAvatar);
				}
				else
					mIvAvatar.setImageResource(R.mipmap.user_avatar_yellow);
			}
			else if (position == 1) {
				view = LayoutInflater.from(mContext).inflate(R.layout.account_setting_name_layout, null);
				TextView tvName = (TextView) view.findViewById(R.id.tv_account_name);
				tvName.setText(mUser.userName());
			}
			else if (position == 3) {
				view = LayoutInflater.from(mContext).inflate(R.layout.account_setting_logout_layout, null);
			}
			else
				view = LayoutInflater.from(mContext).inflate(R.layout.user_page_item_tag_layout, null);
			return view;
		}
		
	}
	
	private void setAvatar(){
		// Applies the action sheet style to the activity theme before the sheet is built from this
		// context.
		setTheme(R.style.ActionSheetStyleiOS7);
		ActionSheet.createBuilder(this, getSupportFragmentManager())
		.setCancelButtonTitle(R.string.cancel)
		.setOtherButtonTitles(getString(R.string.capture), getString(R.string.gallery))
		.setCancelableOnTouchOutside(true)
		.setListener(new ActionSheet.ActionSheetListener() {
			@Override
			public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
				
			}
			@Override
			public void onOtherButtonClick(ActionSheet actionSheet, int index) {
				switch (index) {
				case 0: //拍照
					Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// 判断存储卡是否可以用，可用进行存储
					if (Utils.hasSdcard()) {
						// Without storage no output file is set, and the camera branch of
						// onActivityResult then shows the storage error.
						intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Environment.getExternalStorageDirectory(),IMAGE_FILE_NAME)));
					}
					startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
					break;
				case 1: //相册
					Intent intentFromGallery = new Intent();
					// 设置文件类型
					intentFromGallery.setType("image/*");
					intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
					break;
				}
			}
		})
		.show();
	}
	
	/**
	 * The dialog is dismissed on both outcomes; the screen closes only after a successful sign-out.
	 */
	private void logout(){
	    // A local dialog, separate from the base class loadingDialog, so showLoading and
	    // hideLoading do not touch it.
	    final LoadingDialog loadingDialog = new LoadingDialog(this);
	    loadingDialog.show();
	    Api.signout(new HttpClient.Handler() {
	        @Override
	        public void onFailure(String statusCode) {
                loadingDialog.dismiss();
	        }

	        @Override
	        public void onSuccess(Object response) {
                loadingDialog.dismiss();
		        AccountSettingActivity.this.finish();
	        }
	    });
	}
	
	public void startPhotoClip(Uri uri) {
	     Intent intent = new Intent(this, SettingAvatarActivity.class);
	     // The URI travels as a string extra; the result comes back under RESULT_REQUEST_CODE and
	     // is handled by setImageToView.
	     intent.putExtra("avatar_image_path", uri.toString());
	     startActivityForResult(intent, RESULT_REQUEST_CODE);
	}
	
	private void setImageToView(Intent data) {
        if(data != null){
		    // The new image arrives as encoded bytes under avatar_image_byte and is decoded into a
		    // bitmap for upload.
		    byte[] imageBytes = data.getByteArrayExtra("avatar_image_byte");
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
			showLoading();
			Api.avatarUpload(bitmap, new HttpClient.Handler() {

				@Override
				public void onFailure(String statusCode) {
					hideLoading();
				}

				@Override
				public void onSuccess(Object object) {
					// Two calls in sequence: the upload response is cast to String and passed to
					// Api.avatar, whose success value is loaded as an image URL into mIvAvatar;
					// the loading dialog is already hidden during the second call.
					hideLoading();
					Api.avatar((String)object, new HttpClient.Handler() {
						
						@Override
						public void onFailure(String statusCode) {
							hideLoading();
						}
						
						@Override
						public void onSuccess(Object object) {
							ImageUtils.getPicasso((String)object)
									.load((String)object)
									.placeholder(R.mipmap.user_avatar_yellow)
									.into(mIvAvatar);
						}
					});
				}
			});

        }
	}
	
}
