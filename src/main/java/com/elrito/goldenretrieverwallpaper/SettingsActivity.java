/*
 * Builds the wallpaper settings screen in code from the asset directory. It lists the assets and
 * passes each name through DesCipher.decrypt, sorts the listed and decrypted arrays together, and
 * scans the decrypted names to choose the sections: sound, decorations and sprite animations when
 * matching assets exist, and backgrounds always. Every control reads its start state from the
 * default SharedPreferences and writes back under its own key: volumeLevelEnabled, volumeLevel, a
 * sprite's decrypted name, that name plus "Enabled", and listBackground. Background thumbnails are
 * decoded by BackgroundLoader on a worker thread, which finds its target in backgroundViews by
 * position, so each view is added to that list before its loader is started.
 */
package com.elrito.goldenretrieverwallpaper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.sdk.adsbase.StartAppAd;

import app.effects.DesCipher;
import app.effects.EffectAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SettingsActivity extends Activity {
	/**
	 * Default shared preferences; set at the start of onCreate before any control reads its
	 * initial state, and written by every listener.
	 */
	private SharedPreferences prefs;
	/**
	 * Background thumbnails in creation order; position j here is the index passed to
	 * BackgroundLoader, and the click handler walks the whole list to clear the selection mark.
	 */
	private ArrayList<ImageView> backgroundViews;

	private LinearLayout firstLayout = null;
	private LinearLayout secondLayout = null;
	private LinearLayout thirdLayout = null;
	private TextView titleView = null;
	private LinearLayout fourthLayout = null;

	private String selectedBackground = null;

	/**
	 * Loads one background thumbnail; params[0] is the listed asset name and params[1] the
	 * thumbnail's position in backgroundViews as a decimal string.
	 */
	private class BackgroundLoader extends AsyncTask<String, String, Void> {
		/**
		 * Kept as fields so onPostExecute, running on the UI thread, can read what doInBackground
		 * produced.
		 */
		BitmapDrawable drawable = null;
		int index = 1;

		@Override
		protected Void doInBackground(String... params) {
			index = Integer.parseInt(params[1]);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			byte[] array = null;
			
	        try {
	        	// First tries the asset named by DesCipher.encrypt of "back" plus index + 1 plus
	        	// ".jpg", so index 0 looks for the form of "back1.jpg"; on IOException it falls
	        	// back to the full background asset from params[0].
	        	InputStream is = getAssets().open(DesCipher.encrypt("back" + (index + 1) + ".jpg"));
				array = DesCipher.decryptStream(is);
			} catch (IOException e) {
				try {
					InputStream is = getAssets().open(params[0]);
					array = DesCipher.decryptStream(is);
					// Only the fallback is subsampled: inSampleSize 4 keeps a quarter of each
					// side, so a 1080 by 1920 image decodes at 270 by 480.
					options.inSampleSize = 4;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(array, 0, array.length, options));
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Places the drawable in the view at the position that onCreate passed, which was
			// added to the list before execute was called.
			backgroundViews.get(index).setImageDrawable(drawable);
		}
	}
	
	@Override
	public void onBackPressed() {
		// The ad SDK sees the back press before the default handling finishes the activity.
		StartAppAd.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The 0.5 is added to the density, not to each size: at density 2.0, scale is 2.5 and width
		// is 750 pixels. EffectAdapter sizes the effect grid's cells and height on the same factor.
		float scale = getResources().getDisplayMetrics().density + 0.5f;	
		
		// Sizes are truncated to whole pixels; at scale 2.5, padding 5 * 2.5 = 12.5 becomes 12 and
		// margin becomes 25.
		final int width = (int) (300 * scale);
		final int padding = (int)(5 * scale);
		final int margin = (int) (10 * scale);

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		setContentView(R.layout.settings_layout);

		backgroundViews = new ArrayList<ImageView>();
		// Sections are appended to this layout in order: sound, decorations, animations, then
		// backgrounds.
		final LinearLayout contentLayout = findViewById(R.id.contentLayout);

		// Get all encrypted asset set from assets directory.
		String[] list = null;
		try {
			list = getAssets().list("");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// listDec[i] is always the decrypted name of list[i]; both arrays must stay aligned index
		// by index.
		String listDec[] = new String[list.length];

		for (int i = 0; i < list.length; i++) {
			// Add to decrypted list decrypted asset.
			listDec[i] = DesCipher.decrypt(list[i]);
		}

		// Sort list.
		for (int i = 0; i < listDec.length; i++) {
			// Exchange sort on the trimmed decrypted names; every swap is mirrored in list, so
			// ["sprite_b", "ground_a"] becomes ["ground_a", "sprite_b"] and the listed names
			// follow their partners.
			for (int j = i + 1; j < listDec.length; j++) {
				// Compare every asset which not predetermine.
				if (listDec[j].trim().compareTo(listDec[i].trim()) < 0) {
					String tmp = listDec[i];
					listDec[i] = listDec[j];
					listDec[j] = tmp;
					
					tmp = list[i];
					list[i] = list[j];
					list[j] = tmp;
				}
			}
		}

		// Check which settings options are available.
		boolean isSpriteFind = false;
		boolean isSoundFind = false;
		boolean isDecorationFind = false;
		// Each flag, once set, stops its own check for later names; a sprite name that fails the
		// animation filter leaves this iteration before the sound and decoration checks run.
		for (int i = 0; i < list.length; i++) {
			// Find sprite set; a sprite that is not an animation skips the other checks.
			if (!isSpriteFind && listDec[i].startsWith("sprite")) {
				// Same filter as the animation section below, so isSpriteFind is true only when
				// that section will get at least one row.
				if (listDec[i].contains("_rain")
						|| listDec[i].contains("_snowfall")
						|| listDec[i].contains("_random")
						|| listDec[i].contains("_drops")
						|| listDec[i].contains("_spark")
						|| listDec[i].contains("_firework")
						|| listDec[i].contains("_stamp")
						|| !listDec[i].contains("_tr_")) {
					continue;
				}
				isSpriteFind = true;
			}
			
			// Find sound set.
			if (!isSoundFind && (listDec[i].contains("_sound_") || listDec[i].contains("sound_") || listDec[i].contains("_sound"))) {
				isSoundFind = true;
			} else if (!isDecorationFind) {
				// Find decoration effects set.
				for (String effectName : WallpaperEngine.effectNames) {
					// Substring match: an effect name anywhere in the decrypted name turns on the
					// decoration section.
					if (listDec[i].contains(effectName)) {
						isDecorationFind = true;
						break;
					}
				}
			}
			
		}

		TextView txtTest = new TextView(this);
		txtTest.setText(getResources().getString(R.string.double_tap));
		txtTest.setPadding(10, 10, 10, 10);
		txtTest.setTextColor(Color.WHITE);
		
		View row = new View(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0);
		lp.setMargins(0, 0, 0, margin);
		row.setLayoutParams(lp);
		row.setBackgroundColor(Color.WHITE);

		//Add sound section.
		if (isSoundFind) {
			//Create section title.
			txtTest = new TextView(this);
			txtTest.setText(getResources().getString(R.string.soundsCategory));
			txtTest.setPadding(10, 10, 10, 10);
			txtTest.setTextColor(Color.WHITE);
			contentLayout.addView(txtTest);

			//Create sound volume label and checkbox.
			LinearLayout ll = new LinearLayout(this);
			lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, margin, 0, margin);
			ll.setLayoutParams(lp);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setGravity(Gravity.TOP | Gravity.LEFT);
			ll.setHorizontalGravity(Gravity.LEFT);
			contentLayout.addView(ll);

			CheckBox checkBox = new CheckBox(this);
			ll.addView(checkBox);
			checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			// Scaling only changes how the box is drawn, not its measured size in the row.
			checkBox.setScaleX(2f);
			checkBox.setScaleY(2f);

			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) checkBox.getLayoutParams();
			marginLayoutParams.setMargins(margin, 0, margin, 0);
			checkBox.setLayoutParams(marginLayoutParams);

			// setButtonTintList exists from API 21; older devices keep the default check box tint.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				checkBox.setButtonTintList(ColorStateList.valueOf(Color.WHITE));
			}
			// A missing key counts as enabled.
			if (prefs.getBoolean("volumeLevelEnabled", true)) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
			checkBox.setEnabled(true);

			checkBox.setChecked(prefs.getBoolean("volumeLevelEnabled", true));
			// The listener is attached after the initial state is set, so building the screen
			// writes nothing.
			checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> saveVolumeEnabled(buttonView, isChecked));

			txtTest = new TextView(this);
			txtTest.setText(getResources().getString(R.string.soundsEnabled));
			txtTest.setTextColor(Color.WHITE);
			ll.addView(txtTest);

			//Create sound volume adjust section.
			final TextView volumeLabel = new TextView(this);
			volumeLabel.setText(getResources().getString(R.string.adjustVolumeLevel));
			volumeLabel.setTextColor(Color.WHITE);
			contentLayout.addView(volumeLabel);

			final SeekBar volumeSeekBar = new SeekBar(this);
			contentLayout.addView(volumeSeekBar);
			volumeSeekBar.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// Volume range is 0 to 100, defaulting to 50 when nothing is stored.
			volumeSeekBar.setMax(100);
			volumeSeekBar.setScaleX(1.2f);
			volumeSeekBar.setScaleY(1.2f);
			marginLayoutParams = (ViewGroup.MarginLayoutParams) volumeSeekBar.getLayoutParams();
			volumeSeekBar.setLayoutParams(marginLayoutParams);
			marginLayoutParams.setMargins(margin, 0, 0, 0);

			volumeSeekBar.getProgressDrawable().setColorFilter(
					Color.WHITE, PorterDuff.Mode.SRC_IN);
			// The animated setProgress(int, boolean) overload needs API 24, the first level above
			// M.
			if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				volumeSeekBar.setProgress(prefs.getInt("volumeLevel", 50), true);
			} else {
				volumeSeekBar.setProgress(prefs.getInt("volumeLevel", 50));
			}
			volumeSeekBar.getThumb().setColorFilter(Color.WHITE,
					PorterDuff.Mode.SRC_IN);
			volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				// The level is saved only when the finger lifts; changes while dragging are not
				// stored.
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					SharedPreferences.Editor e = prefs.edit();
					e.remove("volumeLevel");
					e.commit();

					e.putInt("volumeLevel", seekBar.getProgress());
					e.commit();
				}
			});

			// Invisible spacer: zero height with a bottom margin of 20 * scale, 50 pixels at scale
			// 2.5.
			row = new View(this);
			lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0);
			lp.setMargins(0, 0, 0, (int) (20 * scale));
			row.setLayoutParams(lp);
			contentLayout.addView(row);
		}

		if (isDecorationFind) {
			// One-pixel white divider, drawn before the section title.
			row = new View(this);
			lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 1);
			lp.setMargins(0, 0, 0, margin);
			row.setLayoutParams(lp);
			row.setBackgroundColor(Color.WHITE);
			contentLayout.addView(row);
			
			txtTest = new TextView(this);
			txtTest.setText(getResources().getString(R.string.decorationsCategory));
			txtTest.setPadding(10, 10, 10, 10);
			txtTest.setTextColor(Color.WHITE);
			contentLayout.addView(txtTest);

 	       final int numColumn = 3;
 	       
 	       EffectAdapter effectAdapter = new EffectAdapter(this, numColumn);
 	       
 	       GridView gridView = new GridView(this);
 	       // The grid gets a fixed width and the height the adapter computes, not a wrap-content
 	       // height.
 	       gridView.setLayoutParams(new ViewGroup.LayoutParams(width, effectAdapter.getTotalHeight()));
   		   contentLayout.addView(gridView);
 	       // At scale 2.5 each column starts at 750 / 3 = 250 pixels; STRETCH_COLUMN_WIDTH then
 	       // spreads any leftover width.
 	       gridView.setColumnWidth((int) (width / (float) numColumn));
 	       gridView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
 	       gridView.setHorizontalSpacing(0);
 	       gridView.setVerticalSpacing(padding);
 	       gridView.setNumColumns(numColumn);
 	       gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
 	       gridView.setAdapter(effectAdapter);
 	       
 	       // The adapter also handles item clicks, so effect selection is handled in
 	       // EffectAdapter.
 	       gridView.setOnItemClickListener(effectAdapter);
		}
		
		//Add sprite section.
		if (isSpriteFind) {
			row = new View(this);
			lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 1);
			lp.setMargins(0, 0, 0, margin);
			row.setLayoutParams(lp);
			row.setBackgroundColor(Color.WHITE);
			contentLayout.addView(row);
			
			//Create section title.
			txtTest = new TextView(this);
			txtTest.setText(getResources().getString(R.string.animationsCategory));
			txtTest.setPadding(10, 10, 10, 10);
			txtTest.setTextColor(Color.WHITE);
			contentLayout.addView(txtTest);

			// Rows appear in the sorted order of decrypted names.
			for (int k = 0; k < list.length; k++) {
				if (listDec[k].startsWith("sprite")) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// With this flag the first decode below fills only outWidth and outHeight and
					// returns no bitmap.
					options.inJustDecodeBounds = true;

					if (!listDec[k].contains("_rain")
							&& !listDec[k].contains("_snowfall")
							&& !listDec[k].contains("_random")
							&& !listDec[k].contains("_drops")
							&& !listDec[k].contains("_spark")
							&& !listDec[k].contains("_firework")
							&& !listDec[k].contains("_stamp")) {
						if (listDec[k].contains("_tr_")) {
							int frames = 1;

							// Parsing name, divide it with symbols of underline.
							// Find token with "fr" letters to count frames.
							String[] tokens = listDec[k].split("_");
							// For a decrypted name such as "sprite_tr_8fr_a.png", token "8fr" ends
							// with "fr" and splitting on letters leaves "8", so frames is 8; with
							// no such token frames stays 1 and the whole sheet is used.
							for (String token : tokens) {
								if (token.endsWith("fr")) {
									// Leave in the token only numbers, the rest of characters delete and parse integer.
									String ending = token.split("[a-z]")[0];
									frames = Integer.parseInt(ending);
									break;
								}
							}

							LinearLayout ll = new LinearLayout(this);
							lp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.setMargins(0, margin, 0, margin);
							ll.setLayoutParams(lp);
							ll.setOrientation(LinearLayout.HORIZONTAL);
							ll.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
							contentLayout.addView(ll);

							// Add current value label.
							final TextView valueView = new TextView(this);
							// The preference key is the decrypted sprite name itself, defaulting
							// to 5; the label and the seek bar both start from it.
							final int val = prefs.getInt(listDec[k], 5);
							valueView.setText("" + val);
							valueView.setTextColor(Color.WHITE);
							ll.addView(valueView);

							ll = new LinearLayout(this);
							lp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.setMargins(0, margin, 0, margin);
							ll.setLayoutParams(lp);
							ll.setOrientation(LinearLayout.HORIZONTAL);
							ll.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
							contentLayout.addView(ll);

							final ImageView image = new ImageView(this);
							LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
									(int) (30 * scale),
									LinearLayout.LayoutParams.WRAP_CONTENT);
							imageLayoutParams.setMargins(0, 0, margin, 0);
							image.setLayoutParams(imageLayoutParams);

							byte[] array;
							try {
								InputStream is = getAssets().open(list[k]);
								array = DesCipher.decryptStream(is);
							} catch (IOException e) {
								e.printStackTrace();
								array = null;
							}
							// Bounds come from the first decode; the second decodes the full sheet
							// and crops the leftmost frame, so an 800-pixel-wide sheet of 8 frames
							// yields a 100-pixel crop, then scaled to 100 by 100 without
							// filtering.
							BitmapFactory.decodeStream(new ByteArrayInputStream(array), null, options);
							Bitmap bitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(
									BitmapFactory.decodeByteArray(array, 0, array.length),
									0, 0, options.outWidth / frames,
									options.outHeight), 100, 100, false);
							image.setImageBitmap(bitmap);
							ll.addView(image);

							// Add "speed" seek bar.
							final SeekBar speedSeekBar = new SeekBar(this);
							ll.addView(speedSeekBar);
							speedSeekBar.setLayoutParams(new LinearLayout.LayoutParams(
									(int) (170 * scale), LinearLayout.LayoutParams.WRAP_CONTENT));
							// Speed range is 0 to 20.
							speedSeekBar.setMax(20);
							speedSeekBar.setScaleX(1.2f);
							speedSeekBar.setScaleY(1.2f);
							ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) speedSeekBar.getLayoutParams();
							speedSeekBar.setLayoutParams(marginLayoutParams);
							marginLayoutParams.setMargins(margin, 0, 0, 0);

							speedSeekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
							if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
								speedSeekBar.setProgress(prefs.getInt(listDec[k], 5), true);
							} else {
								speedSeekBar.setProgress(prefs.getInt(listDec[k], 5));
							}
							speedSeekBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

							// Captured for the listeners: the seek bar saves under key, the check
							// box under key plus "Enabled".
							final String key = listDec[k];

							speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

								@Override
								public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {

								}

								@Override
								public void onStopTrackingTouch(SeekBar seekBar) {
									// The label changes only on release, together with the stored
									// value.
									valueView.setText("" + seekBar.getProgress());

									SharedPreferences.Editor e = prefs.edit();
									e.remove(key);
									e.commit();

									e.putInt(key, seekBar.getProgress());
									e.commit();
								}
							});

							// Add checkbox.
							final CheckBox checkBox = new CheckBox(SettingsActivity.this);
							ll.addView(checkBox);
							checkBox.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
							checkBox.setScaleX(2f);
							checkBox.setScaleY(2f);
							marginLayoutParams = (ViewGroup.MarginLayoutParams) checkBox.getLayoutParams();
							marginLayoutParams.setMargins(margin, 0, 0, 0);
							checkBox.setLayoutParams(marginLayoutParams);

							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								checkBox.setButtonTintList(ColorStateList.valueOf(Color.WHITE));
							}
							// A missing key counts as enabled.
							if (prefs.getBoolean(listDec[k] + "Enabled", true)) {
								checkBox.setChecked(true);
							} else {
								checkBox.setChecked(false);
							}

							// Attached after the initial state is set, so setup writes nothing.
							checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									SharedPreferences.Editor e = prefs.edit();
									e.remove(key + "Enabled");
									e.commit();

									e.putBoolean(key + "Enabled", isChecked);
									e.commit();
								}
							});
						}
					}
				}
			}
		}

		// The background section is built whatever assets were found.
		row = new View(this);
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		lp.setMargins(0, 0, 0, margin);
		row.setLayoutParams(lp);
		row.setBackgroundColor(Color.WHITE);
		contentLayout.addView(row);
		
		//Create background section title.
		txtTest = new TextView(this);
		txtTest.setText(getResources().getString(R.string.backgroundsCategory));
		txtTest.setPadding(10, 10, 10, 10);
		txtTest.setTextColor(Color.WHITE);
		contentLayout.addView(txtTest);

		LinearLayout ll = new LinearLayout(this);
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, margin, 0, margin);
		ll.setLayoutParams(lp);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.TOP | Gravity.LEFT);
		ll.setHorizontalGravity(Gravity.LEFT);
		contentLayout.addView(ll);

		final CheckBox checkBox = new CheckBox(this);
		ll.addView(checkBox);
		checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		checkBox.setScaleX(2f);
		checkBox.setScaleY(2f);

		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) checkBox.getLayoutParams();
		marginLayoutParams.setMargins(margin, 0, margin, 0);
		checkBox.setLayoutParams(marginLayoutParams);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			checkBox.setButtonTintList(ColorStateList.valueOf(Color.WHITE));
		}
		// "gallery" is both the default and the value the slideshow check box stands for, so it
		// starts checked when no background was ever chosen.
		if (prefs.getString("listBackground", "gallery").equals("gallery")) {
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}

		checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only checking writes; unchecking stores nothing, so listBackground changes away
				// from "gallery" only when a thumbnail is tapped.
				if (isChecked) {
					SharedPreferences.Editor e = prefs.edit();
					e.remove("listBackground");
					e.commit();

					e.putString("listBackground", "gallery");
					e.commit();
				}
			}
		});

		txtTest = new TextView(this);
		txtTest.setText(getResources().getString(R.string.slideshowText));
		txtTest.setTextColor(Color.WHITE);
		ll.addView(txtTest);

		// Count grounds.
		int imagesCount = 0;
		// Uses the same filter as the placement loop below; the two must agree, because j ==
		// imagesCount - 1 marks the last placed image there.
		for (int i = 0; i < list.length; i++) {
			if (listDec[i].startsWith("ground_")
					|| listDec[i].contains("_ground_")) {
				if (listDec[i].contains("_vert")
						|| listDec[i].contains("_portrait")) {
					if (!listDec[i].contains("_top")
							&& !listDec[i].contains("_bottom")
							&& !listDec[i].contains("blankstub")) {
						imagesCount++;
					}
				}
			}
		}

		final int columnsCount;
		// 4 or 6 images fill two or three rows of 2 exactly; any other count uses 3 columns, so 5
		// images give a row of 3 and a row of 2.
		if (imagesCount == 4 || imagesCount == 6) {
			columnsCount = 2;
		} else {
			columnsCount = 3;
		}

		// Add imagesCount background images to view group.
		int j = 0;
		// Last row for finish to fill.
		ll = new LinearLayout(this);
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(lp);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER_HORIZONTAL);
		
		for (int i = 0; i < list.length; i++) {
			if (listDec[i].startsWith("ground_")
					|| listDec[i].contains("_ground_")) {
				if (listDec[i].contains("_vert")
						|| listDec[i].contains("_portrait")) {
					if (!listDec[i].contains("_top")
							&& !listDec[i].contains("_bottom")
							&& !listDec[i].contains("blankstub")) {
						final ImageView image = new ImageView(this);
						// Added before its loader starts, so backgroundViews.get(j) in
						// onPostExecute finds this view.
						backgroundViews.add(image);
						// The listed asset name, not the decrypted one, is what gets stored and
						// compared against listBackground.
						final String imageName = list[i];

						// Width 0 with weight 1 splits the row evenly; height is 120 * scale for 2
						// columns and 90 * scale for 3, 300 or 225 pixels at scale 2.5.
						lp = new LinearLayout.LayoutParams(0, columnsCount == 2 ? (int) (120 * scale) : (int) (90 * scale)); 
						lp.weight = 1;
						lp.setMargins(padding, padding, padding, padding);
						image.setLayoutParams(lp);

						image.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Put new background name to shared preferences.
								SharedPreferences.Editor e = prefs.edit();
								e.remove("listBackground");
								e.commit();

								e.putString("listBackground", imageName);
								e.commit();

								// Set "slide show" checkbox to false.
								checkBox.setChecked(false);

								// Clear the mark from all backgrounds.
								for (ImageView backgroundView : backgroundViews) {
									backgroundView.setBackgroundColor(Color.TRANSPARENT);
								}
								// Mark selected background.
								v.setBackgroundColor(Color.WHITE);
								// A white background behind 5 pixels of padding shows as a border
								// around the image.
								v.setPadding(5, 5, 5, 5);

								// Show background selected message.
								Toast.makeText(SettingsActivity.this, 
										getString(R.string.backgroundSelected), Toast.LENGTH_LONG).show();
							}
						});

						image.setScaleType(ImageView.ScaleType.CENTER_CROP);

						// Marks the stored selection when the screen is built.
						if (prefs.getString("listBackground", "gallery").equals(
								list[i])) {
							image.setBackgroundColor(Color.WHITE);
							image.setPadding(5, 5, 5, 5);
						}

						ll.addView(image);
						
						// A full row is attached at once and a fresh one started for the next
						// images.
						if (ll.getChildCount() == columnsCount) {
							contentLayout.addView(ll);

							ll = new LinearLayout(this);
							lp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							ll.setLayoutParams(lp);
							ll.setOrientation(LinearLayout.HORIZONTAL);
							ll.setGravity(Gravity.CENTER_HORIZONTAL);
						}

						// After the last image, the open row is padded with empty cells so its
						// images keep the same width; a row already attached in full leaves none.
						if (j == imagesCount - 1 && ll.getChildCount() > 0) {
							// With 5 images in 3 columns, the last row holds 2 images and receives
							// one empty cell.
							while (ll.getChildCount() < columnsCount) {
								ImageView img = new ImageView(this);
								lp = new LinearLayout.LayoutParams(0, 
										columnsCount == 2 ? (int) (120 * scale) : (int) (90 * scale));
								lp.weight = 1;
								lp.setMargins(padding, padding, padding, padding);
								img.setLayoutParams(lp);
								ll.addView(img);
							}
							contentLayout.addView(ll);
						}
						
						//Load background in different thread.
						new BackgroundLoader().execute(list[i], "" + j);
						
						j++;
					}
				}
			}
		}
	}
	
    /**
     * Handles the sound check box, replacing volumeLevelEnabled with the new checked state.
     */
    private void saveVolumeEnabled(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor e = prefs.edit();
        e.remove("volumeLevelEnabled");
        e.commit();

        e.putBoolean("volumeLevelEnabled", isChecked);
        e.commit();
    }
}
