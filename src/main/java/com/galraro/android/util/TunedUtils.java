/*
 * Helpers for loading images through a resizing image server with Picasso, converting between
 * pixels and dp, comparing version strings, updating the cached user's social-login flags, finding
 * a free local port and removing a downloaded APK. Image loading goes from setImageViewAsync to
 * getThumborImageUrl, which sizes the request from the view's measured dimensions. That means the
 * view has to be laid out first.
 */
package com.galraro.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;
import com.galraro.android.data.UserAccountType;
import com.galraro.android.model.DbModel;
import com.galraro.android.model.Login;
import com.galraro.android.model.UserProfileModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;

public class TunedUtils {

	/**
	 * Joins the lines without any separator, so line breaks are lost. If an IOException occurs, it
	 * returns the exception message instead of the partial text.
	 */
	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return e.getMessage();
		} 
		return sb.toString();
	}
	
	/**
	 * Uses defaults: not a banner, no callback, and the default filter.
	 */
	public static void setImageViewAsync(final ImageView imageView, final String url, final Integer placehold, final Transformation transform) {
		setImageViewAsync(imageView, url, placehold, transform, false, null, null);
	}
	
	public static void setImageViewAsync(final ImageView imageView, final String url, final Integer placehold, final Transformation transform, final Boolean isBanner, final Callback callback, final String imageFilter) {
		
		// A measured width of 0 means the view has not been laid out yet. The listener removes
		// itself before calling again, so it runs once per deferral, and the retry uses the
		// measured size.
		if (imageView.getMeasuredWidth() == 0) {
			imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					setImageViewAsync(imageView, url, placehold, transform, isBanner, callback,imageFilter);
				}
			});
		} else {
			
			final String thumborImageURL = getThumborImageUrl(imageView.getContext(), url, imageView, isBanner, imageFilter);
	
			// The first attempt uses NetworkPolicy.OFFLINE, so only cached images are loaded. On
			// error it falls back to a second request that may use the network.
			RequestCreator imageRequest = Picasso.with(imageView.getContext()).load(thumborImageURL).networkPolicy(NetworkPolicy.OFFLINE);
			if (transform != null) {
				imageRequest.transform(transform);
			}
			if (placehold != null) {
				imageRequest.placeholder(placehold);
			}
			imageRequest.into(imageView, new Callback() {
				@Override
				public void onSuccess() {
					if (callback!=null) {
						callback.onSuccess();
					}
				}
	
				@Override
				public void onError() {
					//Try loading the thumbor image again as maybe its not cached.  This time, allow live fetching...
					RequestCreator imageRequest = Picasso.with(imageView.getContext()).load(thumborImageURL);
					if (transform != null) {
						imageRequest.transform(transform);
					}
					if (placehold != null) {
						imageRequest.placeholder(placehold);
					}
					imageRequest.into(imageView, new Callback() {
	
						@Override
						public void onSuccess() {
							if (callback!=null) {
								callback.onSuccess();
							}				
						}
	
						@Override
						public void onError() {
							if (callback!=null) {
								callback.onError();
							}								
						}
	
					});			
				}
			});
		}
	}
	
	/**
	 * Works out the requested size. For example, a banner 300 wide becomes 300x150. A missing
	 * width or height becomes 150x150, and a null view becomes 80x20.
	 */
	public static String getThumborImageUrl(Context context, String url, ImageView imageView, Boolean isBanner, String imageFilter) {
		int width = 0;
		int height = 0;
		if (imageView!=null) {
			width = imageView.getMeasuredWidth();
			if (isBanner) {
				height = width/2;
			} else {
				height = imageView.getMeasuredHeight();
			}
			if (height == 0 || width == 0) {
				height = width = 150;
			}
		} else {
			height = 20;
			width = 80;
		}
		if (imageFilter == null) {
			imageFilter = "/smart/filters:quality(90)";
		} else if (imageFilter.contains("blur")) {
			width = width/4;
			height = height/4;
		}

		String strPixel = String.valueOf(width) + "x" + String.valueOf(height);
		
		// The result has the form "/WxH" followed by the filter, for example
		// "/300x150/smart/filters:quality(90)".
		String strParam = "/" + strPixel + imageFilter;
		
		return getThumborImageUrl(context, url, strParam);
	}

	/**
	 * Returns url unchanged when url is null, when no server URL is configured, or when the host
	 * and path of url already start with those of the server. Both url and the configured server
	 * URL must contain "://", because element 1 of each split is read.
	 */
	public static String getThumborImageUrl(Context context, String url, String strParam) {
		if (url != null) {
	
			String strThumborURL = PreferenceUtils.getThumborImageURL(context);
			if (strThumborURL != null) {
				String incomingUrl = url.split("://")[1];
				String thumborUrl = strThumborURL.split("://")[1];
			    if (!incomingUrl.startsWith(thumborUrl)) {
					if (strThumborURL != null && strThumborURL.length() > 0 && !Utils.isNull(url)
					) {
		
						// Cuts the scheme up to its first slash, so one slash is left before the
						// host. Because it uses substring by length, the scheme is assumed to be
						// at the start of the string.
						if (url.contains("https:/")) {
							url = url.substring("https:/".length());
						} else if (url.contains("http:/")) {
							url = url.substring("http:/".length());
						}
						
						// Joins the server base, the size and filter segment, and the path that
						// starts with the host.
						url = strThumborURL + strParam + url;
						Log.i("Thumbor", url);
					}
			    }
			}
		}
		return url;
	}

	
	public static Float convertPixelToDp(Context context, int pixels) {
		Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Divides by density, e.g. 100 px at 320 dpi gives 50.
	    Float dp = pixels / (metrics.densityDpi / 160f);
	    return dp;
	}

	/**
	 * Multiplies dp by the display's density factor. For example, 10 dp on a 2.0 density screen
	 * gives 20.0.
	 */
	public static Float convertDpToPixel(Context context, int dp) {
	    Resources r = context.getResources();
	    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	    return px;
	}
	
	/**
	 * Compares dot-separated numbers one at a time and returns the first nonzero result of
	 * Integer.compareTo. Only as many parts as the shorter string has are compared, so "1.2" and
	 * "1.2.5" count as equal. A null or empty string gives 0, and a part that is not a number
	 * throws NumberFormatException.
	 */
	public static int compareVersions(String ver1, String ver2) {
		
	    if ((ver1!=null && ver1.length()>0) && (ver2!=null && ver2.length()>0)) {
	        String[] levels1 = ver1.split("\\.");
	        String[] levels2 = ver2.split("\\.");
	        
	        if (levels1!=null && levels1.length>0 &&
	        	levels2!=null && levels2.length>0) {
		        int length = Math.min(levels1.length, levels2.length);
		        for (int i = 0; i < length; i++) {
		            Integer v1 = (i < levels1.length) ?Integer.parseInt(levels1[i]) : 0;
		            Integer v2 = (i < levels2.length) ?Integer.parseInt(levels2[i]) : 0;
		            int compare = v1.compareTo(v2);
		            if (compare != 0) {
		                return compare;
		            }
		        }
	        }
	    }
	    
	    return 0;
	}
	
	/*
	 * Retrieve logged in user and check its isUserUpdated field.
	 * If not yet updated, set the facebook / twitter user flags from the
	 * type of the user's last login and save the user.
	 */
	public static void checkDbUpgrade() {
		UserProfileModel currentUser = GlobalCache.getCurrentUser();
		
		if (currentUser != null 
			&& (currentUser.getIsUserUpdated() == null || currentUser.getIsUserUpdated() == 0)) {
			
			// Defaults to the device account type when the user has no logins.
			String type = UserAccountType.ACCOUNT_DEVICE.getDescription(); 
			if (currentUser != null){
				List<Login> userlogins = currentUser.getLogins(currentUser);
				if(userlogins != null){
					// Goes through the whole list, so the type of the last login wins.
					for(Login login : userlogins){
						type = login.getType();
					}
				}						
			}
			if (type.equals(UserAccountType.ACCOUNT_FACEBOOK.getDescription())){
				currentUser.setFacebookUser(1);
				currentUser.setTwitterUser(0);
			} else if (type.equals(UserAccountType.ACCOUNT_TWITTER
				.getDescription())) {
				currentUser.setFacebookUser(0);
				currentUser.setTwitterUser(1);
			} else {
				currentUser.setFacebookUser(0);
				currentUser.setTwitterUser(0);						
			}
			// Stores the updated user back in GlobalCache, then saves the cached instance to the
			// database.
			GlobalCache.setCurrentUser(currentUser);
			DbModel.saveCurrentUser(GlobalCache.getCurrentUser());
		}
	}
	
	/**
	 * Falls back to 8081 if scanning throws anything that is not an IOException.
	 */
	public static int getAvailablePort() {
	        int defaultPort = 8081;
	        try {
	            defaultPort = check(8081, 65535);
	        } catch (Exception e) {
	        }
	        return defaultPort;
	    }
	/**
	 * Returns the first port in the inclusive range that can be bound and closed right away. If
	 * none can, it returns 8081.
	 */
	public static int check(int start, int end) {
	        for (int i = start; i <= end; i++) {
	            ServerSocket ss;
	            try {
	                ss = new ServerSocket(i);
	                if (ss != null) {
	                    ss.close();
	                    return i;
	                }
	            } catch (IOException e) {
	                continue;
	            }
	        }
	        return 8081;
	    }

	public static Uri deleteDownloadedApk(Context context) {
		Uri uri;
		String destination = "";
		String fileName = "Nadakita.apk";	

		File cacheBase = PreferenceUtils.getPreferredCacheLocation(context);
		if (cacheBase!=null) {
			String cacheBaseString = cacheBase.getAbsolutePath();
			// Adds a trailing separator only when one is missing, so the file name is never joined
			// straight onto the directory name.
			if (cacheBaseString.charAt(cacheBaseString.length()-1) != File.separatorChar) {
				cacheBaseString = cacheBaseString + File.separator;
			}
			destination = cacheBaseString;
			destination += fileName;

			uri = Uri.parse("file://" + destination);
			
			File file = new File(destination);
			if (file.exists()) {
				file.delete();
			}

		} else {		
			destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
			destination += fileName;

			uri = Uri.parse("file://" + destination);
		
		
			File file = new File(destination);
			if (file.exists()) {
				file.delete();
			}
		}

		return uri;
	}
}
