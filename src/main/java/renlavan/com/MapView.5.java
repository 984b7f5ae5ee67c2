package renlavan.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A View that holds the map state and draws each frame onto a MapCanvas.
 */
public final class MapView extends View {
    public boolean showStreetNames;
    public boolean dataReady;
    public boolean showLabels2;
    public boolean markersEnabled;
    public boolean large_font_size;
    public int[] colors;
    public boolean needsRedraw;
    public String statusText;
    private boolean dirty;
    private MapCanvas canvas;
    private float defaultTextSize;
    /**
     * Scratch buffers shared by every shape and label; each use overwrites them.
     */
    private int[] pointsX;
    private int[] pointsY;
    private byte scale;
    private MapLabel[] lineLabels;
    /**
     * Maps a line id to its index in lineLabels.
     */
    private Hashtable lineLabelIndex;
    private MapLabel[] areaLabels;
    /**
     * Maps an area id to its index in areaLabels.
     */
    private Hashtable areaLabelIndex;
    private MapTile tile;
    private int offsetX;
    private int offsetY;
    private int viewMinX;
    private int viewMinY;
    private int viewMaxX;
    private int viewMaxY;
    private Vector visiblePoints;
    private Vector visibleLines;
    private Vector labeledLines;
    private Vector visibleMarkers;
    private Vector visibleAreas;
    private Vector labeledAreas;
    private int currentAreaLabel;
    private int currentId;
    private byte currentType;
    private byte currentPointType;
    private String currentLabel;
    private int currentStyle;
    private short pointCount;
    private byte currentDirection;
    private int routeDistance;
    boolean exactBounds;
    private int markerX;
    private int markerY;
    private String leftTopText;
    private String leftBottomText;
    private String centerTopText;
    private String routeTopText;
    private String routeBottomText;
    private String rightTopText;
    private Bitmap markerIcons;
    private Bitmap straightIcon;
    private Bitmap turnLeftIcon;
    private Bitmap turnRightIcon;
    private int rotatedX;
    private int rotatedY;
    public boolean active;
    public MapButton buttonH;
    public MapButton buttonI;
    public MapButton buttonJ;
    public MapButton buttonK;
    public MapButton buttonL;
    public MapButton buttonM;
    public MapButton buttonN;
    public MapButton buttonO;
    public MapButton buttonP;
    public MapButton buttonQ;
    public MapButton buttonS;
    public MapButton buttonT;
    public MapButton buttonU;
    public MapButton buttonV;
    public MapButton buttonW;
    public MapButton buttonX;
    public boolean found;
    public int panX = 0;
    public int panY = 0;
    public byte detailLevel = 0;
    private byte zoomLevel = 0;
    public boolean showHeader = true;
    private Path shapePath = new Path();
    private String speedText = "0.0 ";
    /**
     * Set once a speed other than "0.0 " has been shown.
     */
    private boolean hadFix = false;
    private StringBuffer drawnLabels = new StringBuffer();
    public int destinationIndex = -1;
    private boolean rotateMap = false;
    private boolean routeInfoVisible = false;
    private boolean gpsInfoVisible = false;
    private byte turnDirection = -3;
    public Context context;
    public VGPS gps;
    public MapFileLoader mapData;
    private byte lineHeight;
    private byte charWidth;
    public short viewWidth;
    private short viewHeight;

    /**
     * Renders one frame onto the back canvas: areas and their labels, lines with
     * street names and one-way arrows, points, markers and the info panel at the
     * bottom. At low detail only the lines and points are drawn. The step counter
     * is logged when drawing fails.
     */
    private final void drawMap() {
        // colors holds plain RGB values; adding -16777216, which is 0xFF000000, sets full alpha.
        this.canvas.drawColor(-16777216 + colors[0]);
        // step records the phase reached and is read only by the log calls in the catch blocks.
        int step = 0;
        try {
            // Above detail level 4 the visible area is widened by half a screen on each side.
            if (scale >= 4 && !exactBounds) {
                // The bottom screen edge gives viewMinY and the top edge gives viewMaxY. With
                // viewWidth 480 the widened X range runs from screen -240 to 720.
                viewMinX = toWorldX(-viewWidth / 2 + 0);
                viewMinY = toWorldY(viewHeight * 3 / 2);
                viewMaxX = toWorldX(viewWidth * 3 / 2);
                this.viewMaxY = toWorldY(-viewHeight / 2 + 0);
            } else {
                viewMinX = toWorldX(0);
                viewMinY = toWorldY(viewHeight);
                viewMaxX = toWorldX(viewWidth);
                this.viewMaxY = toWorldY(0);
            }
            if (dataReady) {
                this.canvas.outlinePath.rewind();
                this.canvas.gridPath.rewind();
                this.canvas.trackPath.rewind();
                visibleAreas.removeAllElements();
                labeledAreas.removeAllElements();
                for (int area = 0; area < tile.areaCount; area++) {
                    step = 1;
                    // Ids carry the area type in their upper part.
                    this.currentId = tile.areaIds[area] % 200000000;
                    currentType = (byte) (tile.areaIds[area] / 200000000);
                    // Type 2 areas are skipped below scale 6, the same threshold at which their
                    // paths are filled below.
                    if (currentType != 2 || scale >= 6) {
                        int minX = tile.areaMinX[area] + this.offsetX;
                        int minY = tile.areaMinY[area] + this.offsetY;
                        int maxX = tile.areaMaxX[area] + this.offsetX;
                        int maxY = tile.areaMaxY[area] + this.offsetY;
                        // Bounding-box overlap test. Boxes that only touch a view edge fail the
                        // strict comparisons and are skipped.
                        if (maxX > viewMinX && minX < viewMaxX && maxY > viewMinY && minY < this.viewMaxY) {
                            step = 2;
                            try {
                                loadShape(this.currentId);
                                if (rotateMap) {
                                    rotatePoints();
                                }
                                shapePath.rewind();
                                // Only the first point is converted in place, so the closing
                                // lineTo below can reuse its screen position. The other points
                                // stay in world units in the arrays.
                                pointsX[0] = toScreenX(pointsX[0]);
                                pointsY[0] = toScreenY(pointsY[0]);
                                shapePath.moveTo(pointsX[0], pointsY[0]);
                                for (int index = 1; index < pointCount; index++) {
                                    int x = toScreenX(pointsX[index]);
                                    int y = toScreenY(pointsY[index]);
                                    shapePath.lineTo(x, y);
                                }
                                shapePath.lineTo(pointsX[0], pointsY[0]);
                                if (currentType == 0) {
                                    this.canvas.gridPath.addPath(shapePath);
                                } else if (currentType == 1) {
                                    this.canvas.outlinePath.addPath(shapePath);
                                } else if (currentType == 2) {
                                    this.canvas.trackPath.addPath(shapePath);
                                }
                            } catch (Exception e) {
                                Log.e("mc9", e.getMessage(), e);
                            }
                            // The area counts as visible even when its shape failed and was only
                            // logged.
                            visibleAreas.addElement(new Short((short) area));
                            if (currentType == 2 && currentLabel.length() > 0) {
                                // The label size is the shorter box side plus 10. A 60 by 200 box
                                // gives 70, so only areas whose shorter side exceeds 40 are
                                // labelled.
                                int size = Math.min(Math.abs(maxX - minX), Math.abs(maxY - minY)) + 10;
                                if (size > 50) {
                                    // Shift binds looser than addition, so the whole sum is
                                    // halved. With offsetX 100, min 10 and max 50 this gives
                                    // (100+10+100+50)>>1 = 130, which is the box centre 100+30 in
                                    // offset world units.
                                    areaLabels[currentAreaLabel].centerX = this.offsetX + tile.areaMinX[area] + this.offsetX + tile.areaMaxX[area] >> 1;
                                    areaLabels[currentAreaLabel].centerY = this.offsetY + tile.areaMinY[area] + this.offsetY + tile.areaMaxY[area] >> 1;
                                    areaLabels[currentAreaLabel].labelSize = size;
                                    labeledAreas.addElement(new Integer(this.currentId));
                                }
                            }
                        }
                    }
                }
                int groundColor = colors[1];
                canvas.fillPaintB.setColor(-16777216 + groundColor);
                canvas.strokePaintB.setColor(groundColor - 16777216 - 2434341);
                // Grid areas are filled and then outlined, while outline-type areas are only
                // filled. Paint order is grid, then outline, then track areas, each covering the
                // one before.
                canvas.drawPath(canvas.gridPath, canvas.fillPaintB);
                canvas.drawPath(canvas.gridPath, canvas.strokePaintB);
                int outlineColor = colors[2];
                canvas.fillPaintA.setColor(-16777216 + outlineColor);
                canvas.strokePaintA.setColor(outlineColor - 16777216 - 2434341);
                canvas.drawPath(canvas.outlinePath, canvas.fillPaintA);
                if (scale >= 6) {
                    canvas.fillPaintC.setColor(-534603);
                    canvas.strokePaintC.setColor(-2968944);
                    canvas.drawPath(canvas.trackPath, canvas.fillPaintC);
                    canvas.drawPath(canvas.trackPath, canvas.strokePaintC);
                    Enumeration enumeration = labeledAreas.elements();
                    while (enumeration.hasMoreElements()) {
                        this.currentId = (Integer) enumeration.nextElement();
                        Integer labelIndex = (Integer) areaLabelIndex.get(new Integer(this.currentId));
                        if (labelIndex != null) {
                            int index = labelIndex;
                            // With showHeader on, names are drawn in upper case; street names
                            // follow the same rule.
                            currentLabel = showHeader ? areaLabels[index].name.toUpperCase() : areaLabels[index].name;
                            drawAreaLabel(areaLabels[index].centerX, areaLabels[index].centerY, areaLabels[index].labelSize);
                        }
                    }
                }
            }
            // Full drawing needs zoomLevel of at least 0 and scale of at least 3. Otherwise the
            // shorter branch below draws only lines, a few point symbols, the track and the route.
            if (zoomLevel >= 0 && scale >= 3) {
                visiblePoints.removeAllElements();
                visibleMarkers.removeAllElements();
                visibleLines.removeAllElements();
                labeledLines.removeAllElements();
                this.canvas.lowerLinePath.rewind();
                this.canvas.paleLinePath.rewind();
                this.canvas.darkLinePath.rewind();
                this.canvas.middleLinePath.rewind();
                this.canvas.upperLinePath.rewind();
                this.canvas.topLinePath.rewind();
                this.canvas.mainLinePath.rewind();
                if (scale >= 4) {
                    for (int marker = tile.markerCount - 1; marker >= 0; marker--) {
                        step = 3;
                        setPointPosition(marker);
                        int x = this.markerX;
                        int y = this.markerY;
                        if (x >= viewMinX && x <= viewMaxX && y >= viewMinY && y <= this.viewMaxY) {
                            visibleMarkers.addElement(new Short((short) marker));
                        }
                    }
                }
                for (int line = 0; line < tile.lineCount; line++) {
                    step = 4;
                    this.currentId = tile.lineIds[line] % 200000000;
                    currentType = (byte) (tile.lineIds[line] / 200000000);
                    // Type 1 lines need scale 4, types 2 and 3 need scale 2, and type 5 needs
                    // showLabels2. Other types always pass.
                    if ((currentType != 1 || scale >= 4) && (currentType != 2 || scale >= 2) && (currentType != 3 || scale >= 2) && (currentType != 5 || showLabels2)) {
                        int minX = this.offsetX + tile.lineMinX[line];
                        int minY = this.offsetY + tile.lineMinY[line];
                        int maxX = this.offsetX + tile.lineMaxX[line];
                        int maxY = this.offsetY + tile.lineMaxY[line];
                        if (maxX > viewMinX && minX < viewMaxX && maxY > viewMinY && minY < this.viewMaxY) {
                            step = 5;
                            addLine(this.currentId);
                            visibleLines.addElement(new Short((short) line));
                        }
                    }
                }
                if (scale < 4) {
                    this.canvas.setLineWidth(4);
                } else {
                    // Width grows with scale and is capped: scale 5 gives 7, and scale 12 and
                    // above give 14.
                    this.canvas.setLineWidth(Math.min(scale + 2, 14));
                }
                this.canvas.drawSelection(colors[2]);
                canvas.paleLinePaint.setColor(-1580090);
                canvas.drawPath(canvas.paleLinePath, canvas.paleLinePaint);
                int darkColor = colors[3] - 2434341;
                canvas.darkLinePaint.setColor(darkColor - 16777216);
                canvas.drawPath(canvas.darkLinePath, canvas.darkLinePaint);
                this.canvas.drawMarker(colors[3]);
                this.canvas.drawCursor(colors[4]);
                this.canvas.drawHighlight(colors[5]);
                // Names already drawn are kept as "|name|" so each street is labelled once.
                if (large_font_size) {
                    // The pipes around each name stop one name from matching inside a longer one.
                    // The buffer is reset each frame, so a street can be labelled again on the
                    // next draw.
                    drawnLabels.delete(0, drawnLabels.length()).append("|");
                }
                Enumeration enumeration = labeledLines.elements();
                while (enumeration.hasMoreElements()) {
                    this.currentId = (Integer) enumeration.nextElement();
                    Integer labelIndex = (Integer) lineLabelIndex.get(new Integer(this.currentId));
                    if (labelIndex != null) {
                        int index = labelIndex;
                        currentLabel = showHeader ? lineLabels[index].name.toUpperCase() : lineLabels[index].name;
                        currentType = lineLabels[index].type;
                        currentDirection = lineLabels[index].direction;
                        // One-way lines at scale 4 and above pass even without a usable name, so
                        // their arrow is still drawn. All other lines leave here when names are
                        // off, the name is empty, or the name was already drawn.
                        if (!(scale >= 4 && currentDirection == 1)) {
                            if (scale < 3 || !showStreetNames || currentLabel.length() == 0 || large_font_size && drawnLabels.indexOf("|" + currentLabel + "|") >= 0) {
                                continue;
                            }
                        }
                        pointCount = lineLabels[index].pointCount;
                        pointsX[0] = lineLabels[index].startX;
                        pointsY[0] = lineLabels[index].startY;
                        // Points are rebuilt from the start point plus per-point deltas, and
                        // deltaX[0] and deltaY[0] are not read. Start 100 with deltas 5 and -3
                        // gives 100, 105, 102.
                        for (int point = 1; point < pointCount; point++) {
                            pointsX[point] = pointsX[point - 1] + lineLabels[index].deltaX[point];
                            pointsY[point] = pointsY[point - 1] + lineLabels[index].deltaY[point];
                        }
                        currentStyle = lineLabels[index].style;
                        if (rotateMap) {
                            rotatePoints();
                        }
                        short start = lineLabels[index].labelStart;
                        short end = lineLabels[index].labelEnd;
                        // Unnamed lines continue only when they are one-way, and then only for the
                        // arrow.
                        if (currentLabel.length() <= 0 && currentDirection != 1) {
                            continue;
                        }
                        if (scale >= 3 && showStreetNames && currentLabel.length() != 0 && (!large_font_size || large_font_size && drawnLabels.indexOf("|" + currentLabel + "|") == -1)) {
                            int length = 0;
                            shapePath.rewind();
                            // The text always runs from left to right.
                            if (pointsX[start] <= pointsX[end]) {
                                // point runs from start to end - 1, so the path covers points
                                // start to end inclusive. The other branch walks the same points
                                // from end down to start.
                                for (int point = start; end - 1 - point >= 0; point++) {
                                    int x1 = toScreenX(pointsX[point]);
                                    int y1 = toScreenY(pointsY[point]);
                                    int x2 = toScreenX(pointsX[point + 1]);
                                    int y2 = toScreenY(pointsY[point + 1]);
                                    if (point == start) {
                                        shapePath.moveTo(x1, y1);
                                    }
                                    shapePath.lineTo(x2, y2);
                                    length += approxDistance(x1, y1, x2, y2);
                                }
                            } else {
                                for (int point = end; point - start - 1 >= 0; point--) {
                                    int x1 = toScreenX(pointsX[point]);
                                    int y1 = toScreenY(pointsY[point]);
                                    int x2 = toScreenX(pointsX[point - 1]);
                                    int y2 = toScreenY(pointsY[point - 1]);
                                    if (point == end) {
                                        shapePath.moveTo(x1, y1);
                                    }
                                    shapePath.lineTo(x2, y2);
                                    length += approxDistance(x1, y1, x2, y2);
                                }
                            }
                            // Text is drawn only when the path is longer than the label plus two
                            // characters. A label of 8 characters at charWidth 7 needs more than
                            // 70 pixels.
                            if (length > (currentLabel.length() + 2) * charWidth) {
                                // With length 200, 8 characters, start and end 3 apart and
                                // charWidth 7, this gives (200 - 10*7) / 14 = 9. That is below the
                                // floor of two character widths, so 14 is used.
                                int offset = (length - (currentLabel.length() + Math.abs(start - end) - 1) * charWidth) / (charWidth << 1);
                                int textOffset = offset < charWidth * 2 ? charWidth * 2 : offset;
                                canvas.textPaint.setColor(colors[7] - 16777216);
                                this.canvas.drawTextOnPath(currentLabel, shapePath, textOffset, lineHeight / 2 - 4, this.canvas.textPaint);
                                if (large_font_size) {
                                    drawnLabels.append(currentLabel).append("|");
                                }
                            }
                        }
                        // One-way arrow in the middle of the labelled stretch.
                        if (scale >= 4 && currentDirection == 1) {
                            // The middle index rounds down: start 2 and end 7 give 4, so the arrow
                            // follows the segment from point 4 to point 5.
                            int middle = (end - start >> 1) + start;
                            int x1 = toScreenX(pointsX[middle]);
                            int y1 = toScreenY(pointsY[middle]);
                            int x2 = toScreenX(pointsX[middle + 1]);
                            int y2 = toScreenY(pointsY[middle + 1]);
                            // The tail sits a quarter of the way from the middle point towards the
                            // next one, at (3*x1 + x2) / 4.
                            int tailX = x1 * 3 + x2 >> 2;
                            int tailY = y1 * 3 + y2 >> 2;
                            int distance = approxDistance(tailX, tailY, x2, y2);
                            if (distance >= 16) {
                                // The tip lies 16 pixels from the tail towards x2, y2. Tail (0,0),
                                // end (32,0) and distance 32 give tip (16,0). Requiring a distance
                                // of at least 16 keeps the tip from passing the segment end and
                                // keeps the divisor above zero.
                                int tipX = (tailX * distance + x2 * 16 - tailX * 16) / distance;
                                int tipY = (y2 * 16 + tailY * distance - tailY * 16) / distance;
                                this.canvas.textPaint.setColor(-34965);
                                // The shaft runs from the tail to the midpoint. The head is a
                                // triangle from the tip to a base at the midpoint, and its
                                // half-width is a quarter of the arrow. With tail (0,0) and tip
                                // (16,0): mid (8,0), step (4,0), base corners (8,4) and (8,-4).
                                int midX = (tailX + tipX) / 2;
                                int midY = (tailY + tipY) / 2;
                                int quarterX = (midX + tipX) / 2;
                                int quarterY = (midY + tipY) / 2;
                                int stepX = quarterX - midX;
                                int stepY = quarterY - midY;
                                this.canvas.textPaint.setStrokeWidth(2.0F);
                                this.canvas.drawLine(tailX, tailY, midX, midY);
                                this.canvas.textPaint.setStrokeWidth(1.0F);
                                this.canvas.fillTriangle(tipX, tipY, -stepY + midX, midY + stepX, midX + stepY, midY + -stepX);
                            }
                        }
                    }
                }
                if (scale < 4) {
                    this.canvas.drawMainLines(3, colors[6]);
                } else {
                    canvas.mainLinePaint.setColor(colors[6] - 16777216);
                    canvas.drawPath(canvas.mainLinePath, canvas.mainLinePaint);
                    canvas.drawPath(canvas.mainLinePath, canvas.mainLineOutlinePaint);
                }
                if (scale >= 4) {
                    // Nodes run backwards, so the first node is painted last and stays on top
                    // where symbols overlap.
                    for (int node = tile.nodeCount - 1; node >= 0; node--) {
                        step = 6;
                        int x = this.offsetX + tile.nodeX[node];
                        int y = this.offsetY + tile.nodeY[node];
                        if (x >= viewMinX && x <= viewMaxX && y >= viewMinY) {
                            step = this.viewMaxY;
                            if (y <= this.viewMaxY) {
                                step = 7;
                                this.markerX = this.offsetX + tile.nodeX[node];
                                this.markerY = this.offsetY + tile.nodeY[node];
                                currentPointType = tile.nodeTypes[node];
                                drawPointSymbol(tile.nodeIds[node]);
                                visiblePoints.addElement(new Short((short) node));
                            }
                        }
                    }
                }
                step = 8;
                drawTrack();
                step = 9;
                drawRoute();
                step = 10;
                if (scale >= 4 && markersEnabled) {
                    Enumeration markers = visibleMarkers.elements();
                    while (markers.hasMoreElements()) {
                        step = 11;
                        // Positions are recomputed because the node loop has overwritten markerX
                        // and markerY since the visibility pass.
                        setPointPosition(((Short) markers.nextElement()).shortValue());
                        int markerX = this.markerX;
                        int markerY = this.markerY;
                        if (markerX >= viewMinX && markerX <= viewMaxX && markerY >= viewMinY && markerY <= this.viewMaxY) {
                            step = 12;
                            int x;
                            int y;
                            if (rotateMap) {
                                rotatePoint(this.markerX, this.markerY);
                                x = toScreenX(rotatedX);
                                y = toScreenY(rotatedY);
                            } else {
                                x = toScreenX(this.markerX);
                                y = toScreenY(this.markerY);
                            }
                            // Row of the 7x7 icon strip for the marker type.
                            int iconRow;
                            // Types up to 1 use row 0, types 2 to 4 use rows 1 to 3, and anything
                            // else uses row 4.
                            if (currentType <= 1) {
                                iconRow = 0;
                            } else if (currentType == 2) {
                                iconRow = 1;
                            } else if (currentType == 3) {
                                iconRow = 2;
                            } else if (currentType == 4) {
                                iconRow = 3;
                            } else {
                                iconRow = 4;
                            }
                            // Row n of the strip spans y 7n to 7n+7, so row 2 covers 14 to 21. The
                            // target is a 6-pixel square centred on the marker.
                            Rect source = new Rect(0, iconRow * 7, 7, (iconRow + 1) * 7);
                            Rect target = new Rect(x - 3, y - 3, x + 3, y + 3);
                            this.canvas.drawBitmap(markerIcons, source, target, null);
                        }
                    }
                }
                if (gpsInfoVisible || routeInfoVisible) {
                    if (large_font_size) {
                        this.canvas.textPaint.setTextSize(this.canvas.labelTextSize);
                    } else {
                        this.canvas.textPaint.setTextSize(16.0F);
                    }
                    step = 24;
                    this.canvas.textPaint.setColor(-889192448);
                    // The panel is five text lines tall at the bottom. With viewHeight 800 and
                    // lineHeight 20, the rule drawn next starts at 700, this band starts 3 pixels
                    // lower at 703, and the divider sits at 764. The vertical lines at one and two
                    // thirds split the upper part into three columns.
                    this.canvas.fillBand(viewHeight - lineHeight * 5 + 3, viewWidth, lineHeight * 5);
                    this.canvas.textPaint.setColor(-13550518);
                    this.canvas.fillBand(viewHeight - lineHeight * 5, viewWidth, 3);
                    this.canvas.drawLine(0, viewHeight - lineHeight * 18 / 10, viewWidth, viewHeight - lineHeight * 18 / 10);
                    this.canvas.drawLine(viewWidth / 3, viewHeight - lineHeight * 5, viewWidth / 3, viewHeight - lineHeight * 18 / 10);
                    this.canvas.drawLine(viewWidth * 2 / 3, viewHeight - lineHeight * 5, viewWidth * 2 / 3, viewHeight - lineHeight * 18 / 10);
                    this.canvas.textPaint.setColor(-256);
                    this.canvas.drawString(statusText, viewWidth >> 1, viewHeight - lineHeight / 2, 65);
                    this.canvas.drawString(rightTopText, viewWidth * 5 / 6, viewHeight - lineHeight * 7 / 2, 65);
                    if (destinationIndex != -1) {
                        // A destinationIndex of -1 means no destination, so the remaining distance
                        // is left out.
                        this.canvas.drawString(formatRemaining(destinationIndex, routeDistance), viewWidth * 5 / 6, viewHeight - lineHeight * 5 / 2, 65);
                    }
                    if (gpsInfoVisible) {
                        this.canvas.drawString(centerTopText, viewWidth >> 1, viewHeight - lineHeight * 7 / 2, 65);
                        this.canvas.drawString(speedText, viewWidth >> 1, viewHeight - lineHeight * 5 / 2, 65);
                        if (rotateMap) {
                            // A speed text still containing "0.0 " counts as not moving. The first
                            // other value sets hadFix, which nothing here clears, so from then on
                            // the GPS lines replace the left-hand texts.
                            if (speedText.indexOf("0.0 ") == -1) {
                                hadFix = true;
                                int x = viewWidth / 6;
                                int y = viewHeight - lineHeight * 7 / 2 + 4;
                                // turnDirection -1 or -2 shows the left icon, 1 or 2 shows the
                                // right icon, and any other value, including the initial -3, shows
                                // the straight icon.
                                if (turnDirection != -1 && turnDirection != -2) {
                                    if (turnDirection != 1 && turnDirection != 2) {
                                        this.canvas.drawImage(straightIcon, x, y, 3);
                                    } else {
                                        x -= 5;
                                        // Shift binds looser than addition, so this is x plus half
                                        // the icon width. With x 75 and width 20, (150+20)>>1 =
                                        // 85. The left icon is moved the other way by the same
                                        // amount.
                                        this.canvas.drawImage(turnRightIcon, x * 2 + this.turnRightIcon.getWidth() >> 1, y, 3);
                                    }
                                } else {
                                    x += 5;
                                    this.canvas.drawImage(turnLeftIcon, x * 2 - this.turnLeftIcon.getWidth() >> 1, y, 3);
                                }
                            } else if (hadFix) {
                                this.canvas.drawString(gps.upperInfoText, 0, viewHeight - lineHeight * 7 / 2, 68);
                                this.canvas.drawString(gps.lowerInfoText, 0, viewHeight - lineHeight * 5 / 2, 68);
                            } else {
                                this.canvas.drawString(leftTopText, viewWidth / 6, viewHeight - lineHeight * 7 / 2, 65);
                                this.canvas.drawString(leftBottomText, viewWidth / 6, viewHeight - lineHeight * 5 / 2, 65);
                            }
                            drawHeadingArrow();
                        } else if (speedText.indexOf("0.0 ") == -1) {
                            hadFix = true;
                            this.canvas.drawString(gps.upperInfoText, 0, viewHeight - lineHeight * 7 / 2, 68);
                            this.canvas.drawString(gps.lowerInfoText, 0, viewHeight - lineHeight * 5 / 2, 68);
                        } else if (hadFix) {
                            this.canvas.drawString(gps.upperInfoText, 0, viewHeight - lineHeight * 7 / 2, 68);
                            this.canvas.drawString(gps.lowerInfoText, 0, viewHeight - lineHeight * 5 / 2, 68);
                        } else {
                            this.canvas.drawString(leftTopText, viewWidth / 6, viewHeight - lineHeight * 7 / 2, 65);
                            this.canvas.drawString(leftBottomText, viewWidth / 6, viewHeight - lineHeight * 5 / 2, 65);
                        }
                    } else {
                        this.canvas.drawString(routeTopText, viewWidth >> 1, viewHeight - lineHeight * 7 / 2, 65);
                        if (destinationIndex != -1) {
                            this.canvas.drawString(routeBottomText, viewWidth >> 1, viewHeight - lineHeight * 5 / 2, 65);
                        }
                        if (rotateMap) {
                            int x = viewWidth / 6;
                            int y = viewHeight - lineHeight * 7 / 2 + 4;
                            if (turnDirection != -1 && turnDirection != -2) {
                                if (turnDirection != 1 && turnDirection != 2) {
                                    this.canvas.drawImage(straightIcon, x, y, 3);
                                } else {
                                    x -= 5;
                                    this.canvas.drawImage(turnRightIcon, x * 2 + this.turnRightIcon.getWidth() >> 1, y, 3);
                                }
                            } else {
                                x += 5;
                                this.canvas.drawImage(turnLeftIcon, x * 2 - this.turnLeftIcon.getWidth() >> 1, y, 3);
                            }
                            drawHeadingArrow();
                        }
                    }
                    // textPaint is shared, so its size is restored after the panel. The catch
                    // blocks do the same in case a failure left it enlarged.
                    this.canvas.textPaint.setTextSize(defaultTextSize);
                }
                // The redraw flags are cleared only when a frame completes; after an exception
                // they stay set.
                needsRedraw = false;
                dirty = false;
            } else {
                visiblePoints.removeAllElements();
                visibleMarkers.removeAllElements();
                visibleLines.removeAllElements();
                labeledLines.removeAllElements();
                this.canvas.lowerLinePath.rewind();
                this.canvas.paleLinePath.rewind();
                this.canvas.darkLinePath.rewind();
                this.canvas.middleLinePath.rewind();
                this.canvas.upperLinePath.rewind();
                this.canvas.topLinePath.rewind();
                this.canvas.mainLinePath.rewind();
                for (int line = 0; line < tile.lineCount; line++) {
                    step = 3;
                    this.currentId = tile.lineIds[line] % 200000000;
                    currentType = (byte) (tile.lineIds[line] / 200000000);
                    // This branch lets type 3 lines through at any scale and also requires
                    // zoomLevel of at least 0 for type 5.
                    if ((currentType != 1 || scale >= 4) && (currentType != 2 || scale >= 2) && (currentType != 5 || showLabels2 && zoomLevel >= 0)) {
                        int minX = this.offsetX + tile.lineMinX[line];
                        int minY = this.offsetY + tile.lineMinY[line];
                        int maxX = this.offsetX + tile.lineMaxX[line];
                        int maxY = this.offsetY + tile.lineMaxY[line];
                        if (maxX > viewMinX && minX < viewMaxX && maxY > viewMinY && minY < this.viewMaxY) {
                            step = 4;
                            addLine(this.currentId);
                        }
                    }
                }
                // zoomLevel -2 draws lines at half the usual width.
                if (zoomLevel == -2) {
                    this.canvas.setLineWidth(2);
                } else {
                    this.canvas.setLineWidth(4);
                }
                this.canvas.drawSelection(colors[2]);
                if (scale >= 2) {
                    this.canvas.drawMarker(colors[3]);
                }
                this.canvas.drawCursor(colors[4]);
                this.canvas.drawHighlight(colors[5]);
                if (zoomLevel >= 0) {
                    this.canvas.drawMainLines(scale, colors[6]);
                }
                // Point symbols appear here only below scale 2. visiblePoints, visibleMarkers and
                // visibleLines stay empty in this branch.
                if (scale < 2) {
                    for (int node = tile.nodeCount - 1; node >= 0; node--) {
                        step = 60;
                        int x = this.offsetX + tile.nodeX[node];
                        int y = this.offsetY + tile.nodeY[node];
                        if (x >= viewMinX && x <= viewMaxX && y >= viewMinY) {
                            step = this.viewMaxY;
                            if (y <= this.viewMaxY) {
                                step = 70;
                                this.markerX = this.offsetX + tile.nodeX[node];
                                this.markerY = this.offsetY + tile.nodeY[node];
                                drawPointSymbol(tile.nodeIds[node]);
                            }
                        }
                    }
                }
                step = 5;
                drawTrack();
                step = 6;
                drawRoute();
                needsRedraw = false;
                dirty = false;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            this.canvas.textPaint.setTextSize(defaultTextSize);
            Log.e("mc16", "debug " + step, e);
        } catch (Exception e) {
            this.canvas.textPaint.setTextSize(defaultTextSize);
            Log.e("mc161", "debug " + step, e);
        }
    }
}
