/*
 * Runs the list screen on the API's author list, fields and title.
 */
package com.galvivel.sapientia_lovelight;

// Lists the authors; picking one shows a quote of that author
public class AutorenActivity extends KategorieActivity {

	public AutorenActivity() {
		super("autoren", "autor_id", "autoren_text", "Autoren");
	}
}
