/*
 * Builds and drives one of several full-screen panels over a map, chosen by the mode argument: a
 * tabbed search panel for streets, points and coordinates with a help tab, a tabbed settings
 * panel, or a list of way markers. Labels and option texts are read with readUTF from entries
 * opened through the map's loader, so each constructor branch depends on the exact order of
 * strings in its entry. Searches scan delimited name index text block by block, 1024 entries per
 * block, and write up to 50 hits into the public resultXs, resultYs and resultIds arrays and into
 * a list's rows. Nearly all state is static, so every static method and listener works on the
 * widgets and results of the most recently built view; per-tab copies of the result arrays let
 * onTabChanged restore a tab's hits. The listeners clear stale result lists when inputs change,
 * and suppressText lets one programmatic text change skip that clearing.
 */
package renlavan.com;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

/**
 * Registers itself as the text, item, spinner, radio and tab listener on its own child views, so
 * each callback must first tell its sources apart by comparing the parent or the current tab.
 */
public final class MapSearchView extends LinearLayout implements TextWatcher, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener, TabHost.OnTabChangeListener
{
	// 1 = search by streetname
	// 2 = search by pointname
	// 3 = settings, help
	// 4 = way list menu
	public static byte mode;

	/**
	 * Scroll wrappers: in mode 3 each wraps one settings tab's layout, while in modes 1 and 2 only
	 * helpScroll is built, wrapping helpLayout.
	 */
	private static ScrollView helpScroll, colorScroll, aboutScroll, streetScroll, pointScroll;
	/**
	 * Content layouts that addLabel targets by its index 0 to 4; which tab each one backs depends
	 * on the mode the constructor ran with.
	 */
	private static LinearLayout streetLayout, pointLayout, coordLayout, helpLayout, extraLayout, buttonRow, secondButtonRow, mainColumn;
	public static LevelSeekBar weightBar;
	public static ItemSpinner colorSpinner, penaltySpinner;
	/**
	 * The street, point and two coordinate fields all have this view as text listener, so any edit
	 * in them reaches afterTextChanged.
	 */
	private static EditField streetInput, pointInput, coordLatInput, coordLonInput; // search string
	/**
	 * Result lists of the three search tabs; rows have the form "name | distance text", or
	 * "(lat,lon) | distance text" on the coordinate tab.
	 */
	private static FileListView streetList, pointList, coordList;
	private static Button leftButton, rightButton, bottomLeftButton, bottomRightButton;
	public static CheckBoxList keepMapBox, settingsBoxes, edgeCacheBox;
	public static TabHostView tabs;

	/**
	 * Mirror of the current search tab's rows, refilled by runSearch and onTabChanged; in mode 4
	 * it instead holds the marker labels and is shown in mainColumn.
	 */
	public static FileListView resultList;
	/**
	 * Carries the current tab's query text in modes 1 and 2, where no layout here adds it, and is
	 * the editable hex color field in mode 3.
	 */
	public static EditField searchInput;

	private static Context context;
	/**
	 * -200 lies outside both the latitude range of -90..90 and the longitude range of -180..180,
	 * so parse methods return it to mean no usable value.
	 */
	private static Double latitude, longitude, invalidValue = -200D;
	/**
	 * One stream shared by all searches; each search closes the previous one before opening the
	 * next entry.
	 */
	private static DataInputStream dataStream;

	private static ChoiceGroup radioGroup;
	public static ItemSpinner typeSpinner;
	private static ItemSpinner unitSpinner;

	// map search result positions
	public static int[] resultXs = new int[50];
	public static int[] resultYs = new int[50];
	// map search result item key
	public static int[] resultIds = new int[50];

	/**
	 * Scratch arrays for one block of 1024 entries, reallocated by every search and refilled for
	 * each block read.
	 */
	private static byte[] pointTypes;
	private static int[] streetIds, pointXs, pointYs;

	/**
	 * formatDistance receives this in the same argument slot where appendResults passes the unit
	 * spinner's position; position 5 is that spinner's sixth entry, the one added without a unit
	 * suffix.
	 */
	private static byte defaultRadius = 5;

	/**
	 * Per-tab copies of the result arrays; runSearch fills the copy of the tab searched, and
	 * onTabChanged copies it back into resultXs, resultYs and resultIds.
	 */
	private static int[] savedXs0 = new int[50];
	private static int[] savedYs0 = new int[50];
	private static int[] savedXs1 = new int[50];
	private static int[] savedYs1 = new int[50];
	private static int[] savedXs2= new int[50];
	private static int[] savedYs2= new int[50];

	private static int[] savedIds0 = new int[50];
	private static int[] savedIds1 = new int[50];
	private static int[] savedIds2 = new int[50];

	/**
	 * savedSizeTab0..2 hold each tab's hit count; labelStart and labelEnd bound the name found in
	 * indexText; blockSize is the number of entries in the block being scanned.
	 */
	private static int resultSize, savedSizeTab0, savedSizeTab1, savedSizeTab2, labelStart, labelEnd, totalCount, blockSize;

	private static String indexText, routingText, colorText; // delimited name index text, settings labels
	/**
	 * Index text entries are laid out as delimiter, name, delimiter, number, so names sit between
	 * odd and even delimiters.
	 */
	private static char delimiter;
	/**
	 * The type spinner gets spinnerItemCount items plus one more, so allIndex, equal to that
	 * count, is the position of the final entry meaning every type.
	 */
	private static byte spinnerItemCount, allIndex;

	static MapView mapView;
	private static MapFileLoader loader;
	/**
	 * Set just before a programmatic setText so the next afterTextChanged leaves the result list
	 * alone; afterTextChanged resets it.
	 */
	private static boolean suppressText = false;

	// create a new search view
	public MapSearchView(int type, String title, MapView parentMapView)
	{
		// The map view supplies the context, the loader, the command names and the settings values
		// every branch below reads.
		super(parentMapView.context);

		Random rand = new Random();
		// A random id is given each time, since several of these views can be created over the
		// app's life.
		setId(rand.nextInt());
		int i;

		context = parentMapView.context;
		mode = (byte)type;
		mapView = parentMapView;
		// With 25 type entries, allIndex 25 is the index of the 26th, added after the loop.
		spinnerItemCount = 25;
		delimiter = '\u00b3';
		allIndex = spinnerItemCount;

		// Lets the gps object open a context menu on this view; onItemClick relies on this when a
		// result is chosen.
		mapView.gps.registerForContextMenu(this);
		loader = mapView.loader;

		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.BLACK);

		mainColumn = new LinearLayout(context);
		mainColumn.setOrientation(LinearLayout.VERTICAL);

		ScrollView scrollView = new ScrollView(context);

		// Search modes build one layout per tab; only the help layout is scrolled.
		if(mode == 1 || mode == 2)
		{
			streetLayout = new LinearLayout(context);
			streetLayout.setOrientation(LinearLayout.VERTICAL);
			pointLayout = new LinearLayout(context);
			pointLayout.setOrientation(LinearLayout.VERTICAL);
			coordLayout = new LinearLayout(context);
			coordLayout.setOrientation(LinearLayout.VERTICAL);
			helpLayout = new LinearLayout(context);
			helpLayout.setOrientation(LinearLayout.VERTICAL);

			helpScroll = new ScrollView(context);
			helpScroll.addView(helpLayout);

			tabs = new TabHostView(context);
		}
		else if(mode == 3)
		{
			// Settings mode wraps each of five layouts in its own scroll view, which become tabs 0
			// to 4 below.
			streetLayout = new LinearLayout(context);
			streetLayout.setOrientation(LinearLayout.VERTICAL);
			pointLayout = new LinearLayout(context);
			pointLayout.setOrientation(LinearLayout.VERTICAL);
			coordLayout = new LinearLayout(context);
			coordLayout.setOrientation(LinearLayout.VERTICAL);
			helpLayout = new LinearLayout(context);
			helpLayout.setOrientation(LinearLayout.VERTICAL);
			extraLayout = new LinearLayout(context);
			extraLayout.setOrientation(LinearLayout.VERTICAL);

			streetScroll = new ScrollView(context);
			streetScroll.addView(streetLayout);
			pointScroll = new ScrollView(context);
			pointScroll.addView(pointLayout);
			helpScroll = new ScrollView(context);
			helpScroll.addView(coordLayout);
			colorScroll = new ScrollView(context);
			colorScroll.addView(helpLayout);
			aboutScroll = new ScrollView(context);
			aboutScroll.addView(extraLayout);

			tabs = new TabHostView(context);
		}
		else
			addView(mainColumn);

		// Each button takes half the view's width, so a pair fills one row.
		if(mode == 1 || mode == 2)
		{
			leftButton = new Button(context);
			leftButton.setLayoutParams(new ViewGroup.LayoutParams(mapView.viewWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
			leftButton.setText(mapView.searchCommand.getName());
			leftButton.setOnClickListener(new SearchLeftButtonListener(this));

			rightButton = new Button(context);
			rightButton.setLayoutParams(new ViewGroup.LayoutParams(mapView.viewWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
			rightButton.setText(mapView.backCommand.getName());
			rightButton.setOnClickListener(new SearchRightButtonListener(this));

			buttonRow = new LinearLayout(context);
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			buttonRow.addView(leftButton);
			buttonRow.addView(rightButton);

			addView(buttonRow);
			addView(tabs);
		}
		else if(mode == 3)
		{
			leftButton = new Button(context);
			leftButton.setLayoutParams(new ViewGroup.LayoutParams(mapView.viewWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
			leftButton.setText(mapView.applySettingsCommand.getName());
			leftButton.setOnClickListener(new SettingsLeftButtonListener(this));

			rightButton = new Button(context);
			rightButton.setLayoutParams(new ViewGroup.LayoutParams(mapView.viewWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
			rightButton.setText(mapView.backCommand.getName());
			rightButton.setOnClickListener(new SettingsRightButtonListener(this));

			buttonRow = new LinearLayout(context);
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			buttonRow.addView(leftButton);
			buttonRow.addView(rightButton);

			addView(buttonRow);
			addView(tabs);
		}
		else if(mode == 4)
		{
			// The way list puts two button rows into mainColumn, which was added to this view
			// above, ahead of the title and marker list.
			leftButton = new Button(context);
			leftButton.setLayoutParams(new ViewGroup.LayoutParams(mapView.viewWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
			leftButton.setText(mapView.setStartCommand.getName());
			leftButton.setOnClickListener(new WayListTopLeftButtonListener(this));

			rightButton = new Button(context);
			rightButton.setLayoutParams(new ViewGroup.LayoutParams(mapView.viewWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
			rightButton.setText(mapView.setDestinationCommand.getName());
			rightButton.setOnClickListener(new WayListTopRightButtonListener(this));

			buttonRow = new LinearLayout(context);
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			buttonRow.addView(leftButton);
			buttonRow.addView(rightButton);

			bottomLeftButton = new Button(context);
			bottomLeftButton.setLayoutParams(new ViewGroup.LayoutParams(mapView.viewWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
			bottomLeftButton.setText(mapView.swapCommand.getName());
			bottomLeftButton.setOnClickListener(new WayListBottomLeftButtonListener(this));

			bottomRightButton = new Button(context);
			bottomRightButton.setLayoutParams(new ViewGroup.LayoutParams(mapView.viewWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
			bottomRightButton.setText(mapView.backCommand.getName());
			bottomRightButton.setOnClickListener(new WayListBottomRightButtonListener(this));

			secondButtonRow = new LinearLayout(context);
			secondButtonRow.setOrientation(LinearLayout.HORIZONTAL);
			secondButtonRow.addView(bottomLeftButton);
			secondButtonRow.addView(bottomRightButton);

			mainColumn.addView(buttonRow);
			mainColumn.addView(secondButtonRow);
		}

		TextView bodyText = new TextView(context);
		bodyText.setText(title);

		mainColumn.addView(bodyText);

		if(mode == 1 || mode == 2)
		{
			try
			{
				// The "sl" entry gives the street tab label, then a string read into streetInput
				// only to advance the stream before the field is cleared.
				DataInputStream ds = new DataInputStream(loader.openEntry("sl"));
				//street
				String bodyString = ds.readUTF();
				addLabel(0, bodyString);
				streetInput = new EditField(context);
				bodyString = ds.readUTF();
				streetInput.setText(bodyString);
				streetInput.setText("");
				streetInput.addTextChangedListener(this);
				streetLayout.addView(streetInput);
				streetList = new FileListView(context);
				streetList.setOnItemSelectedListener(this);
				streetList.setOnItemClickListener(this);
				streetLayout.addView(streetList);

				ds.close();
			}
			catch(Exception e ) { Log.e("mf1", e.getMessage(), e); }

			try
			{
				// The "sp" entry must hold, in order: tab label, 25 type names, the all-types
				// name, two radio labels, six distance texts and one input string.
				DataInputStream ds = new DataInputStream(loader.openEntry("sp"));
				// location
				String bodyString = ds.readUTF();
				addLabel(1, bodyString);

				typeSpinner = new ItemSpinner(context);
				// Reads spinnerItemCount (25) type names; the name read next becomes position 25,
				// which equals allIndex.
				for(i = 0; spinnerItemCount - i > 0; i++)
					typeSpinner.addItem(ds.readUTF());
				bodyString = ds.readUTF();
				typeSpinner.addItem(bodyString);
				// Starts on the all-types entry, so a new search covers every type until another
				// is chosen.
				typeSpinner.selectItem(allIndex);
				typeSpinner.setOnItemSelectedListener(this);
				pointLayout.addView(typeSpinner);

				radioGroup = new ChoiceGroup(context);
				radioGroup.setOrientation(LinearLayout.HORIZONTAL);
				bodyString = ds.readUTF();
				radioGroup.addRadioButton(bodyString);
				bodyString = ds.readUTF();
				radioGroup.addRadioButton(bodyString);
				// Radio id 0 means search by name; runSearch and onCheckedChanged treat any other
				// id as the distance listing.
				radioGroup.check(0);
				radioGroup.setOnCheckedChangeListener(this);
				pointLayout.addView(radioGroup);

				// The unit spinner is built but not added here; onCheckedChanged swaps it in place
				// of pointInput when the second radio is chosen.
				unitSpinner = new ItemSpinner(context);
				// Five distance entries get a unit suffix chosen by useMiles; the sixth entry
				// is added without one.
				for(i = 0; 5 - i > 0; i++)
					if(mapView.useMiles)
						unitSpinner.addItem(ds.readUTF() + " mi");
					else
						unitSpinner.addItem(ds.readUTF() + " km");
				unitSpinner.addItem(ds.readUTF());
				unitSpinner.setOnItemSelectedListener(this);

				pointInput = new EditField(context);
				bodyString = ds.readUTF();
				pointInput.setText(bodyString);
				pointInput.setText("");
				pointInput.addTextChangedListener(this);
				pointLayout.addView(pointInput);
				pointList = new FileListView(context);
				pointList.setOnItemSelectedListener(this);
				pointList.setOnItemClickListener(this);
				pointLayout.addView(pointList);

				ds.close();

				// The coordinate tab's labels come from message numbers 75 to 77, not from a
				// loader entry.
				addLabel(2, mapView.getMessage(75));
				addLabel(2, mapView.getMessage(76));
				// latitude
				coordLatInput = new EditField(context);
				coordLatInput.setText("");
				coordLatInput.addTextChangedListener(this);
				coordLayout.addView(coordLatInput);
				// longitude
				addLabel(2, mapView.getMessage(77));
				coordLonInput = new EditField(context);
				coordLonInput.setText("");
				coordLonInput.addTextChangedListener(this);
				coordLayout.addView(coordLonInput);

				coordList = new FileListView(context);
				coordList.setOnItemSelectedListener(this);
				coordList.setOnItemClickListener(this);
				coordLayout.addView(coordList);
			}
			catch(Exception e) { Log.e("mf2", e.getMessage(), e); }

			// These two are created here but not placed in any layout; runSearch and onTabChanged
			// keep them filled for the context menu.
			searchInput = new EditField(context);
			searchInput.setText("");
			resultList = new FileListView(context);

			// Tab order sets the indices the rest of the class tests: 0 streets, 1 points, 2
			// coordinates, 3 help.
			tabs.addTabView(streetLayout, "", getResources().getDrawable(R.raw.ic_search_street));
			tabs.addTabView(pointLayout, "", getResources().getDrawable(R.raw.ic_search_point));
			tabs.addTabView(coordLayout, "", getResources().getDrawable(R.raw.ic_menu_mylocation));

			try
			{
				// Skips lines until one contains "How to search"; if none does, readLine returns
				// null and the call on it throws, which the catch logs.
				BufferedReader br = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.help), "UTF8"));
				String s = br.readLine();
				while(s.indexOf("How to search") == -1)
					s = br.readLine();
				addLabel(3, s);
				// Copies lines up to, not including, the first one containing "Routing", or to end
				// of file.
				while((s = br.readLine()) != null)
				{
					if(s.indexOf("Routing") >= 0)
						break;
					addLabel(3, s);
				}
				br.close();
			}
			catch(Exception e ) { Log.e("mf21", e.getMessage(), e); }

			tabs.addTabView(helpScroll, "", getResources().getDrawable(R.raw.ic_menu_help));
			// searchTab holds the last search tab; onTabChanged writes it, so the view reopens on that
			// tab.
			tabs.setCurrentTab(mapView.searchTab);
			tabs.setOnTabChangedListener(this);
		}
		// menus
		else if(mode == 3)
		{
			try
			{
				// The "st" entry is read strictly in order: one leading string, twelve settings
				// labels, the cache label, routing texts, color texts, memory labels and a final
				// label.
				DataInputStream ds = new DataInputStream(loader.openEntry("st"));
				String bodyString = ds.readUTF();
				settingsBoxes = new CheckBoxList(context);
				bodyString = ds.readUTF();
				// The first option uses fixed text; the string just read only advances the stream.
				settingsBoxes.addOption("2X Font");
				settingsBoxes.setItemChecked(0, mapView.largeText);
				bodyString = ds.readUTF();
				settingsBoxes.addOption(bodyString);
				settingsBoxes.setItemChecked(1, mapView.upperCaseNames);
				bodyString = ds.readUTF();
				settingsBoxes.addOption(bodyString);
				settingsBoxes.setItemChecked(2, mapView.showLabels);
				bodyString = ds.readUTF();
				settingsBoxes.addOption(bodyString);
				settingsBoxes.setItemChecked(3, mapView.showStreetNames);
				bodyString = ds.readUTF();
				settingsBoxes.addOption(bodyString);
				settingsBoxes.setItemChecked(4, mapView.nightMode);
				bodyString = ds.readUTF();
				settingsBoxes.addOption(bodyString);
				settingsBoxes.setItemChecked(5, mapView.showAreas);
				bodyString = ds.readUTF();
				settingsBoxes.addOption(bodyString);
				settingsBoxes.setItemChecked(6, mapView.showMainLines);
				bodyString = ds.readUTF();
				settingsBoxes.addOption(bodyString);
				settingsBoxes.setItemChecked(7, mapView.showNodes);
				bodyString = ds.readUTF();
				settingsBoxes.addOption(bodyString);
				settingsBoxes.setItemChecked(8, mapView.useMiles);
				bodyString = ds.readUTF();
				settingsBoxes.addOption(bodyString);
				settingsBoxes.setItemChecked(9, mapView.headingUp);
				bodyString = ds.readUTF();
				settingsBoxes.addOption(bodyString);
				settingsBoxes.setItemChecked(10, mapView.snapToRoads);
				bodyString = ds.readUTF();
				settingsBoxes.addOption(bodyString);
				settingsBoxes.setItemChecked(11, mapView.turnSounds);
				// The twelve settings boxes go on pointLayout, which is tab 1 of the settings
				// panel, and their positions 0 to 11 match the flags checked above.
				pointLayout.addView(settingsBoxes);

				edgeCacheBox = new CheckBoxList(context);
				bodyString = ds.readUTF();
				edgeCacheBox.addOption(bodyString);
				edgeCacheBox.setItemChecked(0, mapView.cacheLoaded);
				// In settings mode typeSpinner holds the two route types rather than point types,
				// and its position is the routeType index.
				typeSpinner = new ItemSpinner(context);

				routingText = ds.readUTF();
				coordLayout.addView(edgeCacheBox);
				addLabel(2, routingText);

				for(i = 0; 2 - i > 0; i++)
					typeSpinner.addItem(ds.readUTF());
				typeSpinner.selectItem(mapView.routeType);
				coordLayout.addView(typeSpinner);

				penaltySpinner = new ItemSpinner(context);
				bodyString = ds.readUTF();
				addLabel(2, bodyString);

				for(i = 0; 4 - i > 0; i++)
					penaltySpinner.addItem(ds.readUTF());
				// The penalty spinner shows steps of 5: an edgePenalty of 10 selects position 10 /
				// 5 = 2.
				penaltySpinner.selectItem(mapView.edgePenalty / 5);
				coordLayout.addView(penaltySpinner);

				bodyString = ds.readUTF();
				addLabel(2, bodyString);
				// Converts estimateWeight to a bar level, e.g. 150 gives (150 - 100) / 10 = 5.
				weightBar = new LevelSeekBar(context, (mapView.estimateWeight - 100) / 10);
				coordLayout.addView(weightBar);

				// color
				colorText = ds.readUTF();
				addLabel(3, colorText);
				colorSpinner = new ItemSpinner(context);
				bodyString = ds.readUTF();
				addLabel(3, bodyString);
				// Fourteen colors; positions 0 to 11 have hex values in mapView.colors, and 12 and
				// up leave the hex field disabled.
				for(i = 0; 14 - i > 0; i++)
					colorSpinner.addItem(ds.readUTF());
				colorSpinner.selectItem(mapView.colorIndex);
				colorSpinner.setOnItemSelectedListener(this);
				helpLayout.addView(colorSpinner);

				bodyString = ds.readUTF();
				addLabel(3, bodyString);
				// show color in HEX
				searchInput = new EditField(context);
				// searchInput here is the color hex field; onItemSelected refreshes it when
				// colorSpinner changes.
				if(mapView.colorIndex >= 12)
					searchInput.setEnabled(false);
				else
				{
					bodyString = Integer.toHexString(mapView.colors[mapView.colorIndex]);
					searchInput.setText(bodyString.toUpperCase());
				}
				bodyString = ds.readUTF();
				searchInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				helpLayout.addView(searchInput);

				// The entry's string is reversed before it is shown as a label on tab 0.
				StringBuffer sb = new StringBuffer();
				bodyString = ds.readUTF();
				sb.append(bodyString);
				sb.reverse();
				addLabel(0, sb.toString());
				// Memory figures are in kilobytes: totalMemory() / 1024, so 8388608 bytes shows as
				// 8192.
				addLabel(0, "\n" + ds.readUTF() + Long.toString(Runtime.getRuntime().totalMemory() / 1024) + "\n" +
							ds.readUTF() + Long.toString(Runtime.getRuntime().freeMemory() / 1024));

				// gps
				keepMapBox = new CheckBoxList(context);
				bodyString = mapView.gps.getMapFileLabel();
				keepMapBox.addOption(bodyString);
				keepMapBox.setItemChecked(0, true);
				// The last string is read only when the menu is open; otherwise the stream is closed with
				// it unread.
				if(mapView.menuOpen)
				{
					streetLayout.addView(keepMapBox);
					bodyString = ds.readUTF();
					addLabel(0, bodyString);
				}
				ds.close();

				// Settings tabs 0 to 3 are the map, preferences, routing and color layouts; the
				// help tab follows as tab 4.
				tabs.addTabView(streetScroll, "", getResources().getDrawable(R.raw.ic_menu_mapmode));
				tabs.addTabView(pointScroll, "", getResources().getDrawable(R.raw.ic_menu_preferences));
				tabs.addTabView(helpScroll, "", getResources().getDrawable(R.raw.ic_menu_directions));
				tabs.addTabView(colorScroll, "", getResources().getDrawable(R.raw.ic_menu_color));
				// help text
				BufferedReader br = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.help), "UTF8"));
				String s;
				while((s = br.readLine()) != null)
					addLabel(4, s);
				br.close();

				tabs.addTabView(aboutScroll, "", getResources().getDrawable(R.raw.ic_menu_help));
				// settingsTab holds the tab to reopen on, as searchTab does for the search panel.
				tabs.setCurrentTab(mapView.settingsTab);
				tabs.setOnTabChangedListener(this);
			}
			catch(Exception e ) { Log.e("mf3", e.getMessage(), e); }
		}
		else if(mode == 4)
		{
			try
			{
				// The "wp" entry's one string is read and then left unused by this branch.
				DataInputStream ds = new DataInputStream(loader.openEntry("wp"));
				String bodyString = ds.readUTF();

				resultList = new FileListView(context);
				// Labels 0 and 1 are always added; the loop adds labels 2 up to markerCount - 1.
				resultList.addItem(mapView.labels[0]);
				resultList.addItem(mapView.labels[1]);
				for(i = 2; i < mapView.markerCount; i++)
					resultList.addItem(mapView.labels[i]);
				resultList.setOnItemSelectedListener(this);
				resultList.setOnItemClickListener(this);
				mainColumn.addView(resultList);

				ds.close();
			}
			catch(Exception e) { Log.e("mf4", e.getMessage(), e); }
		}
	}

	static void hideKeyboard()
	{ // close soft keyboard
		// Called on tab, radio and spinner changes; each field is checked for null because only
		// some exist in a given mode.
		InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

		if(searchInput != null)
			inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
		if(streetInput != null)
			inputManager.hideSoftInputFromWindow(streetInput.getWindowToken(), 0);
		if(pointInput != null)
			inputManager.hideSoftInputFromWindow(pointInput.getWindowToken(), 0);
		if(coordLatInput != null)
			inputManager.hideSoftInputFromWindow(coordLatInput.getWindowToken(), 0);
		if(coordLonInput != null)
			inputManager.hideSoftInputFromWindow(coordLonInput.getWindowToken(), 0);
	}

	// parse latitude
	private static double parseLatitude(String parseString)
	{
		try
		{
			// Empty, unparsable or out-of-range text all give invalidValue: "45.5" returns 45.5,
			// while "91" or "abc" return -200.
			if(parseString.length() == 0)
				return invalidValue;
			Double latitude = Double.parseDouble(parseString);

			if(-90 <= latitude.doubleValue() && latitude.doubleValue() <= 90)
				return latitude.doubleValue();
			else
				return invalidValue;
		}
		catch(NumberFormatException nfe) { }
		catch(Exception e) { }
		return invalidValue;
	}

	// parse longitude
	private static double parseLongitude(String parseString)
	{
		try
		{
			// Same rule as parseLatitude with range -180..180; "181" falls through to
			// invalidValue.
			if(parseString.length() == 0)
				return invalidValue;
			Double longitude = Double.parseDouble(parseString);

			if(-180 <= longitude.doubleValue() && longitude.doubleValue() <= 180)
				return longitude.doubleValue();
		}
		catch(NumberFormatException e) { }
		catch(Exception ex) { }
		return invalidValue;
	}

	/**
	 * mode here is a layout index, not the view's mode: 0 streetLayout, 1 pointLayout, 2
	 * coordLayout, 3 helpLayout, 4 extraLayout; any other value adds nothing.
	 */
	private static final void addLabel(int mode, String labelText)
	{
		TextView body = new TextView(context);
		body.setText(labelText);

		if(mode == 0)
			streetLayout.addView(body);
		else
			if(mode == 1)
				pointLayout.addView(body);
			else
				if(mode == 2)
					coordLayout.addView(body);
				else
					if(mode == 3)
						helpLayout.addView(body);
					else
						if(mode == 4)
							extraLayout.addView(body);
	}

	public final void runSearch()
	{
		// A tab that already shows results is not searched again; the help tab and a filled
		// coordinate tab return at once, and mode becomes 1 for streets or 2 for points and
		// coordinates.
		if(tabs.getCurrentTab() == 0)
			if(streetList.getItemCount() > 0)
				return;
			else
				mode = 1;
		else
			if(tabs.getCurrentTab() == 1)
				if(pointList.getItemCount() > 0)
					return;
				else
					mode = 2;
			else
				if(tabs.getCurrentTab() == 2 && coordList.getItemCount() == 0)
					mode = 2;
				else
					return;

		// Street search works in blocks of 1024: the name index comes from "l/n" files holding ten
		// blocks each, and positions come from a separate "l/" entry per block.
		if(mode == 1)
		{ // street search
			pointTypes = new byte[1024];
			streetIds = new int[1024];
			pointXs = new int[1024];
			pointYs = new int[1024];
			streetList.clearItems();

			// An empty query only sets the prompt header and searches nothing.
			if(streetInput.getText().toString().length() == 0)
				streetList.setHeaderText(mapView.getMessage(59));
			else
			{
				streetList.setHeaderText(mapView.getMessage(60));
				// match uppercase characters
				String compareString = streetInput.getText().toString().toUpperCase().trim();
				int fileIndex = 0;

				try
				{
					totalCount = mapView.streetCount;
					// number of key blocks
					int keyIndex, keys = totalCount / 1024;
					resultSize = 0;
					blockSize = 1024;

					// Stops early once 50 hits are found, the size of the result arrays.
					for(keyIndex = 0; keyIndex <= keys && resultSize != 50; keyIndex++)
					{
						// With streetCount 2500, keys is 2: blocks 0 and 1 have 1024 entries and
						// block 2 has 2500 - 2048 = 452.
						if(keyIndex == keys)
							blockSize = totalCount - (keys * 1024);

						// ten index blocks per file
						if(keyIndex % 10 == 0)
						{
							// Blocks are read in sequence from one stream, so a new file is opened
							// only at keyIndex 0, 10, 20 and so on, with fileIndex counting up.
							if(dataStream != null)
								dataStream.close();

							dataStream = new DataInputStream(loader.openEntry("l/n" + Integer.toString(fileIndex)));
							fileIndex++;
						}
						indexText = dataStream.readUTF();
						indexText = indexText.toUpperCase();
						searchStreets(compareString, keyIndex);
					}
				}
				catch(Exception e) { Log.e("mf5", e.getMessage(), e); }

				// Headers distinguish no hits, exactly 50 shown as "50+" because the search stops
				// there, and any other count.
				if(streetList.getItemCount() == 0)
					streetList.setHeaderText(mapView.getMessage(61));
				else
					if(streetList.getItemCount() == 50)
						streetList.setHeaderText("50+" + mapView.getMessage(62));
					else
						streetList.setHeaderText(Integer.toString(streetList.getItemCount()) + mapView.getMessage(62));
			}
		}
		else
		{ // point search
			// On the point tab, radio id 0 searches names and the other lists points by distance.
			if(mode == 2 && tabs.getCurrentTab() == 1)
				if(radioGroup.getCheckedRadioButtonId() == 0)
					searchPoints();
				else
					searchPointsByUnit();
			else
			{
				if(mode == 2 && tabs.getCurrentTab() == 2)
				{
					// The coordinate tab yields at most one hit, formed from the parsed pair.
					coordList.clearItems(); // clear result list
					resultSize = 0;
					latitude = parseLatitude(coordLatInput.getText().toString());
					longitude = parseLongitude(coordLonInput.getText().toString());

					// Checks run in order, so only the first of a bad latitude, a bad longitude or
					// a point outside the map sets the header.
					if(latitude.doubleValue() == invalidValue.doubleValue())
						coordList.setHeaderText(mapView.getMessage(78));
					else
						if(longitude.doubleValue() == invalidValue.doubleValue())
							coordList.setHeaderText(mapView.getMessage(79));
						else
							if(!mapView.containsPoint(latitude.doubleValue(), longitude.doubleValue()))
								coordList.setHeaderText(mapView.getMessage(80));
							else
							{
								// lonToWorldX takes the longitude and latToWorldY the latitude; the
								// coordinate tab only ever yields one result.
								resultXs[resultSize] = mapView.lonToWorldX(longitude.doubleValue());
								resultYs[resultSize] = mapView.latToWorldY(latitude.doubleValue());

								// The row echoes the raw input text rather than the parsed values.
								coordList.addItem("(" + coordLatInput.getText().toString() + "," + coordLonInput.getText().toString() + ") | " + mapView.formatDistance(resultXs[resultSize], resultYs[resultSize], defaultRadius));
								resultSize++;
								coordList.setHeaderText(Integer.toString(coordList.getItemCount()) + mapView.getMessage(62));
							}
				}
			}
		}

		// copy to popup menu
		if(tabs.getCurrentTab() == 0)
		{
			// Copies the tab's rows into resultList and saves the result arrays into the tab's
			// copy so onTabChanged can restore them.
			resultList.clearItems();
			int count = streetList.getItemCount();
			for(int i = 0; i < count; i++)
				resultList.addItem(streetList.getItemAt(i));
			searchInput.setText(streetInput.getText().toString());

			savedSizeTab0 = resultSize;
			System.arraycopy(resultXs, 0, savedXs0, 0, resultSize);
			System.arraycopy(resultYs, 0, savedYs0, 0, resultSize);
			System.arraycopy(resultIds, 0, savedIds0, 0, resultSize);
		}
		else if(tabs.getCurrentTab() == 1)
		{
			resultList.clearItems();
			int count = pointList.getItemCount();
			for(int i = 0; i < count; i++)
				resultList.addItem(pointList.getItemAt(i));
			searchInput.setText(pointInput.getText().toString());

			savedSizeTab1 = resultSize;
			System.arraycopy(resultXs, 0, savedXs1, 0, resultSize);
			System.arraycopy(resultYs, 0, savedYs1, 0, resultSize);
			System.arraycopy(resultIds, 0, savedIds1, 0, resultSize);
		}
		else if(tabs.getCurrentTab() == 2)
		{
			resultList.clearItems();
			int count = coordList.getItemCount();
			for(int i = 0; i < count; i++)
				resultList.addItem(coordList.getItemAt(i));

			savedSizeTab2 = resultSize;
			System.arraycopy(resultXs, 0, savedXs2, 0, resultSize);
			System.arraycopy(resultYs, 0, savedYs2, 0, resultSize);
			System.arraycopy(resultIds, 0, savedIds2, 0, resultSize);
		}
	}

	/**
	 * Name search over points, scanning only the 1024-entry blocks that can hold the selected
	 * type.
	 */
	private static void searchPoints()
	{ // search points by name
		int typeFilter = typeSpinner.getSelectedItemPosition(), i, keys;
		pointTypes = new byte[1024];
		pointXs = new int[1024];
		pointYs = new int[1024];
		pointList.clearItems();

		// An empty name query shows the prompt header and reads no blocks.
		if(mode == 2 && radioGroup.getCheckedRadioButtonId() == 0 && pointInput.getText().toString().length() == 0)
			pointList.setHeaderText(mapView.getMessage(59));
		else
		{
			pointList.setHeaderText(mapView.getMessage(60));
			// match uppercase characters
			String compareString = pointInput.getText().toString().toUpperCase().trim();

			try
			{
				totalCount = mapView.poiCount;
				int count;
				// typeEnds holds each type's end position, and the previous entry is its start:
				// type t covers [typeEnds[t-1], typeEnds[t]), and type 0 starts at 0. E.g.
				// {300, 1500} gives type 1 the range 300..1499.
				if(typeFilter == allIndex)
				{   // if all types are selected
					i = 0;
					count = totalCount;
				}
				else
				{
					if(typeFilter == 0)
						i = 0;
					else
						i = mapView.typeEnds[typeFilter - 1];
					count = mapView.typeEnds[typeFilter];
				}
				// A type with no entries, where start equals end, skips all reading.
				if(count - i > 0)
				{
					// With poiCount 2500 and typeEnds {300, 1500}, type 1 scans blocks 300 / 1024
					// = 0 through 1500 / 1024 = 1; keys stays 2, so only block 2 would be
					// shortened.
					keys = totalCount / 1024;
					resultSize = 0;
					blockSize = 1024;
	
					for(int keyIndex = i / 1024, blockTotal = count / 1024; keyIndex <= blockTotal && resultSize != 50; keyIndex++)
					{
						if(keyIndex == keys)
							blockSize = totalCount - (keys * 1024);
						if(dataStream != null)
							dataStream.close();
						// Each "p/" entry holds blockSize pairs of 4-byte ints, 8 bytes per point,
						// followed by the block's UTF name index.
						dataStream = new DataInputStream(loader.openEntry("p/" + Integer.toString(keyIndex)));
						dataStream.readFully(mapView.readBuffer, 0, blockSize * 8);
						// readPos is reset right after readBuffer is filled and before the readInt
						// calls below.
						mapView.readPos = 0;
	
						indexText = dataStream.readUTF();
						dataStream.close();
	
						// parse indices
						for(i = 0; i < blockSize; i++)
						{
							pointXs[i] = mapView.readInt();
							pointYs[i] = mapView.readInt();
	
							// A stored y carries the type in its millions: 3012345 gives type
							// 3012345 / 1024000 = 2 and y 3012345 % 1024000 = 964345.
							pointTypes[i] = (byte)(pointYs[i] / 1024000);
							pointYs[i] = pointYs[i] % 1024000;
						}
						indexText = indexText.toUpperCase();
						// offset is the block's first global point number, so resultIds hold
						// keyIndex * 1024 + position in the block.
						searchLabels(typeFilter, compareString, keyIndex * 1024);
					}
				}
			}
			catch(Exception e) { Log.e("mf7", e.getMessage(), e); }

			if(pointList.getItemCount() == 0)
				pointList.setHeaderText(mapView.getMessage(61));
			else
				if(pointList.getItemCount() == 50)
					pointList.setHeaderText("50+" + mapView.getMessage(62));
				else
					pointList.setHeaderText(Integer.toString(pointList.getItemCount()) + mapView.getMessage(62));
		}
	}

	/**
	 * Same block reading as searchPoints but with no name query, listing every point of the chosen
	 * type that formatDistance puts in range for the chosen unit.
	 */
	private static void searchPointsByUnit()
	{ // search by distance in specific unit
		int typeFilter = typeSpinner.getSelectedItemPosition(), unitFilter = unitSpinner.getSelectedItemPosition(), i, keys;
		pointTypes = new byte[1024];
		pointXs = new int[1024];
		pointYs = new int[1024];
		pointList.clearItems();
		pointList.setHeaderText(mapView.getMessage(60));

		try
		{
			totalCount = mapView.poiCount;
			int count;
			if(typeFilter == allIndex)
			{   // if all types are selected
				i = 0;
				count = totalCount;
			}
			else
			{
				if(typeFilter == 0)
					i = 0;
				else
					i = mapView.typeEnds[typeFilter - 1];
				count = mapView.typeEnds[typeFilter];
			}
			if(count - i > 0)
			{
				keys = totalCount / 1024;
				resultSize = 0;
				blockSize = 1024;

				for(int keyIndex = i / 1024, blockTotal = count / 1024; keyIndex <= blockTotal && resultSize != 50; keyIndex++)
				{
					if(keyIndex == keys)
						blockSize = totalCount - (keys * 1024);
					if(dataStream != null)
						dataStream.close();
					dataStream = new DataInputStream(loader.openEntry("p/" + Integer.toString(keyIndex)));
					dataStream.readFully(mapView.readBuffer, 0, blockSize * 8);
					mapView.readPos = 0;

					indexText = dataStream.readUTF();
					dataStream.close();

					// parse indices
					for(i = 0; i < blockSize; i++)
					{
						pointXs[i] = mapView.readInt();
						pointYs[i] = mapView.readInt();

						pointTypes[i] = (byte)(pointYs[i] / 1024000);
						pointYs[i] = pointYs[i] % 1024000;
					}
					indexText = indexText.toUpperCase();
					appendResults(typeFilter, unitFilter, keyIndex * 1024);
				}
			}
		}
		catch(Exception e) { Log.e("mf8", e.getMessage(), e); }

		if(pointList.getItemCount() == 0)
			pointList.setHeaderText(mapView.getMessage(61));
		else
			if(pointList.getItemCount() == 50)
				pointList.setHeaderText("50+" + mapView.getMessage(62));
			else
				pointList.setHeaderText(Integer.toString(pointList.getItemCount()) + mapView.getMessage(62));
	}

	/**
	 * Scans one block in entry order and adds each point of the given type, or of any type for
	 * allIndex, that formatDistance does not report as out of range.
	 */
	private static final void appendResults(int type, int unitIndex, int offset)
	{
		int i, x, y, stringIndex, keyStart;
		String locationText;
		String key;

		// stringIndex only moves forward, because entry numbers appear in indexText in ascending
		// order, so each key search starts after the previous hit.
		for(i = 0, stringIndex = 0; i < blockSize; i++)
			if(type == allIndex || type == pointTypes[i])
			{
				x = pointXs[i];
				y = pointYs[i];

				// The unit spinner's position is passed straight to formatDistance; a result
				// containing "OutOf" means the point is outside that distance.
				locationText = mapView.formatDistance(x, y, unitIndex);

				// skip points out of range
				if(locationText.indexOf("OutOf") == -1)
				{
					// search 'index' in title list
					key = delimiter + Integer.toString(i) + delimiter;
					// The key wraps the entry number in delimiters, so searching for 1 cannot
					// match inside 12.
					keyStart = indexText.indexOf(key, stringIndex);
					int nameStart = keyStart - 1;

					while(indexText.charAt(nameStart) != delimiter)
						nameStart--;

					// read segment location name
					String displayText = indexText.substring(nameStart + 1, keyStart);
					pointList.addItem(displayText + " | " + locationText);

					// resultSize is shared with the caller's loop, which stops reading blocks once
					// it reaches 50.
					resultIds[resultSize] = offset + i;
					resultXs[resultSize] = x;
					resultYs[resultSize] = y;
					// up to 50
					resultSize++;
					if(resultSize == 50)
						return;

					stringIndex = keyStart + 1;
				}
			}
	}

	/**
	 * For all types, the query is found directly in indexText; for one type, each entry of that
	 * type is looked up by number and its name tested.
	 */
	private static final void searchLabels(int type, String searchQuery, int offset)
	{
		if(type == allIndex)
		{
			int length = indexText.length();
			// Delimiters before a match: an even count puts it in an entry's number field.
			int fields = 0, counted = 0;

			for(int i = 0; i < length; i++)
			{
				// The for loop's i++ then moves past the current hit or skipped number field.
				i = indexText.indexOf(searchQuery, i);

				if(i == -1)
					break;
				for(; counted < i; counted++)
					if(indexText.charAt(counted) == delimiter)
						fields++;
				// An even count means the hit lies in a number field, such as a query "0" matching
				// an entry number, so the scan skips to the next delimiter.
				if(fields % 2 == 0)
				{
					while(indexText.charAt(i) != delimiter)
						i++;
					continue;
				}
				// Walks out from the hit to the delimiters on each side to get the whole name.
				labelStart = i;
				labelEnd = i;

				while(indexText.charAt(labelStart) != delimiter)
					labelStart--; // back to title start
				labelStart++;

				while(indexText.charAt(labelEnd) != delimiter)
					labelEnd++;   // up to title end

				// read location index
				int pos = labelEnd + 1;
				i = labelEnd + 1;

				while(indexText.charAt(i) != delimiter)
					i++;
				// The number after the name is the entry's position within the block, indexing the
				// coordinates parsed by the caller.
				int index = Integer.parseInt(indexText.substring(pos, i));
				int poiX = pointXs[index];
				int poiY = pointYs[index];

				// read segment name
				String poiName = indexText.substring(labelStart, labelEnd);
				pointList.addItem(poiName + " | " + mapView.formatDistance(poiX, poiY, defaultRadius));

				resultIds[resultSize] = offset + index;
				resultXs[resultSize] = poiX;
				resultYs[resultSize] = poiY;

				// up to 50
				resultSize++;
				if(resultSize == 50)
					break;
			}
		}
		else
			for(int i = 0, stringIndex = 0; i < blockSize; i++)
				if(pointTypes[i] == type)
				{
					// search 'title' in index
					String key = delimiter + Integer.toString(i) + delimiter;
					// The name is the text between the delimiter before the key and the key
					// itself.
					int blockStart = indexText.indexOf(key, stringIndex);
					int length = blockStart - 1;

					labelStart = length;
					labelEnd = blockStart;

					while(indexText.charAt(labelStart) != delimiter)
						labelStart--;   // back to title start
					labelStart++;

					// read segment name
					String poiName = indexText.substring(labelStart, labelEnd);

					// Here the query is a substring test on the single name, which indexText's
					// uppercasing makes case-insensitive.
					if(poiName.indexOf(searchQuery) >= 0)
					{
						int poiX = pointXs[i];
						int poiY = pointYs[i];

						pointList.addItem(poiName + " | " + mapView.formatDistance(poiX, poiY, defaultRadius));
						resultIds[resultSize] = offset + i;
						resultXs[resultSize] = poiX;
						resultYs[resultSize] = poiY;
						// up to 50
						resultSize++;
						if(resultSize == 50)
							break;
					}

					// Moves the key search start past this entry, since entries of the block
					// appear in ascending order.
					stringIndex = blockStart + 1;
				}
	}

	// search for street name
	private static void searchStreets(String searchQuery, int block)
	{
		// The block's positions are read only after the first name hit, so blocks with no match
		// never open their "l/" entry.
		boolean firstRun = true;
		// Delimiters before a match: an even count puts it in an entry's number field.
		int fields = 0, counted = 0;

		for(int stringIndex = 0, l = indexText.length(); stringIndex < l; stringIndex++)
		{
			// Same odd/even delimiter test as searchLabels to accept only hits inside names.
			stringIndex = indexText.indexOf(searchQuery, stringIndex);
			if(stringIndex == -1)
				break;
			for(; counted < stringIndex; counted++)
				if(indexText.charAt(counted) == delimiter)
					fields++;
			if(fields % 2 == 0)
			{
				while(indexText.charAt(stringIndex) != delimiter)
					stringIndex++;
				continue;
			}

			// cache location index
			if(firstRun)
			{
				try
				{
					// Reads loader.length bytes, which the loader is taken to set for the entry
					// just opened, then decodes one triple per entry: street id, x and y.
					InputStream inputStream = loader.openEntry("l/" + Integer.toString(block));
					new DataInputStream(inputStream).readFully(mapView.readBuffer, 0, loader.length);
					mapView.readPos = 0;
					inputStream.close();

					for(int i = 0; i < blockSize; i++)
					{
						streetIds[i] = mapView.readInt();
						pointXs[i] = mapView.readInt();
						pointYs[i] = mapView.readInt();
					}
				}
				catch(Exception e) { Log.e("mf6", e.getMessage(), e); }
				firstRun = false;
			}
			labelStart = stringIndex;
			labelEnd = stringIndex;

			while(indexText.charAt(labelStart) != delimiter)
				labelStart--; // back to title start
			labelStart++;

			while(indexText.charAt(labelEnd) != delimiter)
				labelEnd++;   // up to title end

			// get index
			int pos = labelEnd + 1;
			stringIndex = labelEnd + 1;
			while(indexText.charAt(stringIndex) != delimiter) stringIndex++;
			int index = Integer.parseInt(indexText.substring(pos, stringIndex));
			int streetX = pointXs[index];
			int streetY = pointYs[index];

			// read segment name
			String streetName = indexText.substring(labelStart, labelEnd);
			streetList.addItem(streetName + " | " + mapView.formatDistance(streetX, streetY, defaultRadius));

			// Unlike points, street results store the id read from the block, not the block
			// position.
			resultIds[resultSize] = streetIds[index];
			resultXs[resultSize] = streetX;
			resultYs[resultSize] = streetY;

			// up to 50
			resultSize++;
			if(resultSize == 50)
				break;
		}
	}

	/**
	 * Only afterTextChanged does work; these two are required by TextWatcher.
	 */
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public final void afterTextChanged(Editable s)
	{
		// Any edit on a search tab empties that tab's list, so runSearch, which skips filled
		// lists, will search again.
		if(mode == 1 || mode == 2)
		{
			if(!suppressText)
				if(tabs.getCurrentTab() == 0)
				{
					streetList.setHeaderText("");
					if(streetList.getItemCount() > 0)
						streetList.clearItems();
				}
				else
					if(tabs.getCurrentTab() == 1)
					{
						pointList.setHeaderText("");
						if(pointList.getItemCount() > 0)
							pointList.clearItems();
					}
					else
						if(tabs.getCurrentTab() == 2)
						{
							coordList.setHeaderText("");
							if(coordList.getItemCount() > 0)
								coordList.clearItems();
						}
			// Reset on every call so a suppressed change skips only one clearing.
			suppressText = false;
		}
	}

	@Override
	public final void onTabChanged(String tabId)
	{
		// Restores the tab's saved results into the shared arrays and resultList, and records the
		// tab in searchTab for the next opening.
		hideKeyboard();

		// Restores the tab's saved results into the shared arrays and records the tab in searchTab
		// and gps.searchMode for the next opening.
		if((mode == 1 || mode == 2) && (tabs.getCurrentTab() == 0 || tabs.getCurrentTab() == 1 || tabs.getCurrentTab() == 2))
		{
			if(tabs.getCurrentTab() == 0)
			{
				mode = 1;
				mapView.gps.searchMode = mode;
				mapView.searchTab = 0;
				// searchInput has no text listener, so no skip is left for the next edit.
				suppressText = false;

				resultList.clearItems();
				int count = streetList.getItemCount();
				for(int i = 0; i < count; i++)
					resultList.addItem(streetList.getItemAt(i));
				searchInput.setText(streetInput.getText().toString());

				resultSize = savedSizeTab0;
				System.arraycopy(savedXs0, 0, resultXs, 0, resultSize);
				System.arraycopy(savedYs0, 0, resultYs, 0, resultSize);
				System.arraycopy(savedIds0, 0, resultIds, 0, resultSize);
			}
			else if(tabs.getCurrentTab() == 1)
			{
				mode = 2;
				mapView.gps.searchMode = mode;
				mapView.searchTab = 1;
				// searchInput has no text listener, so no skip is left for the next edit.
				suppressText = false;

				resultList.clearItems();
				int count = pointList.getItemCount();
				for(int i = 0; i < count; i++)
					resultList.addItem(pointList.getItemAt(i));
				searchInput.setText(pointInput.getText().toString());

				resultSize = savedSizeTab1;
				System.arraycopy(savedXs1, 0, resultXs, 0, resultSize);
				System.arraycopy(savedYs1, 0, resultYs, 0, resultSize);
				System.arraycopy(savedIds1, 0, resultIds, 0, resultSize);
			}
			else if(tabs.getCurrentTab() == 2)
			{
				mode = 2;
				mapView.gps.searchMode = mode;
				mapView.searchTab = 2;
				// searchInput has no text listener, so no skip is left for the next edit.
				suppressText = false;

				resultList.clearItems();
				int count = coordList.getItemCount();
				for(int i = 0; i < count; i++)
					resultList.addItem(coordList.getItemAt(i));

				resultSize = savedSizeTab2;
				System.arraycopy(savedXs2, 0, resultXs, 0, resultSize);
				System.arraycopy(savedYs2, 0, resultYs, 0, resultSize);
				System.arraycopy(savedIds2, 0, resultIds, 0, resultSize);
			}
		}
	}

	/**
	 * Swaps pointInput for unitSpinner, keeping pointList last, and empties stale rows.
	 */
	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId)
	{
		try
		{
			hideKeyboard();

			if(tabs.getCurrentTab() == 1)
			{
				if(pointList.getItemCount() > 0)
					pointList.clearItems();

				// Id 0 is the name search checked in the constructor.
				if(checkedId == 0)
				{
					pointLayout.removeView(pointList);
					pointLayout.removeView(unitSpinner);
					pointLayout.addView(pointInput);
					pointLayout.addView(pointList);
				}
				else
				{
					pointLayout.removeView(pointList);
					pointLayout.removeView(pointInput);
					pointLayout.addView(unitSpinner);
					pointLayout.addView(pointList);
				}
			}
		}
		catch(Exception e) { Log.e("mf9", e.getMessage(), e); }
	}

	@Override
	public final void onNothingSelected(AdapterView< ? > parent)
	{ }

	/**
	 * Clicks on resultList or on the point and coordinate lists open the context menu; a street
	 * click instead passes the selected result to gps.selectResult.
	 */
	@Override
	public final void onItemClick(AdapterView< ? > parent, View view, int position, long id)
	{
		try
		{
			if(parent == resultList)
			{
				parent.setSelection(position);
				resultList.setSelectedIndex((int)id);

				if(resultList.getItemCount() > 0)
					mapView.gps.openContextMenu(this);
			}
			else if(parent == streetList)
			{
				parent.setSelection(position);
				resultList.setSelection(position);
				streetList.setSelectedIndex((int)id);
				resultList.setSelectedIndex((int)id);

				// Copies the clicked name, text before " | ", into the input, with suppressText
				// set so the change keeps the list.
				if(mode == 1 || (mode == 2 && radioGroup.getCheckedRadioButtonId() == 0))
				{
					String s = streetList.getItemAt((int)id);

					int pos = s.indexOf(" | ");
					if(pos >= 0)
						s = s.substring(0, pos);

					suppressText = true;
					streetInput.setText(s);
					// searchInput has no text listener, so no skip is left for the next edit.
					suppressText = false;
					searchInput.setText(s);
				}
				// resultList mirrors streetList, so the row selected in it matches the clicked
				// street.
				if(streetList.getItemCount() > 0)
					mapView.gps.selectResult(resultList.currentItem());
			}
			else if(parent == pointList)
			{
				parent.setSelection(position);
				resultList.setSelection(position);
				pointList.setSelectedIndex((int)id);
				resultList.setSelectedIndex((int)id);

				if(mode == 1 || (mode == 2 && radioGroup.getCheckedRadioButtonId() == 0))
				{
					String s = pointList.getItemAt((int)id);

					int pos = s.indexOf(" | ");
					if(pos >= 0)
						s = s.substring(0, pos);

					suppressText = true;
					pointInput.setText(s);
					// searchInput has no text listener, so no skip is left for the next edit.
					suppressText = false;
					searchInput.setText(s);
				}
				if(pointList.getItemCount() > 0)
					mapView.gps.openContextMenu(this);
			}
			else if(parent == coordList)
			{
				parent.setSelection(position);
				resultList.setSelection(position);
				coordList.setSelectedIndex((int)id);
				resultList.setSelectedIndex((int)id);

				if(coordList.getItemCount() > 0)
					mapView.gps.openContextMenu(this);
			}
		}
		catch(Exception e) { Log.e("mf11", e.getMessage(), e); }
	}

	/**
	 * Spinner changes act only when the position differs from the stored index, so a repeat
	 * callback for the same item keeps the list.
	 */
	@Override
	public final void onItemSelected(AdapterView< ? > parent, View view, int position, long id)
	{
		try
		{
			hideKeyboard();

			if(parent == typeSpinner)
			{
				// A new type makes the current rows stale, so they are cleared to let runSearch
				// search again.
				if(typeSpinner.getSelectedItemPosition() != typeSpinner.getSelectedIndex())
				{
					typeSpinner.setSelectedIndex(typeSpinner.getSelectedItemPosition());
					if(pointList.getItemCount() > 0)
						pointList.clearItems();
				}
			}
			else if(parent == unitSpinner)
			{
				if(unitSpinner.getSelectedItemPosition() != unitSpinner.getSelectedIndex())
				{
					unitSpinner.setSelectedIndex(unitSpinner.getSelectedItemPosition());
					if(pointList.getItemCount() > 0)
						pointList.clearItems();
				}
			}
			else if(parent == streetList)
			{
				// Moving the selection copies that row's name into the input, with suppressText
				// set so the list is kept.
				streetList.setSelectedIndex((int)id);
				String s = streetList.getItemAt((int)id);
				int pos = s.indexOf(" | ");
				String name = pos >= 0 ? s.substring(0, pos) : s;
				suppressText = true;
				streetInput.setText(name);
			}
			else if(parent == pointList)
			{
				pointList.setSelectedIndex((int)id);
				if(radioGroup.getCheckedRadioButtonId() == 0)
				{
					String s = pointList.getItemAt((int)id);
					int pos = s.indexOf(" | ");
					String name = pos >= 0 ? s.substring(0, pos) : s;
					suppressText = true;
					pointInput.setText(name);
				}
			}
			else if(parent == coordList)
				coordList.setSelectedIndex((int)id);
			else if(parent == colorSpinner && colorSpinner.getSelectedItemPosition() != colorSpinner.getSelectedIndex())
			{
				colorSpinner.setSelectedIndex(colorSpinner.getSelectedItemPosition());
				// show color in HEX
				if(colorSpinner.getSelectedItemPosition() >= 12)
				{
					// Positions 12 and up have no hex value shown, so the field is cleared and
					// disabled.
					suppressText = true;
					searchInput.setText("");
					searchInput.setEnabled(false);
				}
				else
				{
					suppressText = true;
					// Shows the chosen color as uppercase hex, e.g. 0xFF00FF00 becomes "FF00FF00".
					searchInput.setText(Integer.toHexString(mapView.colors[colorSpinner.getSelectedItemPosition()]).toUpperCase());
					searchInput.setEnabled(true);
				}
			}
		}
		catch(Exception e) { Log.e("mf10", e.getMessage(), e); }
	}
}
