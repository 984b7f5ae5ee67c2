package renlavan.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

import java.io.DataInputStream;
import java.io.FileOutputStream;

public final class MapView extends View {

	public boolean showLabels;

	public boolean showGrid;

	public boolean nightMode;

	public boolean dataReady;

	public boolean showLabels2;

	public boolean compactLayout;

	public boolean centerOnNode;

	public boolean mediaReady;

	public boolean showIcons;

	public boolean markersEnabled;

	public boolean largeText;

	public int[] colors;

	public byte colorIndex;

	public byte[] readBuffer;

	public boolean found;

	public String statusText;

	private boolean redrawPending;

	/** The resource path prefix. */
	private String basePath;

	private MapCanvas canvas;

	private float textSize;

	private int offsetY;

	private int offsetX;

	private int dataSizeB;

	private int heightMeters;

	private int centerX;

	private int centerY;

	private int metersPerPixel;

	private int scaleFactor;

	private int scrollX;

	private int scrollY;

	public byte mapType;

	public byte maxLabelLength;

	private MapSearchView activeDialog;

	private StringHolder btnZoomIn;

	private StringHolder btnZoomOut;

	private StringHolder btnPanLeft;

	private StringHolder btnPanRight;

	private byte scale;

	private boolean dirty;

	/** The last colour parsed from the search input. */
	private int parsedColor;

	private String infoText;

	private int targetX;

	private int targetY;

	int cursorD;

	private byte[] tmpBytes;

	private String currentName;

	boolean hasTarget;

	private byte dataSlot;

	int dragStartY;

	private int cursorX2;

	private int cursorY2;

	private Bitmap menuBitmap;

	private Bitmap zoomBitmap;

	public int keyCode;

	private MediaPlayer leftSound;

	private MediaPlayer effectPlayer;

	private short[] cacheShorts1;

	private int[] cacheInts1;

	private short[] cacheShorts2;

	private int[] cacheInts2;

	private short[] cacheShorts3;

	private IndexEntry cursor;

	public boolean enabled2;

	public StringHolder hitListener;

	public StringHolder downButton;

	public StringHolder layerJ;

	public StringHolder centerKey;

	public StringHolder layerL;

	public StringHolder layerM;

	public StringHolder downKey;

	public StringHolder dragListener;

	public StringHolder backKey;

	public StringHolder layerQ;

	public StringHolder gpsUpdated;

	public StringHolder layerS;

	public StringHolder homeButton;

	public StringHolder layerU;

	public StringHolder helpKey;

	public StringHolder infoKey;

	public StringHolder layerX;

	public boolean submenuOpen;

	public int panX = 0;

	public int scrollOffsetX = 0;

	private byte menuCount = 0;

	public byte detailLevel = 0;

	private short lastKey = 0;

	private byte zoomLevel = 0;

	public boolean showHeader = true;

	public boolean autoZoom = false;

	public int readPos = 0;

	public short gameSpeed = 150;

	public String[] labels = new String[25];

	public boolean cacheLoaded = false;

	private short pathLength = 0;

	public Context context;

	public VGPS gps;

	public MapFileLoader loader;

	private byte fontIndex;

	private byte charWidth;

	public short viewWidth;

	private short height;

	public final void itemStateChanged(StringHolder source){
		if (this.gps.debuggable) {
			this.gps.logDebug();
		}
		if (source == null) {
		}else if (source == this.downButton) {
			this.dirty = false;
			this.activeDialog.runSearch();
		}else if (source == this.layerQ) {
			openSelectedEntry();
		}else if (source == this.layerJ){
			this.panX = MapSearchView.tabs.getCurrentTab();
			if (MapSearchView.streetField.isChecked(0)) {
				this.canvas.textPaint.setTextSize(this.canvas.readMode);
				this.textSize = this.canvas.readMode;
				this.fontIndex = this.canvas.labelMode;
				this.largeText = true;
			}else {
				this.canvas.textPaint.setTextSize(this.canvas.textSize);
				this.textSize = this.canvas.textSize;
				this.fontIndex = this.canvas.lineMode;
				this.largeText = false;
			}
			this.showHeader = MapSearchView.streetField.isChecked(1);
			this.showLabels = MapSearchView.streetField.isChecked(2);
			this.showGrid = MapSearchView.streetField.isChecked(3);
			this.nightMode = MapSearchView.streetField.isChecked(4);
			this.dataReady = MapSearchView.streetField.isChecked(5);
			this.showLabels2 = MapSearchView.streetField.isChecked(6);
			this.markersEnabled = MapSearchView.streetField.isChecked(7);
			this.compactLayout = MapSearchView.streetField.isChecked(8);
			this.centerOnNode = MapSearchView.streetField.isChecked(9);
			this.showIcons = MapSearchView.streetField.isChecked(10);

			// Turning sound on succeeds only if both players exist; otherwise record 33 is shown.
			// Turning it off always applies.
			if ((this.mediaReady == true) || (MapSearchView.streetField.isChecked(11) != true)) {
				this.mediaReady = MapSearchView.streetField.isChecked(11);
			}else {
				if ((this.leftSound != null) && (this.effectPlayer != null)) {
					this.mediaReady = true;
				}else {
					this.dirty = true;
					readRecord(33);
				}
			}
			// Changing the map type resets the path and the cursor id.
			if (this.mapType != MapSearchView.typeSpinner.getSelectedItemPosition()){
				this.mapType = (byte)MapSearchView.typeSpinner.getSelectedItemPosition();
				this.pathLength = 0;
				this.cursor.id = 0;
			}
			// Range is spinner position times 5 (position 4 gives 20). It resets the path only
			// when mapType is 1.
			if (this.maxLabelLength != MapSearchView.rangeSpinner.getSelectedItemPosition() * 5){
				this.maxLabelLength = (byte)(MapSearchView.rangeSpinner.getSelectedItemPosition() * 5);
				if (this.mapType == 1){
					this.pathLength = 0;
					this.cursor.id = 0;
				}
			}
			// Progress 5 gives 150, the default.
			this.gameSpeed = (short)(100 + MapSearchView.rangeBar.getProgress() * 10);
			this.colorIndex = (byte)MapSearchView.zoomSpinner.getSelectedItemPosition();
			// Entries 12 and 13 are presets that overwrite all twelve colour slots.
			if (this.colorIndex == 12){
				this.colors[0] = 5592405;
				this.colors[1] = 10079334;
				this.colors[2] = 6737100;
				this.colors[3] = 526344;
				this.colors[4] = 526344;
				this.colors[5] = 16688417;
				this.colors[6] = 6710886;
				this.colors[7] = 16316664;
				this.colors[8] = 219397;
				this.colors[9] = 16744512;
				this.colors[10] = 16711731;
				this.colors[11] = 16316664;
			}else if (this.colorIndex == 13){
				this.colors[0] = 15855336;
				this.colors[1] = 10079334;
				this.colors[2] = 6737100;
				this.colors[3] = 16711422;
				this.colors[4] = 16577155;
				this.colors[5] = 16688417;
				this.colors[6] = 6710886;
				this.colors[7] = 255;
				this.colors[8] = 219397;
				this.colors[9] = 16744512;
				this.colors[10] = 16711731;
				this.colors[11] = 3355443;
			}else{
				try {
					// Other entries take a hex RGB value from the search box, e.g. "FF0000" gives
					// 16711680. Values outside 0..0xFFFFFF and unparsable text leave the colour
					// unchanged.
					this.parsedColor = Integer.parseInt(MapSearchView.searchInput.getText().toString(), 16);
					if (this.parsedColor >= 0 && this.parsedColor <= 16777215)
						colors[colorIndex] = this.parsedColor;
				}catch(Exception ex) {
					Log.e("mc23", ex.getMessage(), ex);
				}
			}
			// Unchecking this resets and saves the data, clears the map file and exits.
			if (!MapSearchView.statusView.isChecked(0)) {
				resetData();
				saveData();
				this.gps.clearMapFile();
				this.gps.exitApp();
			}
			// The cache is loaded only on the transition to checked. On failure record 35 is shown
			// and cacheLoaded stays false, so the next apply retries.
			if ((!this.cacheLoaded) && (MapSearchView.pointField.isChecked(0))){
				this.cacheLoaded = loadChunks();
				if (!this.cacheLoaded) {
					this.dirty = true;
					readRecord(35);
				}
			}
			if ((this.cacheLoaded) && (!MapSearchView.pointField.isChecked(0))){
				this.cacheShorts1 = null;
				this.cacheInts1 = null;
				this.cacheShorts2 = null;
				this.cacheInts2 = null;
				this.cacheShorts3 = null;
				System.gc();
				this.cacheLoaded = false;
			}
			
			drawMap();
			
			postInvalidate();
			
			this.gps.screenState = 0;
			this.gps.setContentView(this.gps.adLayout);
			this.activeDialog = null;
			System.gc();
			
		}else if (source == this.gpsUpdated) {
			if ((this.gps.screenState == 1) || (this.gps.screenState == 2) ||
				(this.gps.screenState == 4)){
				// In result screens a command needs a selected entry; an empty list ignores the
				// press.
				if (MapSearchView.resultList.size() == 0) {
					return;
				}
				openSelectedEntry();
			}
			applyMenuCommand(2);
		}else if (source == this.layerS) {
			if ((this.gps.screenState == 1) || (this.gps.screenState == 2) ||
				(this.gps.screenState == 4)){
				if (MapSearchView.resultList.size() == 0) {
					return;
				}
				openSelectedEntry();
			}
			applyMenuCommand(3);
		}else if (source == this.layerU) {
			if ((this.gps.screenState == 1) || (this.gps.screenState == 2)){
				if (MapSearchView.resultList.size() == 0) {
					return;
				}
				openSelectedEntry();
				found = true;
			}
			applyMenuCommand(4);
		}else if (source == this.helpKey) {
			applyMenuCommand(5);
		}else if (source == this.homeButton) {
			applyMenuCommand(6);
		}else if (source == this.infoKey) {
			applyMenuCommand(7);
		}else {
			if (source == this.hitListener) {
				this.gps.screenState = 0;
				this.gps.setContentView(this.gps.adLayout);
				this.activeDialog = null;
				System.gc();
			}
		}
		// While a submenu is open, further menu buttons are ignored.
		if (this.submenuOpen) return;
		if (source == this.btnZoomIn) {
			this.submenuOpen = true;
			this.detailLevel = 0;
		}else if (source == this.btnZoomOut) {
			this.submenuOpen = true;
			this.detailLevel = 1;
		}else if (source == this.btnPanLeft){
			this.submenuOpen = true;
			this.detailLevel = 2;
		}else if (source == this.btnPanRight){
			this.submenuOpen = true;
			this.detailLevel = 3;
		}else if (source == this.layerL){
			this.submenuOpen = true;
			this.detailLevel = 4;
		}else if (source == this.layerM){
			this.submenuOpen = true;
			this.detailLevel = 5;
		}else if (source == this.downKey){
			this.submenuOpen = true;
			this.detailLevel = 6;
		}else if (source == this.dragListener){
			this.submenuOpen = true;
			this.detailLevel = 7;
		}else if (source == this.backKey){
			this.submenuOpen = true;
			this.detailLevel = 8;
		}
		if (this.submenuOpen){
			if ((this.detailLevel == 5) || (this.detailLevel == 6)){
				while (this.scale < 8) updateViewport();
				// 23 is the Android DPAD_CENTER key code, handled as a select press.
				this.keyCode = 23;
				this.enabled2 = true;
				this.gps.startBackgroundTask();
				return;
			}else{
				this.keyCode = 23;
				this.enabled2 = true;
				handleKeyPress();
			}
		}
	}

	/**
	 * Checks whether the point lies inside the map bounds.
	 */
	public final boolean containsPoint(double paramDouble1, 
												double paramDouble2)
	{
		// Same x formula as toScreenX. The result is checked against offsetY..dataSizeB and y
		// against offsetX..heightMeters, all bounds inclusive.
		int j = (int) (metersPerPixel * paramDouble2 - centerX);
		int k = (int) (scaleFactor * paramDouble1 - centerY);
		if (((j - offsetY) >= 0) && ((k - offsetX) >= 0)
				&& ((dataSizeB - j) >= 0) && ((heightMeters - k) >= 0)){
			return true;
		}else {
			return false;
		}   
	}//containsPoint(double paramDouble1, double paramDouble2)

	/**
	 * Reads a big-endian int from the read buffer.
	 */
	public final int readInt(){
		// Each byte is masked with 0xFF so a negative byte does not sign-extend into the upper
		// bits. Big-endian: bytes 00 00 01 2C give 300. Needs readPos + 3 inside readBuffer, and
		// readPos always advances by 4.
		int value = (this.readBuffer[this.readPos] & 0xFF) << 24
				| (this.readBuffer[this.readPos + 1] & 0xFF) << 16
				| (this.readBuffer[this.readPos + 2] & 0xFF) << 8
				| this.readBuffer[this.readPos + 3] & 0xFF;
		this.readPos += 4;
		return value;
	}

	/**
	 * To screen x.
	 */
	public final int toScreenX(double paramDouble){
		return (int) (metersPerPixel * paramDouble - centerX);
	}

	/**
	 * Gets the message.
	 */
	public final String getMessage(int paramInt){
		String str = "Capture screenshot";
		try{
			// 86 keeps "Capture screenshot"; any other number above 85 gives "Screenshot was saved
			// to".
			if (paramInt > 85){
				switch (paramInt){
				case 86:
					break;
				default:
					str = "Screenshot was saved to";
					break;
				}
			}else{
				// Messages at 85 and below come from the "ms" entry. Clearing the default first
				// means a failed read returns an empty string.
				str = "";
				DataInputStream localDataInputStream = new DataInputStream(this.loader
						.openEntry("ms"));
				// The first read skips paramInt two-byte entries. The next short is a byte count
				// to skip before the UTF string.
				localDataInputStream.read(this.readBuffer, 0, paramInt * 2);
				localDataInputStream.read(this.readBuffer, 0, localDataInputStream
						.readShort());
				str = localDataInputStream.readUTF();
				localDataInputStream.close();
			}
		}catch (Exception localException){
			Log.e("mc27", localException.getMessage(), localException);
		}
		return str;
	}


	/**
	 * Moves the cursor unless the point hits one of the bottom bar buttons.
	 */
	protected final void moveCursor(int paramInt1,int paramInt2){
		// These three bottom-bar hit zones must match the ones in onPointerDrag. Taps on a button
		// never move the cursor.
		if (!(((this.height - this.charWidth * 2 - this.menuBitmap
				.getHeight()) < paramInt2) && (paramInt2 < this.height))
				|| (((paramInt1 <= 0) || (paramInt1 >= ((this.charWidth * 2) + this.menuBitmap
						.getWidth())))
						&& !((((this.viewWidth - this.charWidth * 2) - this.zoomBitmap
								.getWidth()) < paramInt1) && (paramInt1 < (this.viewWidth
										- this.charWidth - this.zoomBitmap.getWidth() / 2)))
										&& !(((this.viewWidth - this.charWidth - this.zoomBitmap
												.getWidth() / 2) < paramInt1) && (paramInt1 < this.viewWidth)))){
			this.cursorX2 = paramInt1;
			this.cursorY2 = paramInt2;
			postInvalidate();
		}
	}

	public final void saveScreenshot(){
		Bitmap localImage = Bitmap.createBitmap(this.viewWidth,this.height,Bitmap.Config.ARGB_8888);
		Canvas localGraphics = new Canvas(localImage);
		draw(localGraphics);
		try{
			// The file goes into the directory above "res/". If basePath has no "res/", substring
			// throws, the error is logged and nothing is saved.
			String str = this.basePath.substring(0,this.basePath.indexOf("res/"));
			FileOutputStream localImageOutputStream = new FileOutputStream(str
					+ System.currentTimeMillis() + ".png");
			localImage.compress(Bitmap.CompressFormat.PNG,100,localImageOutputStream);
			localImageOutputStream.close();
			this.dirty = true;
			// 87 selects "Screenshot was saved to"; infoText then shows the directory.
			this.statusText = getMessage(87);
			this.infoText = str;
			postInvalidate();
		}catch (Exception localException){
			Log.e("mc162", localException.getMessage(), localException);
		}
	}

	/**
	 * Handles a pointer event: submenu selection, bottom bar buttons or map scrolling.
	 */
	protected final void onPointerDrag(int paramInt1, 
										int paramInt2){
		this.enabled2 = true;
		if (!(this.hasTarget)){
			if (this.submenuOpen) {
				int i2 = this.lastKey;
				if (5 <= paramInt1 && paramInt1 <= i2) {
					for (byte index = 0; index < this.menuCount; index++){
						// Rows stack up from the bottom, each fontIndex high with a 5 px margin.
						// With height 480, fontIndex 20 and menuCount 9, row 0 starts at 295 and
						// row 8 at 455. Bounds are inclusive, so a shared edge pixel selects the
						// lower index.
						int i4 = (this.height - this.fontIndex * (this.menuCount
								- index) - 5);
						if ((i4 <= paramInt2) && (paramInt2 <= (i4 + this.fontIndex))) {
							this.detailLevel = index;
							this.keyCode = 23;
							this.enabled2 = true;
							if ((this.detailLevel == 5) || (this.detailLevel == 6)) this.gps.startBackgroundTask();
							else handleKeyPress();
							return;
						}
					}
				}
			}else {
				if (((this.height - this.charWidth * 2) - this.menuBitmap
						.getHeight()) < paramInt2 && paramInt2 < this.height) {
					if ((paramInt1 > 0) && (paramInt1 < (this.charWidth * 2 + this.menuBitmap.getWidth()))) {
						this.autoZoom = true;
						this.gps.openOptionsMenu();
						return;
					}else if (((this.viewWidth - this.charWidth * 2) - this.zoomBitmap.getWidth()) < paramInt1
							&& paramInt1 < (this.viewWidth - this.charWidth - this.zoomBitmap
									.getWidth() / 2)) {
						this.autoZoom = true;
						stepZoom();
						return;
					}else if ((this.viewWidth - this.charWidth - this.zoomBitmap.getWidth() / 2) < paramInt1
							&& paramInt1 < this.viewWidth) {
						this.autoZoom = true;
						updateViewport();
						return;
					}
				}

				this.autoZoom = false;
				// Negated so that dragging right moves the view left.
				int i3 = -(paramInt1 - this.cursorD);
				int j = paramInt2 - this.dragStartY;
				// Zero movement is a tap: only the cursor moves.
				if (i3 == 0 && j == 0) {
					this.redrawPending = false;
					this.dirty = false;
					this.cursorX2 = paramInt1;
					this.cursorY2 = paramInt2;
					postInvalidate();
				}else if ((scaleValue(this.scrollX + i3) > 0)
						&& (scaleValue(this.scrollX + i3) < (this.dataSizeB - this.viewWidth))
						&& (this.height < scaleDelta(this.scrollY + j))
						&& (scaleDelta(this.scrollY + j) < this.heightMeters)) {
					this.statusText = "";
					this.infoText = "";
					this.scrollX += i3;
					this.scrollY += j;

					// Loads the tile for the new scroll position before drawMap renders it.
					loadTile();

					this.cursorX2 = paramInt1;
					this.cursorY2 = paramInt2;
					drawMap();
					postInvalidate();	
				}
			}
		}
	}
	
	public final void saveState()
	  {
	    try
	    {
	    // Record layout: 2 and 3 hold the cursor, 4 and 5 the scroll, 6 the flags, 7 to 11 single
	    // settings, 12 to 23 the colours, 24 to 28 labels, 29 a name string. Numbers are stored as
	    // decimal text.
	    RecordStore localRecordStore = new RecordStore(this.context, "data");
	      this.tmpBytes = Integer.toString(this.cursorX2).getBytes();
	      localRecordStore.setRecord(2, this.tmpBytes, this.tmpBytes.length);
	      this.tmpBytes = Integer.toString(this.cursorY2).getBytes();
	      localRecordStore.setRecord(3, this.tmpBytes, this.tmpBytes.length);
	      // A negative zoomLevel is converted back to zoom 0. The world point under the cursor is
	      // kept at the same screen spot, so the stored scroll values always refer to zoom 0.
	      if (this.zoomLevel < 0){
	        this.targetX = toWorldX(this.cursorX2);
	        this.targetY = yToTime(this.cursorY2);
	        this.zoomLevel = 0;
	        this.scrollX = (scaleDistance(this.targetX) - this.cursorX2);
	        this.scrollY = (scaleDistanceInverse(this.targetY) + this.cursorY2);
	      }
	      this.tmpBytes = Integer.toString(this.scrollX).getBytes();
	      localRecordStore.setRecord(4, this.tmpBytes, this.tmpBytes.length);
	      this.tmpBytes = Integer.toString(this.scrollY).getBytes();
	      localRecordStore.setRecord(5, this.tmpBytes, this.tmpBytes.length);
	      this.tmpBytes = new byte[13];
	      // The flag string is 13 ASCII '0'/'1' characters. The reader must use the same order:
	      // largeText first, cacheLoaded last.
	      this.tmpBytes[0] = (byte)(this.largeText ? '1' : '0');
	      this.tmpBytes[1] = (byte)(this.showHeader ? '1' : '0');
	      this.tmpBytes[2] = (byte)(this.showLabels ? '1' : '0');
	      this.tmpBytes[3] = (byte)(this.showGrid ? '1' : '0');
	      this.tmpBytes[4] = (byte)(this.nightMode ? '1' : '0');
	      this.tmpBytes[5] = (byte)(this.dataReady ? '1' : '0');
	      this.tmpBytes[6] = (byte)(this.showLabels2 ? '1' : '0');
	      this.tmpBytes[7] = (byte)(this.markersEnabled ? '1' : '0');
	      this.tmpBytes[8] = (byte)(this.compactLayout ? '1' : '0');
	      this.tmpBytes[9] = (byte)(this.centerOnNode ? '1' : '0');
	      this.tmpBytes[10] = (byte)(this.showIcons ? '1' : '0');
	      this.tmpBytes[11] = (byte)(this.mediaReady ? '1' : '0');
	      this.tmpBytes[12] = (byte)(!this.cacheLoaded ? '0' : '1');
	      localRecordStore.setRecord(6, this.tmpBytes, this.tmpBytes.length);
	      this.tmpBytes = Integer.toString(this.dataSlot).getBytes();
	      localRecordStore.setRecord(7, this.tmpBytes, this.tmpBytes.length);
	      this.tmpBytes = Integer.toString(this.mapType).getBytes();
	      localRecordStore.setRecord(8, this.tmpBytes, this.tmpBytes.length);
	      this.tmpBytes = Integer.toString(this.maxLabelLength).getBytes();
	      localRecordStore.setRecord(9, this.tmpBytes, this.tmpBytes.length);
	      this.tmpBytes = Integer.toString(this.scale).getBytes();
	      localRecordStore.setRecord(10, this.tmpBytes, this.tmpBytes.length);
	      this.tmpBytes = Integer.toString(this.colorIndex).getBytes();
	      localRecordStore.setRecord(11, this.tmpBytes, this.tmpBytes.length);
	      for (int i = 0; i < 12; i++){
	        this.tmpBytes = Integer.toString(this.colors[i]).getBytes();
	        localRecordStore.setRecord(i + 12, this.tmpBytes, this.tmpBytes.length);
	      }
	      for (int i = 0; i < 5; i++){
	        // Labels 20 to 24 go to records 24 to 28 as UTF-8. A null label throws here, and the
	        // records after it are not written.
	        this.tmpBytes = labels[(20 + i)].getBytes("UTF-8");
	        localRecordStore.setRecord(i + 24, this.tmpBytes, this.tmpBytes.length);
	      }
	      this.currentName = "recordStore 6.5";
	      this.tmpBytes = this.currentName.getBytes("UTF-8");
	      localRecordStore.setRecord(29, this.tmpBytes, this.tmpBytes.length);
	      localRecordStore.close();
	    }catch (Exception localException){
	      Log.e("mc24", localException.getMessage(), localException);
	    }
	    // Runs even when writing the record store failed, because the catch above only logs.
	    saveData();
	  }

}
