/*
 * Drives one share. share() stores the activity, text and data, builds a result listener and
 * resolves the link, title and image. configurePlatforms() then fills or trims the popup's
 * platform list according to which credentials are set. The share* methods send through
 * ShareAction or the system chooser. All state lives in instance fields that share() resets, so it
 * must be called before any other method. A successful send shows a toast, broadcasts
 * SHARE_SUCCESS and, when the content has an item id, posts a hit to the server.
 */
package com.lorrazo.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.Toast;

import com.lorrazo.common.util.ScreenshotUtil;
import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.share.model.SharePlatform;
import com.lorrazo.share.model.SharePlatforms;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShareHelper {
	/**
	 * text is the caption passed to share(). url, title and image are derived in prepareData and
	 * may stay null; a null value selects a text-only or system-chooser path.
	 */
	private String url, title, text = "";
    /**
     * A ShareContent, a Bitmap, or a String key: SCREENSHOT_KEY, APP_ICON_KEY, an absolute file
     * path or a URL.
     */
    private Object shareData;
	private Activity activity;
	private UMImage image;
    /**
     * Local file Uri attached by shareSystem. It is set only for file paths and saved bitmaps,
     * never for URL images.
     */
    private Uri imageUri;
	private UMShareListener listener;
	private ShareContent content;
	/**
	 * Clears the previous call's derived fields so they don't carry into this share. The title
	 * argument becomes the share text; the share title itself comes only from ShareContent.
	 */
	public void share(Activity activity, String title, Object shareData) {
		this.activity = activity;
		this.text = title;
        this.shareData = shareData;
		this.url=null;
		this.image = null;
		this.title=null;
		this.content=null;
        this.imageUri = null;
		
		// A new listener is built on each call and reads content when the result arrives, so the
		// hit is reported for this call's item.
		listener = new UMShareListener() {
			@Override
			public void onResult(SHARE_MEDIA share_media) {
				UserApp.showToast("分享成功");
                // The extra holds platformCode's value, for example "4" for WEIXIN_CIRCLE.
                UserApp.getInstance().sendBroadcast(new Intent("SHARE_SUCCESS")
                        .putExtra("platform", platformCode(share_media)));
                if (content!=null && content.getItemId()!=null)
                    reportHit(ShareHelper.this.activity, content.getItemId());
			}

			@Override
			public void onError(SHARE_MEDIA share_media, Throwable throwable) {
				UserApp.showToast("分享失败");
			}

			@Override
			public void onCancel(SHARE_MEDIA share_media) {
				Toast.makeText(ShareHelper.this.activity, "分享取消", Toast.LENGTH_LONG).show();
			}
		};
		
		prepareData();
	}
	
	private void prepareData() {
        if (shareData instanceof ShareContent)
            content = (ShareContent) shareData;

        // The link is looked up in three places: the app_share_url resource, then the
        // APP_SETTINGS.SHARE_URL setting, then the content's own url. The content url is used only
        // when both earlier lookups are null or empty. If all three fail, url keeps the last
        // lookup's value, which may be null or empty.
        url = AppUrlManager.getAndroidResourceString(activity, "app_share_url");
        if (url==null || url.length()==0) {
            url = UserApp.getInstance().getSettingValue("APP_SETTINGS.SHARE_URL");
            if ((url==null || url.length()==0) && content!=null && content.getUrl()!=null) {
                url = content.getUrl();
            }
        }

        // Set only for in-memory bitmaps; a non-null value triggers saving a copy below.
        Bitmap shareBmp = null;
        // A String or Bitmap shareData takes priority. The content's image is read only when
        // shareData is some other object, such as a ShareContent.
        if (shareData!=null) {
            if (shareData instanceof String) {
                String key = (String) shareData;
                if (key.equals(SharePlatforms.SCREENSHOT_KEY)) {
                    shareBmp = ScreenshotUtil.takeScreenshot(activity);
                    image = new UMImage(activity, shareBmp);
                } else if (key.equals(SharePlatforms.APP_ICON_KEY)) {
                    shareBmp = ((BitmapDrawable)activity.getApplicationInfo().loadIcon(activity.getPackageManager())).getBitmap();
                    image = new UMImage(activity, shareBmp);
                } else if (key.startsWith("/")) { // an image file
                    imageUri = Uri.fromFile(new File(key));
                    image = new UMImage(activity, BitmapFactory.decodeFile(key));
                } else if (key.contains("://")) {  // an url
                    image = new UMImage(activity, key);
                }
            } else if (shareData instanceof Bitmap) {
                shareBmp = (Bitmap) shareData;
                image = new UMImage(activity, shareBmp);
            } else if (content!=null && content.getImage()!=null) {
                Object o = content.getImage();
                if (o instanceof Bitmap) {
                    shareBmp = (Bitmap) o;
                    image = new UMImage(activity, shareBmp);
                } else if (o instanceof String) {
                    String key = (String) o;
                    if (key.equals(SharePlatforms.SCREENSHOT_KEY)) {
                        shareBmp = ScreenshotUtil.takeScreenshot(activity);
                        image = new UMImage(activity, shareBmp);
                    } else if (key.equals(SharePlatforms.APP_ICON_KEY)) {
                        shareBmp = ((BitmapDrawable)activity.getApplicationInfo().loadIcon(activity.getPackageManager())).getBitmap();
                        image = new UMImage(activity, shareBmp);
                    } else if (key.startsWith("/")) { // a file
                        imageUri = Uri.fromFile(new File(key));
                        image = new UMImage(activity, BitmapFactory.decodeFile(key));
                    } else if (key.contains("://")) { // an url
                        image = new UMImage(activity, key);
                    }
                }
            }
        }
        // With any other kind of data the title stays null, and each share* method falls back to
        // its own default.
        if (content!=null)
            this.title=content.getTitle();

        // Saved names carry a counter suffix: the first save writes shareimg.png, the second
        // shareimg_2.png. The counter is static, so names stay distinct across helper instances.
        if (shareBmp!=null) {
            String shareDir = imageDir;
            imageCounter ++;
            String imageNameStr = imageName + (imageCounter>1?"_"+Integer.toString(imageCounter):"") + ".png";
            String imgPath = shareDir + "/" + imageNameStr;
            ScreenshotUtil.saveBitmap(shareBmp, shareDir, imageNameStr);
            imageUri = Uri.fromFile(
                    new File(imgPath));
        }
	}
	
	/**
	 * Called by SharePopupWindow's constructor. The WECHAT pair is checked when either entry is
	 * listed, and the QQ pair when either of its entries is. Nothing happens without a
	 * ShareContent.
	 */
	public void configurePlatforms(SharePopupWindow sharePopupWindow) {
		if (content!=null) {
    		ArrayList<SharePlatform> platforms = content.getPlatforms();
    		if (platforms!=null) {
    			if (platforms.contains(SharePlatforms.WECHAT) || platforms.contains(SharePlatforms.WECHAT_CIRCLE))
        			configureWeixin(sharePopupWindow);
        		if (platforms.contains(SharePlatforms.QQ) || platforms.contains(SharePlatforms.QZONE))
        			configureQQ(sharePopupWindow);
    		} else {
    			configureQQ(sharePopupWindow);
    			configureWeixin(sharePopupWindow);
    		}
    	}
	}
	
	/**
	 * Reads the app id and secret from resources, falling back to settings for each value. With
	 * both present, it registers them and makes sure both WECHAT entries are listed; otherwise it
	 * removes them. The list is edited only when a popup is given.
	 */
	private void configureWeixin(SharePopupWindow sharePopupWindow) {
		String weixinAppId = AppUrlManager.getAndroidResourceString(activity, "app_share_id_weixin");
        String weixinAppSecret = AppUrlManager.getAndroidResourceString(activity, "app_share_secret_weixin");
        if (weixinAppId==null || weixinAppId.length()==0)
        	weixinAppId=UserApp.getInstance().getSettingValue("APP_SETTINGS.SHARE_ID_WEIXIN");
        if (weixinAppSecret==null || weixinAppSecret.length()==0) {
        	weixinAppSecret=UserApp.getInstance().getSettingValue("APP_SETTINGS.SHARE_SECRET_WEIXIN");
        }

        if (weixinAppId!=null && weixinAppId.length()>0 && weixinAppSecret!=null && weixinAppSecret.length()>0) {
        	PlatformConfig.setWeixin(weixinAppId, weixinAppSecret);
        	if (sharePopupWindow!=null) {
        		if (!content.getPlatforms().contains(SharePlatforms.WECHAT))
        			content.getPlatforms().add(SharePlatforms.WECHAT);
        		if (!content.getPlatforms().contains(SharePlatforms.WECHAT_CIRCLE))
        			content.getPlatforms().add(SharePlatforms.WECHAT_CIRCLE);
        		sharePopupWindow.refresh();
        	}
        	
        } else {
        	if (sharePopupWindow!=null) {
        		content.getPlatforms().remove(SharePlatforms.WECHAT);
        		content.getPlatforms().remove(SharePlatforms.WECHAT_CIRCLE);
        		sharePopupWindow.refresh();
        	}
        }
	}
	
	private void configureQQ(SharePopupWindow sharePopupWindow) {
		// QQ needs a link. With a popup, a null or empty url removes both QQ entries without
		// reading any keys. Without a popup, only a null url skips setup. For example, url "" with
		// a popup present falls to the last branch and removes QQ and QZONE.
		if (url!=null && (url.length()!=0 || sharePopupWindow==null)) {
            String qqAppId = AppUrlManager.getAndroidResourceString(activity, "app_share_id_qq");
            String qqAppKey = AppUrlManager.getAndroidResourceString(activity, "app_share_key_qq");
            if (qqAppId==null || qqAppId.length()==0)
                qqAppId=UserApp.getInstance().getSettingValue("APP_SETTINGS.SHARE_ID_QQ");
            if (qqAppKey==null || qqAppKey.length()==0)
                qqAppKey=UserApp.getInstance().getSettingValue("APP_SETTINGS.SHARE_KEY_QQ");

            if (qqAppId!=null && qqAppId.length()>0
                    && qqAppKey!=null && qqAppKey.length()>0) {
	        	PlatformConfig.setQQZone(qqAppId, qqAppKey);
	        	if (sharePopupWindow!=null) {
	        		if (!content.getPlatforms().contains(SharePlatforms.QQ))
	        			content.getPlatforms().add(SharePlatforms.QQ);
	        		if (!content.getPlatforms().contains(SharePlatforms.QZONE))
	        			content.getPlatforms().add(SharePlatforms.QZONE);
	        		sharePopupWindow.refresh();
	        	}
	        } else {
	        	if (sharePopupWindow!=null) {
	        		content.getPlatforms().remove(SharePlatforms.QQ);
	        		content.getPlatforms().remove(SharePlatforms.QZONE);
	        		sharePopupWindow.refresh();
	        	}
	        }
		} else if (sharePopupWindow!=null) {
			content.getPlatforms().remove(SharePlatforms.QQ);
    		content.getPlatforms().remove(SharePlatforms.QZONE);
    		sharePopupWindow.refresh();
		}
	}
	
	/**
	 * With no link, sends the image alone, or the text if there is no image. With a link, sends a
	 * titled link with text and an optional image, using a fixed default title when the content
	 * has none.
	 */
	public void shareWeixin() {
		ShareAction action = new ShareAction(activity);
		if (url==null) {
			if (image!=null)
				action.withMedia(image);
			else
				action.withText(text);
		} else {
			if (title!=null)
				action.withTitle(title);
			else
				action.withTitle("分享到微信");

			action.withTargetUrl(url);
			if (image!=null) {
				action.withMedia(image);
			}
			action.withText(text);
		}
		action.setCallback(listener);
		action.setPlatform(SHARE_MEDIA.WEIXIN);
    	action.share();
	}
	
	/**
	 * Same as shareWeixin, except that with a link, an image and no content title, withTitle is
	 * called a second time, with the share text, after the default title.
	 */
	public void shareWeixinCircle() {
		ShareAction action = new ShareAction(activity);
		if (url==null) {
			if (image!=null) 
				action.withMedia(image);
			else
				action.withText(text);
		} else {
			action.withText(text);

			if (title!=null)
				action.withTitle(title);
			else
				action.withTitle("分享到朋友圈");

			action.withTargetUrl(url);
			if (image!=null) {
				action.withMedia(image);
				if (title==null)
					action.withTitle(text);
			}
		}
		action.setCallback(listener);
		action.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
    	action.share();
	}
	
	/**
	 * QQ and QZone sends need a link; without one the user is told and the system chooser is used
	 * instead. An empty url still goes through ShareAction.
	 */
	public void shareQQ() {
		if (url==null) {
			UserApp.showToast("没有分享链接，使用默认分享功能");
			shareSystem();
		} else {
			ShareAction action = new ShareAction(activity);
	    	action.withText(text);
            if (title == null)
        	    action.withTitle("分享到QQ");
            else
                action.withTitle(title);
            if (image != null)
            	action.withMedia(image);
            action.withTargetUrl(url);
	    	action.setCallback(listener);
	    	action.setPlatform(SHARE_MEDIA.QQ);
	    	action.share();
		}
	}
	
	/**
	 * Same flow as shareQQ, but targets QZONE with its own default title.
	 */
	public void shareQZone() {
		if (url==null) {
			UserApp.showToast("没有分享链接，使用默认分享功能");
			shareSystem();
		} else {
			ShareAction action = new ShareAction(activity);
			action.withText(text);
	        action.withTargetUrl(url);
	        if (title==null)
	        	action.withTitle("分享到QQ空间");
            else
	        	action.withTitle(title);
            if (image!=null)
            	action.withMedia(image);
	    	action.setCallback(listener);
	    	action.setPlatform(SHARE_MEDIA.QZONE);
	    	action.share();
		}
	}
	
	public void shareSystem() {
        if (title==null || title.length()==0)
            title = "分享";
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain"); //设置分享内容的类型
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		if (imageUri!=null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.setType("image/*");
        }
		//设置分享列表的标题，并且每次都显示分享列表
		activity.startActivity(Intent.createChooser(shareIntent, "请选择分享方式"));
    }


    /**
     * Posts a share hit for the item. The parameters are userId; device and app strings joined
     * with ::; itemId; hitType 3 with its label; and the current time in tk. Progress display is
     * turned off.
     */
    private void reportHit(Context context, String newsId){
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.custDataUrl = UserApp.getServerUrl()+"ctweixun.nx?action=hit";
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", StringCodec.toStr(UserApp.getInstance().getUserId()));
        params.put("devInfo", UserApp.getInstance().getDeviceModel() + "::" + UserApp.getInstance().getDeviceIdStr() + "::"
                + UserApp.getInstance().getOsVersion());
        params.put("appInfo", UserApp.getAppName() + "::" + UserApp.getAppPackage() + "::"
                + UserApp.getAppVersionName());
        params.put("itemId", newsId);
        params.put("hitType", "3");
        params.put("hitTypeName", "分享");
        params.put("tk", Long.toString(System.currentTimeMillis()));
        dataLoader.postParams = params;
        dataLoader.showProgress = false;
        dataLoader.init(context, 1);
        dataLoader.refreshData();
    }


    /**
     * Static, so shared by every helper. This class only ever increments imageCounter, once per
     * saved bitmap.
     */
    public static String imageDir = UserApp.getAppStoragePath() + "/bashareimg";
    public static String imageName  = "shareimg";
    public static int imageCounter = 0;
    /**
     * Maps the library's media value to the code sent in the SHARE_SUCCESS broadcast: QQ 1, QZONE
     * 2, WEIXIN 3, WEIXIN_CIRCLE 4, and anything else 999.
     */
    private String platformCode(SHARE_MEDIA platform) {
        return platform==SHARE_MEDIA.QQ?"1":platform==SHARE_MEDIA.QZONE?"2"
                :platform==SHARE_MEDIA.WEIXIN?"3":platform==SHARE_MEDIA.WEIXIN_CIRCLE?"4":"999";
    }

    /**
     * Dispatches by name equality to the matching send method; a null or unlisted platform does
     * nothing. CustomShareChannel entries are handled by the popup and never reach here.
     */
    public void shareTo(SharePlatform platform) {
    	if (platform!=null) {
        	if (platform.equals(SharePlatforms.WECHAT))
        		shareWeixin();
        	else if (platform.equals(SharePlatforms.WECHAT_CIRCLE))
        		shareWeixinCircle();
        	else if (platform.equals(SharePlatforms.QQ))
        		shareQQ();
        	else if (platform.equals(SharePlatforms.QZONE))
        		shareQZone();
        	else if (platform.equals(SharePlatforms.OTHER))
        		shareSystem();
    	}
    }

}
