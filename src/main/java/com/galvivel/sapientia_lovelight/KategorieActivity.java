/*
 * Fetches a list as a JSON array from the quote API, shows one text per element and opens
 * ZitatActivity for the tapped entry. onCreate appends the MD5 of the app's label and the list
 * name to the base URL, shows a progress dialog and queues a Volley request on the AppController
 * queue. The response fills ids and the adapter in the same order, and a tap reads both at its
 * position. The dialog is closed by whichever of response, error or onDestroy comes first.
 */
package com.galvivel.sapientia_lovelight;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.galvivel.sapientia_lovelight.app.AppController;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KategorieActivity extends ListActivity {

	// Log tag
	private static final String TAG = KategorieActivity.class.getSimpleName();

	// Quote json url
	private String url = "https://api.quotes.example/sapientia-zitat/";
	/**
	 * Set to null once dismissed, so later hidePDialog calls do nothing.
	 */
	private ProgressDialog pDialog;

	// List of the API, its id and text fields, and the screen title
	private final String liste;
	private final String idFeld;
	private final String textFeld;
	private final String titel;

	/**
	 * Ids of the loaded entries; index i belongs to the adapter's item i, which onListItemClick
	 * relies on.
	 */
	private ArrayList<String> ids = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	public KategorieActivity() {
		this("kategorie", "kategorie_id", "kategorie_text", "Kategorien");
	}

	/**
	 * liste becomes the last URL path segment; idFeld and textFeld are the keys read from every
	 * array element.
	 */
	protected KategorieActivity(String liste, String idFeld, String textFeld,
			String titel) {
		this.liste = liste;
		this.idFeld = idFeld;
		this.textFeld = textFeld;
		this.titel = titel;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(titel);
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#1b1b1b")));

		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		setListAdapter(adapter);

		pDialog = new ProgressDialog(this);
		pDialog.setMessage("Lade " + titel + "...");
		pDialog.show();

		// Appends to the field: base URL, the 32 hex digits of the label's MD5, a slash and liste,
		// e.g. base + md5 + "/kategorie" for the default list.
		url += AppController.getMD5(getApplicationInfo().loadLabel(
				getPackageManager()).toString()) + "/" + liste;

		// Creating volley request obj
		JsonArrayRequest listeReq = new JsonArrayRequest(url,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						Log.d(TAG, response.toString());
						hidePDialog();

						// Parsing json
						for (int i = 0; i < response.length(); i++) {
							// A JSONException for one element is printed and the loop goes on with
							// the next.
							try {
								JSONObject obj = response.getJSONObject(i);
								ids.add(obj.getString(idFeld));
								adapter.add(obj.getString(textFeld));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.d(TAG, "Error: " + error.getMessage());
						// On failure the list stays empty; only the dialog is closed.
						hidePDialog();
					}
				});

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(listeReq);
	}

	// Shows a quote of the picked entry
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent openNewIntent = new Intent(this, ZitatActivity.class);
		openNewIntent.putExtra("objectID", ids.get(position));
		openNewIntent.putExtra("titel", adapter.getItem(position));
		startActivity(openNewIntent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hidePDialog();
	}

	private void hidePDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}
}
