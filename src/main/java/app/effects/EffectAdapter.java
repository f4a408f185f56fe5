/*
 * Fills a grid of selectable effects and saves the chosen one in the default shared preferences
 * under the key "effect". The constructor lists the root asset names, decrypts each with
 * DesCipher.decrypt, and adds at most one entry per effect category, after a leading "none" entry.
 * Entries live in three parallel lists indexed by grid position. getView builds cells, recording
 * each new one in views, and paints yellow the cell whose name equals the stored "effect".
 * onItemClick repaints the recorded cells and stores the clicked name.
 */
package app.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrito.goldenretrieverwallpaper.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EffectAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {// 图片适配器

	private Context context; // 上下文环境

	/**
	 * iconIds, labels and effectNames are always appended together, so one index selects the same
	 * entry in all three; index 0 is always "none".
	 */
	private List<Integer> iconIds; // 效果图标ID列表
	private List<String> labels; // 效果名称列表
	private List<String> effectNames; // 效果名称列表

	/**
	 * Holds every cell built by getView so onItemClick can repaint them; cells are only added,
	 * never removed.
	 */
	private List<View> views; // 实例视图列表

	private int itemSize; // 格子宽高
	private int spacing; // 格子间隔

	private float density; // 屏幕像素密度

	private SharedPreferences prefs; // 共享偏好
	
	private int columns;

	public EffectAdapter(Context context, int columns) {
		this.context = context;

		this.effectNames = new ArrayList<String>();
		this.labels = new ArrayList<String>();
		this.iconIds = new ArrayList<Integer>();
		this.views = new ArrayList<View>();
		
		this.columns = columns;

		// The 0.5 is added to the density before scaling. At density 2.0 the factor is 2.5, giving
		// itemSize (int)(70×2.5)=175 and spacing (int)(5×2.5)=12.
		density = this.context.getResources().getDisplayMetrics().density + 0.5f;
		itemSize = (int) (70 * density);
		spacing = (int) (5 * density);

		String assets_names[] = null;
		try {
			assets_names = this.context.getAssets().list("");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// "none" is added before the assets are scanned, so it always comes first and is selected
		// when no effect has been saved.
		this.effectNames.add("none");
		this.iconIds.add(R.drawable.launcher);
		this.labels.add(context.getResources().getString(R.string.none));		
		
		boolean dropsonGlass;
		boolean mistedGlass;
		boolean overlayOK;
		boolean rainOK;
		boolean snowFall;
		boolean sparks;
		boolean fireworks;
		boolean frozenGlass;
		boolean crashGlass;
		boolean bulletHoles;
		boolean random;
		boolean fog;
		boolean stamps;
		boolean web;
		dropsonGlass = false;
		mistedGlass = false;
		overlayOK = false;
		rainOK = false;
		snowFall = false;
		sparks = false;
		fireworks = false;
		frozenGlass = false;
		crashGlass = false;
		bulletHoles = false;
		random = false;
		fog = false;
		stamps = false;
		web = false;
		// Asset names are matched only after decryption, so a name that decrypts to an empty
		// string matches no category.
		for (String file_name : assets_names) {
			String fn = DesCipher.decrypt(file_name);
			// Each flag lets a category be added once. Because of the else-if chain, one name adds
			// at most one entry, but a name whose category is already taken can still fall through
			// to a later test. For example, a second name containing "drops_on_glass", "_vert" and
			// "_rain" can add the rain entry.
			if (fn.contains("drops_on_glass") && fn.contains("_vert")&& dropsonGlass == false) {
				dropsonGlass = true;
				this.effectNames.add("drops_on_glass");
				this.iconIds.add(R.drawable.launcher);
				this.labels.add(context.getResources().getString(R.string.dropsonGlass));
			} else if (fn.contains("misted_glass") && fn.contains("_vert") && mistedGlass == false) {
				mistedGlass = true;
				this.effectNames.add("misted_glass");
				this.iconIds.add(R.drawable.launcher);
				this.labels.add(context.getResources().getString(R.string.mistedGlass));
			} else if (fn.contains("frozen_glass") && fn.contains("_vert")&& frozenGlass == false) {
				frozenGlass = true;
				this.effectNames.add("frozen_glass");
				this.iconIds.add(R.drawable.launcher);
				this.labels.add(context.getResources().getString(R.string.frozenGlass));
			} else if ((fn.contains("crash_glass") && fn.contains("_vert") && crashGlass == false)) {
				crashGlass = true;
				this.effectNames.add("crash_glass");
				this.iconIds.add(R.drawable.launcher);
				this.labels.add(context.getResources().getString(R.string.crashGlass));
			} else if ((fn.contains("bullet_holes") && fn.contains("_vert") && bulletHoles == false)) {
				bulletHoles = true;
				this.effectNames.add("bullet_holes");
				this.iconIds.add(R.drawable.launcher);
				this.labels.add(context.getResources().getString(R.string.bulletHoles));
			} else if ((fn.contains("overlay_")&& overlayOK == false)) {
				overlayOK = true;
				this.effectNames.add("overlay_enabled");
				this.iconIds.add(R.drawable.launcher);
				this.labels.add(context.getResources().getString(R.string.overlay_enabled));
			} else if ((fn.contains("_rain")&& rainOK == false)) {
				rainOK = true;
				this.effectNames.add("rain_enabled");
				this.iconIds.add(R.drawable.launcher);
				this.labels.add(context.getResources().getString(R.string.rain_enabled));
			} else if ((fn.contains("_snowfall")&& snowFall == false)) {
				snowFall = true;
				this.effectNames.add("snowfall_enabled");
				this.iconIds.add(R.drawable.launcher);
				this.labels.add(context.getResources().getString(R.string.snowfall_enabled));
			} else if ((fn.contains("spark_")&& sparks == false)) {
				sparks = true;
				this.effectNames.add("sparks_enabled");
				this.iconIds.add(R.drawable.launcher);
				this.labels.add(context.getResources().getString(R.string.sparks_enabled));
			} else if ((fn.contains("firework_")&&fireworks == false)) {
				fireworks = true;
				this.effectNames.add("fireworks_enabled");
				this.iconIds.add(R.drawable.launcher);
				this.labels.add(context.getResources().getString(R.string.fireworks_enabled));
			} else if ((fn.contains("stamp_") && stamps == false)) {
				stamps = true;
				this.effectNames.add("stamps_enabled");
				this.iconIds.add(R.drawable.launcher);
				this.labels.add(context.getResources().getString(R.string.stamps_enabled));
			} else if ((fn.contains("fog_") && fog == false)) {
				fog = true;
				this.effectNames.add("fog_enabled");
				this.iconIds.add(R.drawable.launcher);
				this.labels.add(context.getResources().getString(R.string.fog_enabled));
			} else if ((fn.contains("web_") && fn.contains("_vert") && web == false)) {
				web = true;
				this.effectNames.add("web_enabled");
				this.iconIds.add(R.drawable.launcher);
				this.labels.add(context.getResources().getString(R.string.web_enabled));
			} else if ((fn.contains("_scatter") || fn.contains("_random")) && random == false) {
				random = true;
				this.effectNames.add("random_enabled");
				this.iconIds.add(R.drawable.launcher);
				this.labels.add(context.getResources().getString(R.string.Scatter));
			}
		}
		// These are the same default preferences that getView reads and onItemClick writes.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public int getTotalHeight() {
		// Rows are rounded up before multiplying, and each row is counted as itemSize plus eight
		// spacings. For example, 5 entries in 3 columns give 2 rows; with itemSize 175 and spacing
		// 12 that is 2×(175+96)=542.
		return (int) Math.ceil(effectNames.size() / (float)this.columns) * (itemSize + spacing * 8);
	}

	@Override
	public int getCount() {
		return effectNames.size();
	}

	@Override
	public Object getItem(int position) {
		return effectNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so code that tells entries apart must use the position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout tableView;

		// The image and label are set only when a cell is first built; a recycled convertView
		// keeps the content it already has.
		if (convertView == null) {

			tableView = new LinearLayout(context);
			tableView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			tableView.setOrientation(LinearLayout.VERTICAL);
			tableView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			tableView.setPadding(spacing, spacing, spacing, spacing);

			// 第一层框架
			LinearLayout frameView = new LinearLayout(context);
			frameView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			frameView.setOrientation(LinearLayout.VERTICAL);
			frameView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			frameView.setBackgroundColor(Color.BLACK);
			frameView.setPadding(0, spacing, 0, spacing);
			tableView.addView(frameView);

			ImageView imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setImageResource(iconIds.get(position));
			imageView.setBackgroundColor(Color.BLACK);
			TextView label = new TextView(context);
			label.setGravity(Gravity.CENTER_HORIZONTAL);
			label.setTextColor(Color.WHITE);
			label.setText(labels.get(position));

			frameView.addView(imageView);
			frameView.addView(label);

			// A view is recorded only when it is first built; the grid may build several for one
			// position, so onItemClick highlights the clicked view itself.
			views.add(tableView);
		} else {
			tableView = (LinearLayout) convertView;
		}

		// The highlight is recomputed on every call from the saved preference, with "none" as the
		// default, so the "none" cell is yellow until a different choice is stored.
		if (effectNames.get(position).equals(prefs.getString("effect", "none"))) {
			tableView.setBackgroundColor(Color.YELLOW);
		} else {
			tableView.setBackgroundColor(Color.TRANSPARENT);
		}

		return tableView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Cells are matched by reference, so only the exact view that was clicked turns yellow and
		// every other recorded cell is cleared.
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i) == view) {
				views.get(i).setBackgroundColor(Color.YELLOW);
				views.get(i).refreshDrawableState();
			} else {
				views.get(i).setBackgroundColor(Color.TRANSPARENT);
				views.get(i).refreshDrawableState();
			}
		}

		String str = (String) getItem(position);
		SharedPreferences.Editor editor = prefs.edit();
		// Each commit writes synchronously. The key is removed and committed before the new name
		// is put and committed again, so later reads see only the newly clicked effect.
		editor.remove("effect");
		editor.commit();
		editor.putString("effect", str);
		editor.commit();
	}

}
