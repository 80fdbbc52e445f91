/*
 * Shows a single quote chosen by the "objectID" intent extra. onCreate builds the request URL from
 * a fixed base, the getMD5 value of the app's label and that id. It then shows a progress dialog
 * and queues a Volley JsonArrayRequest on the AppController queue. When the array arrives, each
 * element's fields are written into the layout's views, images are loaded through Volley's
 * ImageLoader and Picasso, and the quote plus its author become the text of an ACTION_SEND intent.
 * That same intent is handed to the ShareActionProvider when the options menu is built, and the
 * other menu items open activities by class name or send the task to the back.
 */
package com.galvivel.zitate_sportslite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galvivel.zitate_sportslite.app.AppController;
import com.galvivel.zitate_sportslite.util.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZitatActivity extends Activity {
	private static final String TAG = ZitatActivity.class.getSimpleName();
	/**
	 * Base of the request URL; onCreate extends this field in place with the getMD5 segment before
	 * the quote id is added.
	 */
	private String url = "https://api.zitate-service.example/sapientia-zitat/";
	private ProgressDialog pDialog;

	/**
	 * Id of the quote to request, read from the "objectID" extra and later overwritten with the
	 * objectId of each parsed response element.
	 */
	private String urlObjectId;
	private String customTitle;

	private String zitatsharetext;
	
	// TEXTS
	private String HTMLImageLink;
	private String HTMLAutorLink;
	
	/**
	 * Built in onCreate before any response arrives, filled with the quote text in onResponse, and
	 * handed to the share provider in onCreateOptionsMenu, so it must exist before the menu is
	 * created.
	 */
	private Intent shareIntent;
	  private ShareActionProvider mShareActionProvider;
	/**
	 * Taken from the AppController singleton when the activity is constructed; onResponse fetches
	 * it again if it is still null.
	 */
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zitat);
		// Admob Anzeige - Anfrage.
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		final Intent intent = getIntent();
		Bundle bundlevalues = intent.getExtras();
		
		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		setTitle("Zitat");

		// Without extras the id stays null and the title stays "Zitat"; a missing "titel" extra
		// still enters this branch and yields the title "Weisheit: null".
		if (bundlevalues != null) {
			// ZUFALL
			if (urlObjectId == "menue_zufall" || urlObjectId == null) {
				urlObjectId = (String) bundlevalues.get("objectID");
			}
			customTitle = ((String) bundlevalues.get("titel"));
			setTitle("Weisheit: " + customTitle);
		}

		// Action bar.
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#1b1b1b")));
		// Progress Dialog.
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("Lade Weisheit...");
		// The dialog stays up until hidePDialog runs from the response, the error listener or
		// onDestroy, whichever comes first.
		pDialog.show();

		// The path segment after the base is whatever AppController.getMD5 returns for the app's
		// visible label, so a different label gives a different request URL.
		url = url + AppController.getMD5(getApplicationInfo().loadLabel(getPackageManager()).toString());
		// Final URL is base, getMD5 segment, a slash and the id; a null id is concatenated as the
		// text "null".
		JsonArrayRequest menueReq = new JsonArrayRequest(url + "/"
				+ urlObjectId, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				Log.d(TAG, response.toString());
				// Dismissed before parsing, so the dialog is closed whatever the parse loop does.
				hidePDialog();
				// Parsing json
				for (int i = 0; i < response.length(); i++) {
					// A JSONException from a missing key skips only the rest of that element;
					// views already set for it keep their new values and the loop continues.
					try {
						JSONObject obj = response.getJSONObject(i);
						if (imageLoader == null) {
							imageLoader = AppController.getInstance()
									.getImageLoader();
						}
						// LAYOUTS
						NetworkImageView kategorie_image = (NetworkImageView) findViewById(R.id.kategorie_image);
						ImageView autoren_imagepic = (ImageView) findViewById(R.id.autoren_imagepic);
						final TextView zitat = (TextView) findViewById(R.id.zitat);

						final TextView objectid = (TextView) findViewById(R.id.objectid);
						final TextView autoren_id = (TextView) findViewById(R.id.autoren_id);
						final TextView kategorie_id = (TextView) findViewById(R.id.kategorie_id);
						
						final TextView kategorie_text = (TextView) findViewById(R.id.kategorie_text);
						final TextView kategorie_beschreibung = (TextView) findViewById(R.id.kategorie_beschreibung);
						

						TextView autoren_text = (TextView) findViewById(R.id.autoren_text);		
						TextView autoren_beschreibung = (TextView) findViewById(R.id.autoren_beschreibung);
						TextView autoren_imagequelle = (TextView) findViewById(R.id.autoren_imagequelle);
						
						TextView autoren_moreinfo = (TextView) findViewById(R.id.autoren_moreinfo);
						
						LinearLayout autoren_infoview = (LinearLayout) findViewById(R.id.autoren_infoview);
						// IMAGE
						kategorie_image.setImageUrl(obj.getString("kategorie_image"),
								imageLoader);
						// fit() scales the author image to the measured size of the ImageView
						// before the rounding transformation is drawn.
						Picasso.with(getApplicationContext())
								.load(obj.getString("autor_image")).transform(new RoundedTransformation(8, 0))
								.fit().into(autoren_imagepic);

						// ZITAT
						zitat.setText(obj.getString("zitat"));
						
						// SHARETEXT
						zitatsharetext = obj.getString("zitat");
						// Share text is the quote followed by " Von " and the author, e.g. "Ohne
						// Fleiß kein Preis Von Anonym".
						zitatsharetext += " Von "+obj.getString("autoren_text");
						shareIntent.putExtra(Intent.EXTRA_SUBJECT,"");
						shareIntent.putExtra(Intent.EXTRA_TEXT,
								zitatsharetext);
						
						autoren_text.setText("Autor: "+obj.getString("autoren_text"));
						kategorie_text.setText("Kategorie: "+obj.getString("kategorie_text"));
						objectid.setText(obj.getString("objectId"));
						autoren_id.setText(obj.getString("autor_id"));
						kategorie_id.setText(obj.getString("kategorie_id"));
						autoren_beschreibung.setText(obj.getString("autoren_beschreibung"));
						kategorie_beschreibung.setText(obj.getString("kategorie_beschreibung"));
						// HTML BILDERQUELLE, MEHR INFOS
						HTMLImageLink = obj.getString("autoren_imagequelle");
						HTMLAutorLink = obj.getString("autoren_wikilink");
						// Html.fromHtml turns the server's markup into styled text, and
						// LinkMovementMethod makes any links in it clickable.
						autoren_imagequelle.setText(Html.fromHtml(HTMLImageLink));
						autoren_imagequelle.setMovementMethod(LinkMovementMethod
								.getInstance());
						autoren_moreinfo.setText(Html.fromHtml(HTMLAutorLink));
						autoren_moreinfo.setMovementMethod(LinkMovementMethod
						.getInstance());
						// NUR WENN WIKILINK DABEI IST.
						if(HTMLAutorLink.length()<3){
							autoren_infoview.setVisibility(View.GONE);
						}
						
					urlObjectId = obj.getString("objectId");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On a request failure only a log line is written and the dialog is closed; the
				// views keep their layout defaults.
				VolleyLog.d(TAG, "Error: " + error.getMessage());
				hidePDialog();
			}
		});
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(menueReq);
	}

	/*
	 * Bild anzeigen.
	 */
	public void showImage(View v) {
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the dialog if the activity is destroyed while the request is still pending.
		hidePDialog();
	}
	
	public void startMenueActivity(String MyClass) {
		Intent openNewIntent;
		try {
			// Class name is the getPackageURL prefix followed directly by MyClass with no
			// separator added; an unknown name only prints a stack trace and nothing opens.
			openNewIntent = new Intent(this, Class.forName(AppController.getInstance().getPackageURL()+MyClass));
			startActivity(openNewIntent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}	
	}

	/**
	 * The field is nulled after dismissing, so a later call from one of the other two paths does
	 * nothing.
	 */
	private void hidePDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}

	/*
	 * MENUE
	 */

	public void startSubMenueActivity(String MyClass) {
		Intent openNewIntent;
		try {
			// Same lookup as startMenueActivity; the new activity receives no extras.
			openNewIntent = new Intent(this, Class.forName(AppController.getInstance().getPackageURL()+MyClass));
			startActivity(openNewIntent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.zitat_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_item_share);
       
        // Fetch and store ShareActionProvider
        mShareActionProvider = (ShareActionProvider) item.getActionProvider();
        // Hands over the shareIntent from onCreate, which carries the quote text only once a
        // response has been parsed.
        mShareActionProvider.setShareIntent(shareIntent);
        mShareActionProvider.onCreateActionView();
        return super.onCreateOptionsMenu(menu);
    }
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Only for the action-bar menu: a menu whose class is named MenuBuilder gets
		// setOptionalIconsVisible(true) through reflection so overflow items show their icons; a
		// missing method is only logged, and any other reflection failure is rethrown as a
		// RuntimeException.
		if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method m = menu.getClass().getDeclaredMethod(
							"setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (NoSuchMethodException e) {
					Log.e(TAG, "onMenuOpened", e);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case R.id.action_kategorie:
			startSubMenueActivity("KategorieActivity");
			return true;
		case R.id.action_autoren:
			startSubMenueActivity("AutorenActivity");
			return true;
		case R.id.action_quit:
			// Quit first moves the whole task to the background and then finishes this activity.
			moveTaskToBack(true);

			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
