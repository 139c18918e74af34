package com.valvorio.smsbackuprestore;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;

import com.valvorio.smsbackuprestore.animation.PulseAnimator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

@SuppressLint("NewApi")
public class AdManager {

	private String packageList, giftImageUrl, giftTitle, giftUrl, giftPackage;
	private int displayCount = 8, maxDisplays = 7, adType;
	private ArrayList<AdItem> items;
	private boolean enabled=true, showAds;
	private Activity activity;
	private ArrayList<String> installedPackages;
	private float minimumRating=1.64f;
	/**
	 * Static so the click handler of any instance can cancel the running pulse.
	 */
	private static ObjectAnimator pulseAnimator;

	AdManager(Activity activity) {
		super();
		showAds = true;
		adType = 1;
		this.activity = activity;
	}

	protected void load() {
	  new ParamsFetchTask().execute();
		// Runs before the task's onPostExecute, which is delivered later on the main thread, so
		// each load may pulse again.
		SmsConstants.giftClicked = false;
	}

	// Returns true when the package is NOT installed.
	protected static boolean isPackageInstalled(String packagename, Activity activity) {
		PackageManager pm = activity.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}
	}

	protected class AdItem {

		protected String title;
		protected String link;
		protected String description;
		protected String packageName;
		protected String imageUrl;
		protected String rating;
		protected String id;

	}

	class ParamsFetchTask extends AsyncTask<Void, Void, Void> {

	  String[] params;
		String response = "";
		int status = 3;
		boolean online;

		@Override
		protected Void doInBackground(Void... voids) {
			 try {
	        online = AppUtils.isNetworkAvailable(activity);
	        if (!online)
	          return null;
			    URL url = new URL("https://ads.example/smsapp/appnext/params.txt");
	        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	        urlConnection.setConnectTimeout(3000);
	        urlConnection.setRequestMethod("GET");
	        urlConnection.connect();

	        InputStream inputStream = urlConnection.getInputStream();
	        StringBuilder stringBuilder = new StringBuilder();

	        String line;

	        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	        try {
	          while ((line = reader.readLine()) != null) {
	            stringBuilder.append(line);
	          }
	        } catch (Exception e) {
	          status = -1;
	        }

	        response = stringBuilder.toString();

	        // Lines were joined without separators, so the "|" split sees one string; the pipe is
	        // escaped because split takes a regex.
	        params = response.split("\\|");

	      } catch (Exception e) {
	        status = -1;
	      }
        return null;

		}

		@Override
		protected void onPostExecute(Void v) {
			try {
			// On any fetch failure, every value, including showAds, stays at its default and no ad
			// load starts.
			if (!online || status == -1)
				return;
			try {
				// A missing or failing field keeps the previous value instead of aborting, because
				// each field below sits in its own try whose finally moves on to the next field.
				if (params[0].contentEquals("false"))
					showAds = false;
				else
					showAds = true;
			} catch (Exception e) {
			} finally {
				try {
					adType = AppUtils.parseIntOr(params[1], 1);
					if (!params[2].contentEquals("E")) {
						giftImageUrl = params[2];
						giftTitle = params[3];
						giftUrl = params[4];
						giftPackage = params[5];
					}
				} catch (Exception e2) {
				} finally {
					try {
						if (params[6].contentEquals("false"))
							enabled = false;
					} catch (Exception e) {
					} finally {
						try {
							if (!params[8].contentEquals("E"))
								packageList = params[8];
						} catch (Exception e) {
						} finally {
							try {
								// Defaults differ from the field initialisers: a bad field gives 3
								// and 5 here, while an offline or failed fetch keeps 7 and 8.
								maxDisplays = AppUtils.parseIntOr(params[7], 3);
								displayCount = AppUtils.parseIntOr(params[9], 5);
								// If field 10, 7 or 9 is missing, the rest of this block is
								// skipped, so the minimum rating and ad type below are not stored
								// either.
								if (!params[10].contentEquals("E")) {
									installedPackages = new ArrayList<String>();
                  try {
                    String[] newitems = params[10].split(",");
                    for (String string : newitems) {
                      installedPackages.add(string);
                    }
                  } catch (Exception e) {
                  }
								}
								try {
									// Field 15 is stored only if field 13 parses first; a response
									// ending at field 13 stores the rating but not the ad type.
									minimumRating = Float.valueOf(params[13]);
									AppUtils.setStringPref(activity, "ads_with_minimum", String.valueOf(minimumRating));
									AppUtils.setStringPref(activity, "ad_type", params[15]);
								} catch (Exception e) {
								}
							} catch (Exception e) {
							} finally {
								// This runs whenever showAds is true, even if later fields were
								// missing, so the ad load then uses the defaults or earlier
								// values.
								if (showAds)
									new AdLoadTask().execute();
							}
						}
					}
				}
			}
			} catch (Exception e) {
			}
		}

	}

	class AdLoadTask extends AsyncTask<Void, Void, Void> {
		String title = null;
		String link = null;
		String giftPackage = null;
		Drawable icon;
		String description = null;
		String rating = null;
		String packageName = null;

		@Override
		protected Void doInBackground(Void... voids) {
			if (adType == 0 || adType == 5) {
				boolean loaded = false;
				try {
					URL imageUrl = new URL(giftImageUrl);
					URLConnection conn = imageUrl.openConnection();
					Bitmap loadedImage = BitmapFactory.decodeStream(conn.getInputStream());
					loadedImage = Bitmap.createScaledBitmap(loadedImage, 200, 200, false);
					icon = new BitmapDrawable(activity.getResources(), loadedImage);
					loaded = true;
				} catch (Exception e) {
				} finally {
					// A failed image download still leaves the ad usable, only without an icon.
					if (!loaded)
						icon = null;
					title = giftTitle;
					link = giftUrl;
					giftPackage = AdManager.this.giftPackage;
				}
			}

			if (adType == 1) {
				try {
					ArrayList<String> validatedItems = null;

					if (packageList != null) {
						validatedItems = new ArrayList<String>(Arrays.asList(packageList.split(",")));
					}

					Collections.sort(items, ratingComparator);

					for (AdItem item : items) {

						if (packageList != null) {
							// Since the helper returns true for packages that are absent, only
							// items that are not installed and are listed in packageList qualify.
							if (isPackageInstalled(item.packageName, activity) && validatedItems.contains(item.packageName)) {
								boolean loaded = false;
								try {
									URL imageUrl = new URL(item.imageUrl);
									URLConnection conn = imageUrl.openConnection();
									Bitmap loadedImage = BitmapFactory.decodeStream(conn.getInputStream());
									loadedImage = Bitmap.createScaledBitmap(loadedImage, 200, 200, false);
									icon = new BitmapDrawable(activity.getResources(), loadedImage);
									loaded = true;
								} catch (Exception e) {
								} finally {
									if (!loaded)
										icon = null;
									title = item.title;
									link = item.link;
									giftPackage = item.description;
									try {
										description = item.packageName;
										rating = item.rating;
										packageName = item.id;
									} catch (Exception e) {
									}
								}
								break;
							}

						}

					}
				} catch (Exception e) {
				}

				try {
					// Fallback when no listed item matched: take the highest-rated item that is
					// not installed, ignoring packageList.
					if (title == null && link == null && giftPackage == null) {
						Collections.sort(items, ratingComparator);
						for (AdItem item : items)
							if (isPackageInstalled(item.packageName, activity)) {
								boolean loaded = false;
								try {
									URL imageUrl = new URL(item.imageUrl);
									URLConnection conn = imageUrl.openConnection();
									Bitmap loadedImage = BitmapFactory.decodeStream(conn.getInputStream());
									loadedImage = Bitmap.createScaledBitmap(loadedImage, 200, 200, false);
									icon = new BitmapDrawable(activity.getResources(), loadedImage);
									loaded = true;
								} catch (Exception e) {
								} finally {
									if (!loaded)
										icon = null;
									title = item.title;
									link = item.link;
									giftPackage = item.description;
									try {
										description = item.packageName;
										rating = item.rating;
										packageName = item.id;
									} catch (Exception e) {
									}
								}
								break;
							}
					}

				} catch (Exception e) {
				}
			}

			return null;

		}

		@Override
		protected void onPostExecute(Void voids) {
			try {
			// Gift ads show only when title, link and package were all set from the params.
			if ((adType == 0 || adType == 5) && title != null && link != null && giftPackage != null) {
				ImageButton giftBox = (ImageButton) activity.findViewById(R.id.gift_box);
				boolean isInstalled = AppUtils.isPackageInstalled(AppUtils.getPackageIdFromUrl(giftPackage), activity);
				if (!isInstalled) {
					giftBox.setVisibility(View.VISIBLE);
					giftBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							SmsConstants.giftClicked = true;
							if (pulseAnimator != null)
								pulseAnimator.cancel();
							AppUtils.showPromoDialog(activity, icon, title, link, giftPackage, AdManager.this, description, rating, packageName);
						}
					});

					// A click sets this flag, so the pulse is not restarted for later loads until
					// load() clears it again.
					if (!SmsConstants.giftClicked)
						pulseAnimator = PulseAnimator.create().setView(giftBox).setDuration(500).setRepeatMode(2).setRepeatCount(20).start();
				}

			}
			} catch (Exception e) {
			}
		}

	}
	
	private static Comparator<AdItem> ratingComparator = new Comparator<AdItem>() {
    
    @Override
    public int compare(AdItem item1, AdItem item2) {
      return compareRatings(item1, item2);
    }

    private int compareRatings(AdItem a1, AdItem a2) {
      float rating1 , rating2;
      int flag = -1;
      try {
        // The arguments are swapped, so sorting puts higher ratings first. A missing or unparsable
        // rating counts as 0.0, so such items sort last.
        rating1 = AppUtils.parseFloatOr(a2.rating, 0.0f);
        rating2 = AppUtils.parseFloatOr(a1.rating, 0.0f);
        flag = Float.compare(rating1, rating2);
      } catch (Exception e) {
        flag = -1;
      }
      return flag;
    }
  };

}
