/*
 * Reads every phone-number row from the device contacts and lists the name, number and photo of
 * each. Picking a row returns that number to the caller under "contactPhone" with result code 2.
 * loadContacts fills three lists in the same row order, and ContactListAdapter receives all three.
 */
package com.altalix.smartlock.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.adapter.ContactListAdapter;
import com.altalix.smartlock.util2.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/** 
 * 所属包: com.altalix.smartlock.activity 
 * 类名称: ContactsActivity 
 * 描　述: 通讯录联系人选择界面 
 */
public class ContactsActivity extends BaseActivity implements View.OnClickListener {
	
	// 定义列     
	private static final String[] contactProjection = { Phone.DISPLAY_NAME,Phone.NUMBER,Phone.PHOTO_ID,Photo.CONTACT_ID};
	
	private String pageTag;
	private TextView titleView; 									// 顶部标题
	private ImageView backView;
	private ListView contactsListView;

	private ContactListAdapter adapter;
	/**
	 * names, phones and photos stay aligned by index: each accepted contact row appends to all
	 * three, and the photo may be null.
	 */
	private ArrayList<String> names = new ArrayList<String>();				// 联系人名字
	private ArrayList<String> phones = new ArrayList<String>();				// 联系人电话号码
	private ArrayList<Bitmap> photos = new ArrayList<Bitmap>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);
		setCurrentActivity(this); // 记下当前Activity
		initViews(); 							// 初始化页面控件
		resetAdminPwdFlags(); 							// 加载联系人列表
		bindListeners(); 						// 绑定事件监听

	}
	
	/** 
	 * 函数:resetAdminPwdFlags
	 * 描述：加载联系人并显示到列表 
	 */ 
	private void resetAdminPwdFlags() {
		loadContacts();
		// When no row has a number, only a toast is shown and no adapter is set, so the list stays
		// empty.
		if (phones.size() == 0) {
			CommonUtils.showToast(this, getString(R.string.no_contact));
		}else {
			adapter = new ContactListAdapter(this, names, phones,photos);
			contactsListView.setAdapter(adapter);
		}
	}
	
	// 绑定事件监听
	private void bindListeners(){
		backView.setOnClickListener(this); // 返回图标

		//单击事件
		contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The tag only chooses the component set on launchIntent. The result still goes
				// back through setResult with code 2 and the number at the tapped position.
				if (pageTag.equals("myBtPage")) {
					// 从蓝牙钥匙过来
					launchIntent.setClass(ContactsActivity.this, AddBTUserActivity.class);
				}else if (pageTag.equals("myCmdPage")) {
					// 从指令钥匙过来
					launchIntent.setClass(ContactsActivity.this, CMDShareActivity.class);
				}
				launchIntent.putExtra("contactPhone", phones.get(position));
				setResult(2, launchIntent);
				finish();
			}
		}); 
		
	}
	
	/**
	 * 函数:initViews 
	 * 描述：初始化界面控件 
	 */
	private void initViews() {

		pageTag = getIntent().getStringExtra("myPageTag");
		// 获取控件
		titleView = (TextView) findViewById(R.id.tvTitle); 		// 顶部标题
		titleView.setText(R.string.contacts); 			// 顶部标题
		backView = (ImageView) findViewById(R.id.ivBack); 					// 顶部返回按钮
		contactsListView=(ListView) findViewById(R.id.lvContacts); 			// 联系人列表

	}
	
	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivBack: // 顶部返回按钮
			finish();
			break;
		default:
			break;
		}
	}
	
	
	/** 
	 * 函数:loadContacts
	 * 描述：加载通讯录联系人数据
	 */
	private void loadContacts(){// 联系人姓名、号码和头像
		
		ContentResolver mResolver= getContentResolver();
		// Passing null selection and sort order returns every phone row in the provider's default
		// order. Projection indexes 0-3 are name, number, photo id and contact id.
		Cursor phoneCursor = mResolver.query(Phone.CONTENT_URI, // 联系人电话数据URI
				contactProjection, null, null, null);	 			// 查询列、选择条件、条件参数、排序
		
		if(phoneCursor!=null){
			// 逐行读取，每行包含名字、号码、头像ID和联系人ID
			while(phoneCursor.moveToNext()){
				String mobileNumber=phoneCursor.getString(1);	// 获取电话数据列中的号码

				// Rows without a number are skipped entirely, so the lists never hold an entry
				// without a phone.
				if (!TextUtils.isEmpty(mobileNumber)) {
					
					String name=phoneCursor.getString(0);		// 获取名字数据列的值（名字）
					Bitmap bitmap = null;
					// 得到联系人头像ID
					Long photoid = phoneCursor.getLong(2);
					// 得到联系人ID
					Long contactid = phoneCursor.getLong(3);
										  
					// A positive photo id loads the contact's own photo. If reading or decoding
					// fails, the bitmap is null. Without a photo id, the bundled head_default
					// image is used.
					if(photoid > 0 ) {  
				        Uri uri =ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,contactid);  
				        InputStream input = null;
						try {
							input = ContactsContract.Contacts.openContactPhotoInputStream(mResolver, uri);
							bitmap = BitmapFactory.decodeStream(input);  
						} catch (Exception e) {
							bitmap = null;
						} finally {
							// The stream is closed in finally whether decoding succeeded or not,
							// and a close error is ignored.
							if (input != null) {
								try {
									input.close();
								} catch (IOException e) {
								}
							}
						}
				          
				    }  
				    else {  
				    	try {
							bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.head_default);
						} catch (Exception e) {
							bitmap=null;
						}
				    }  
				    names.add(name);
					phones.add(mobileNumber);
					photos.add(bitmap);
				}
	        	
			}
			// The cursor is closed only after all rows have been read.
			phoneCursor.close();
		}
	}

}
