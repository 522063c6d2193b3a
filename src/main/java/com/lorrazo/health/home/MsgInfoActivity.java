/*
 * Shows one message's detail. onCreate reads the message Id from the intent extras, and each
 * resume reloads the message when the user key has changed. showMsgData fills the title and body
 * views, builds a banner of attachment images, then asks whether the current user has favorited
 * the item. Command URLs routed through urlExecListener reach handleCmdUrl. A favorite or
 * unfavorite command posts a hit, and on success the button switches look; its tag then holds the
 * opposite command URL.
 */
package com.lorrazo.health.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.netted.health.R;

import com.lorrazo.app_common.ui.view.bannerview.BannerViewBuilder;
import com.lorrazo.app_common.ui.view.bannerview.BannerViewPager;
import com.lorrazo.app_common.ui.view.bannerview.OnBannerClickListener;
import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.common.helpers.ActivityTracker;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.share.widget.ShareHelper;
import com.lorrazo.share.widget.SharePopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgInfoActivity extends CtFragmentActivity {
	private WebView webView;
	private View htmlLayout;
	private BannerViewPager guideViewPager;
	private Button hitButton;

	private String msgId;
	/**
	 * This is the server-side ID of the loaded message, set by showMsgData. It stays null until
	 * the first load completes, and the favorite commands are skipped until then.
	 */
	private String itemId;
	private Map<String, Object> msgData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_msginfo);
		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
		CtActEnvHelper.setViewValue(this, "middle_title", "详情");

		Bundle bundle = getIntent().getExtras();
		msgId = bundle.getString("Id");
		initViews();
	}

	private void initViews() {
		hitButton = (Button) findViewById(R.id.iv_hit);
		guideViewPager = (BannerViewPager) findViewById(R.id.layout_guide);
		htmlLayout = findViewById(R.id.layout_html_content);
		webView = (WebView) findViewById(R.id.html_content);
		WebSettings settings = webView.getSettings();
		// Setting a WebViewClient keeps link navigation inside this WebView rather than handing it
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");
	}

	/**
	 * This listener is passed to createCtTagUI in onCreate, so command URLs raised by the tagged
	 * views arrive at handleCmdUrl.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity act, View v, String cmdUrl) {
			return handleCmdUrl(v, cmdUrl);
		}
	};

	/**
	 * Returns true for the favorite, unfavorite and share prefixes and false for any other URL.
	 */
	@SuppressLint("NewApi")
	public boolean handleCmdUrl(View v, String cmdUrl) {
		boolean rv = true;
		if (cmdUrl.startsWith("cmd://wx_hit_fav/")) {
			if (!UserApp.getInstance().isLoggedIn()) {
				UserApp.openUrl(this, "cmd://sww/?checkLogin=4");
			} else {
				// Integer.parseInt throws NumberFormatException if itemId is not numeric.
				if (itemId != null && !"".equals(itemId)) {
					// Hit type 2 records a favorite and -2 withdraws it. These are the same values
					// sendHit's success handler checks to pick the button look.
					sendHit(2, "收藏",
							Integer.parseInt(itemId));
				}
			}
		} else if (cmdUrl.startsWith("cmd://wx_hit_unfav/")) {
			if (!UserApp.getInstance().isLoggedIn()) {
				UserApp.openUrl(this, "cmd://sww/?checkLogin=4");
			} else {
				if (itemId != null && !"".equals(itemId)) {
					sendHit(-2, "取消收藏",
							Integer.parseInt(itemId));
				}
			}
		} else if (cmdUrl.startsWith("cmd://share/")) {
			// The share popup for this message; the hit of a successful share names itemId.
			ShareHelper shareHelper = new ShareHelper();
			ShareContent content = new ShareContent(itemId);
			// The shared title is read from the lesson_name view, which showMsgData filled with
			// the message title.
			shareHelper.share(this, CtActEnvHelper.getCtViewValue(this, "lesson_name"), content);
			new SharePopupWindow(this, shareHelper, content).showAtLocation(v, Gravity.BOTTOM, 0, 0);
		} else {
			rv = false;
		}
		return rv;
	}

	@Override
	protected void onPause() {
		ActivityTracker.onActivityPaused(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		ActivityTracker.onActivityResumed(this);
		super.onResume();
		// This runs on every resume, including the first one after onCreate, and that first call
		// is what triggers the initial load.
		refreshIfUserChanged();
	}

	private String lastLoadKey = "";

	public void refreshIfUserChanged() {
		// The key joins the user ID with a value stored per user under PLAZAWXBBS_ plus the user
		// ID. For example, UID=5&DTID=x differs from the empty start key, so the first call loads.
		// A later change of user or of that stored value loads again.
		String nwKey = "UID=" + UserApp.getInstance().getUserIdStr()
				+ "&DTID="
				+ UserApp.getInstance().getStoredValue("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
		if (lastLoadKey.equals(nwKey))
			return;
		lastLoadKey = nwKey;
		loadMsgData();
	}

	private void loadMsgData() {
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader ctDataLoader) {
				// dataMap is this loader's parsed response, and showMsgData ignores a null map.
				showMsgData(ctDataLoader.dataMap);
			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showMessageDialog(MsgInfoActivity.this, "错误", errMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showToast("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {

			}
		});

		dataLoader.custDataUrl = UserApp.getServerUrl() + "ct/cv.nx?dataType=json&cvId=114883&itemId="
				+ msgId;
		dataLoader.cacheExpireTm = 0;
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	private void showMsgData(Map<String, Object> data) {
		// A null map leaves the previous content and favorite state untouched.
		if (data == null)
			return;
		msgData = data;
		CtActEnvHelper.setViewValue(this, "lesson_name",
				StringCodec.toDisplayStr(data.get("标题")));
		CtActEnvHelper.setViewValue(this, "lesson_brief",
				StringCodec.toDisplayStr(data.get("内容")));
		// itemId must be set before loadHitState runs at the end of this method, because that
		// query is built from it.
		itemId = StringCodec.toStr(data.get("ID"));
		// The attachments come from the same field HomeItemAdapter reads. Here every attachment
		// becomes a banner page, requested with sizeType=3 rather than the list's 1.
		final List<Map<String, Object>> attachments = StringCodec.toItemList(
				data, null, "附件信息", "附件信息");
		if (attachments.size() > 0) {
			guideViewPager.setVisibility(View.VISIBLE);
			BannerViewBuilder viewBuilder = new BannerViewBuilder() {
				@Override
				protected List<View> createViews() {
					List<View> views = new ArrayList<>();
					for (int i = 0; i < attachments.size(); i++) {
						ImageView imgView = new ImageView(MsgInfoActivity.this);
						imgView.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT));
						imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						String url = UserApp.getServerUrl()
								+ "ctweixun.nx?action=getPic&picId="
								+ attachments.get(i).get("ID")
								+ "&sizeType=3&loadingImgRes=otherbg";
						CtWebImageLoader.loadImageUrlToView(
								MsgInfoActivity.this, imgView, url);
						imgView.setTag(attachments.get(i));
						views.add(imgView);
					}
					return views;
				}
			};

			viewBuilder.setMode(BannerViewBuilder.BuildMode.ADD_CHILD_VIEW);
			guideViewPager.setBuilder(viewBuilder,
					new OnBannerClickListener() {
						@Override
						public void onItemClick(View view, int position) {

						}
					});
		} else {
			guideViewPager.setVisibility(View.GONE);
		}
		// The HTML section is hidden for every loaded message.
		htmlLayout.setVisibility(View.GONE);
		loadHitState();
	}

	/**
	 * Posts one hit record for hitItemId. On success the button switches to the look matching
	 * hitType. Errors use hitTypeName as the dialog title, and cancellation uses it as the toast
	 * prefix.
	 */
	private void sendHit(final int hitType, final String hitTypeName,
			int hitItemId) {
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader ctDataLoader) {
				if (hitType == 2) {
					showFavorited();
				} else if (hitType == -2) {
					showUnfavorited();
				}
			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showMessageDialog(MsgInfoActivity.this, hitTypeName, errMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showToast(hitTypeName + "操作中止");
			}

			@Override
			public void afterFetchData() {

			}
		});
		dataLoader.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=hit";
		// The map is left untyped because it mixes String and Integer values. devInfo and appInfo
		// each join three fields with "::".
		Map params = new HashMap<>();
		params.put("userId", StringCodec.toStr(UserApp.getInstance().getUserId()));
		params.put("devInfo", UserApp.getInstance().getDeviceModel() + "::"
				+ UserApp.getInstance().getOsVersion() + "::"
				+ UserApp.getInstance().getDeviceIdStr());
		params.put("appInfo", UserApp.getAppName() + "::"
				+ UserApp.getAppVersionName() + "::"
				+ UserApp.getAppVersionCode());
		params.put("itemId", hitItemId);
		params.put("hitType", hitType);
		params.put("hitTypeName", hitTypeName);
		params.put("tk", Long.toString(System.currentTimeMillis()));
		
		dataLoader.postParams = params;
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	/**
	 * Queries the current user's type-2 hit on this item. Only a hitCount equal to the string "1"
	 * shows the favorited look; anything else, including an Integer 1, shows unfavorited. Errors
	 * and cancellation leave the button as it was.
	 */
	private void loadHitState() {
		CtUrlDataLoader ctDataLoader = new CtUrlDataLoader();
		ctDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader dataLoader) {
				if ("1".equals(dataLoader.dataMap.get("hitCount"))) {
					showFavorited();
				} else {
					showUnfavorited();
				}
			}

			@Override
			public void onDataError(String errMsg) {

			}

			@Override
			public void onDataCanceled() {

			}

			@Override
			public void afterFetchData() {

			}
		});

		ctDataLoader.custDataUrl = UserApp.getServerUrl()
				+ "ctweixun.nx?action=getHit&userId="
				+ UserApp.getInstance().getUserId() + "&itemId=" + itemId
				+ "&hitType=2";
		ctDataLoader.cacheExpireTm = 0;
		// 需要验证
		ctDataLoader.needVerifyCode = true;
		ctDataLoader.showProgress = false;
		ctDataLoader.init(this,1);
		ctDataLoader.loadData();
	}

	/**
	 * Besides the icon and colour, the tag becomes the unfavorite command URL, which handleCmdUrl
	 * turns into a hitType of -2; showUnfavorited mirrors this with the favorite URL.
	 */
	public void showFavorited() {
		Drawable drawable = getResources().getDrawable(
				R.drawable.collectioned_yellow);
		// setCompoundDrawables uses the drawable's current bounds, so without setting them the
		// icon would have zero size.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		hitButton.setCompoundDrawables(drawable, null, null, null);
		hitButton.setTextColor(getResources().getColor(R.color.lr_yellow));
		hitButton.setTag("cmd://wx_hit_unfav/");
	}

	public void showUnfavorited() {
		Drawable drawable = getResources().getDrawable(
				R.drawable.uncollect_white);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		hitButton.setCompoundDrawables(drawable, null, null, null);
		hitButton.setTextColor(getResources().getColor(com.lorrazo.book.R.color.white));
		hitButton.setTag("cmd://wx_hit_fav/");
	}

}
