package renlavan.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.view.View;
import java.util.Hashtable;

public final class MapView extends View {
	public boolean mediaReady;
	public int[] colors;
	public byte displayMode;
	public String statusText;
	private MapCanvas canvas;
	private int[] pathX;
	private int[] pathY;
	private int scrollX;
	private int scrollY;
	public byte markerCount;
	public byte mapType;
	public byte maxLabelLength;
	private byte scale;
	private int[] pathIds;
	private short[] pathShorts;
	private int distance;
	private String infoText;
	private Matrix iconMatrix;
	private Bitmap compassBitmap;
	private short pointCount;
	private int startY;
	private int endY;
	private String labelA;
	private String infoBottomText;
	private int cursorX2;
	private int cursorY2;
	private Bitmap arrowImage;
	private Bitmap arrowImageLeft;
	private Bitmap arrowImageRight;
	private int angle;
	private MediaPlayer leftSound;
	private MediaPlayer effectPlayer;
	private MediaPlayer playerStraight;
	private int[] colC;
	private short[] edgeCost;
	private IndexEntry cursor;
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;
	private int rotatedX;
	private int rotatedY;
	public boolean enabled2;
	public StringHolder homeButton;
	public StringHolder hitListener;
	public StringHolder backKey;
	public StringHolder centerKey;
	public StringHolder downButton;
	public StringHolder menuOpen;
	public StringHolder helpKey;
	public StringHolder titleLabel;
	public StringHolder upButton;
	public StringHolder viewLabel;
	public int panX = 0;
	public int panY = 0;
	private byte zoomLevel = 0;
	private boolean allowLongRoute = false;
	private short pathCount = 0;
	public int startX = -1;
	public int endX = -1;
	private int[] itemX = new int[22];
	private int[] itemY = new int[22];
	private short pathLength = 0;
	private short heapSize = 0;
	private int[] hashKeys = new int[1025];
	private int[] angleThresholds = new int[91];
	private boolean following = false;
	// Next turn: -3 none, 0 straight, 1/2 right, -1/-2 left.
	private byte arrowState = -3;
	private boolean alertShown = false;
	public Context context;
	public VGPS gps;
	private byte fontIndex;
	public short viewWidth;
	private short height;

	// Draws the route, works out the next turn while following it, and draws the via-point markers.
	private final void drawRoute() {
		// cursor.kind is the point count of the current line; when it is 0 no route line is drawn.
		if (this.cursor.kind > 0) {
			int screenMinX = this.toScreenX(this.minX);
			int screenMinY = this.toScreenY(this.minY);
			int screenMaxX = this.toScreenX(this.maxX);
			int screenMaxY = this.toScreenY(this.maxY);
			// The whole line is skipped unless its bounding box overlaps the view.
			if (screenMaxX > 0 && screenMinX - this.viewWidth < 0 && screenMaxY - this.height < 0 && screenMinY > 0) {
				this.pointCount = this.cursor.kind;
				System.arraycopy(this.cursor.xs, 0, this.pathX, 0, this.pointCount);
				System.arraycopy(this.cursor.ys, 0, this.pathY, 0, this.pointCount);
				if (this.following) {
					this.rotatePoints();
					if (this.pointCount == 0) {
						this.arrowState = -3;
					} else {
						int worldX = this.toWorldX(this.cursorX2);
						int worldY = this.yToTime(this.cursorY2);
						this.arrowState = -3;
						if (this.minX <= worldX && worldX <= this.maxX && this.minY <= worldY && worldY <= this.maxY) {
							int segment;
							for (segment = 0; this.pointCount - 1 - segment > 0; segment++) {
								if (this.pathX[segment] <= worldX && worldX <= this.pathX[segment + 1]
										&& this.pathY[segment] <= worldY && worldY <= this.pathY[segment + 1]) {
									this.findNearestAlongLine(worldX, worldY, this.pathX[segment], this.pathY[segment],
											this.pathX[segment + 1], this.pathY[segment + 1]);
									// The cursor counts as on the route within 3 units of a
									// segment; arrowState 0 here only marks that hit.
									if (this.distance <= 3) {
										this.arrowState = 0;
										break;
									}
								}
							}
							if (this.arrowState != -3) {
								this.arrowState = -3;
								// Find where the current route leg ends.
								int segmentEnd = segment + 1;
								int routeIndex = 0;
								while (routeIndex < this.pathLength) {
									// hashKeys is searched for segment + 1. The entry after it
									// ends the leg, or pointCount if it is the last. With no match
									// no arrow is shown.
									if (segment + 1 != this.hashKeys[routeIndex]) {
										routeIndex++;
										continue;
									}
									if (routeIndex + 1 < this.pathLength) {
										routeIndex++;
										segmentEnd = this.hashKeys[routeIndex];
									} else {
										segmentEnd = this.pointCount;
									}
									this.arrowState = 0;
									break;
								}
								if (this.arrowState != -3) {
									int toNextX = worldX - this.pathX[segment + 1];
									int toNextY = worldY - this.pathY[segment + 1];
									// Squared distance: no arrow while the next vertex is more
									// than 50 units away (2500 = 50 * 50).
									if (toNextX * toNextX + toNextY * toNextY > 2500) {
										this.arrowState = -3;
									} else {
										int lookAhead = segment + 2;
										if (segment + 2 == segmentEnd) {
											int legX = this.pathX[segment + 1] - this.pathX[segment + 2];
											int legY = this.pathY[segment + 1] - this.pathY[segment + 2];
											// A leg end within 20 units (400 = 20 * 20) is looked
											// past, to segment + 4 when that index exists, else to
											// segment + 3.
											if (legX * legX + legY * legY > 400) {
												lookAhead = segment + 2;
											} else if (segment + 4 < this.pointCount) {
												lookAhead = segment + 4;
											} else {
												lookAhead = segment + 3;
											}
										} else if (segment + 4 < this.pointCount) {
											// Otherwise look ahead to min(segmentEnd, segment +
											// 4), or to segment + 3 near the end of the line.
											for (; lookAhead < segmentEnd && lookAhead < segment + 4; lookAhead++) {}
										} else {
											for (; lookAhead < segmentEnd && lookAhead < segment + 3; lookAhead++) {}
										}
										// A look-ahead point not below the next vertex means a
										// sharp turn; equal x gives no arrow.
										if (this.pathY[lookAhead] <= this.pathY[segment + 1]) {
											if (this.pathX[lookAhead] < this.pathX[segment + 1]) {
												this.arrowState = -2;
											} else if (this.pathX[lookAhead] > this.pathX[segment + 1]) {
												this.arrowState = 2;
											}
										} else {
											int dx = this.pathX[lookAhead] - this.pathX[segment + 1];
											int dy = this.pathY[lookAhead] - this.pathY[segment + 1];
											// dy is positive in this branch, so there is no
											// division by zero.
											int slope = Math.abs(dx) * 10000 / dy;
											int angleIndex;
											// Finds the first i with angleThresholds[i] <= slope
											// <= angleThresholds[i + 1]; with no match i ends at
											// 90 and counts as sharp.
											for (angleIndex = 0; angleIndex < 90
													&& (this.angleThresholds[angleIndex] > slope || slope > this.angleThresholds[angleIndex + 1]); angleIndex++) {}
											// Index 0 to 20, or dx 0, means straight; 21 to 55
											// gives ±1, above 55 gives ±2. The sign of dx picks
											// the side.
											if (dx != 0 && angleIndex > 20) {
												if (angleIndex <= 55) {
													if (dx > 0) {
														this.arrowState = 1;
													} else if (dx < 0) {
														this.arrowState = -1;
													}
												} else if (angleIndex > 55) {
													if (dx > 0) {
														this.arrowState = 2;
													} else if (dx < 0) {
														this.arrowState = -2;
													}
												}
											} else {
												this.arrowState = 0;
											}
										}
										// Within 20 units on both axes of the next vertex,
										// drawTurnIcons plays the turn sound.
										this.alertShown = Math.abs(worldX - this.pathX[segment + 1]) <= 20
												&& Math.abs(worldY - this.pathY[segment + 1]) <= 20;
									}
								}
							}
						}
					}
				}
				// Subtracting 0x01000000 from a 24-bit RGB value sets alpha to 0xFF: 0x00FF0000
				// becomes 0xFFFF0000.
				this.canvas.textPaint.setColor(this.colors[10] - 16777216);
				for (int index = 0; this.pointCount - 1 - index > 0; index++) {
					int fromX = this.toScreenX(this.pathX[index]);
					int fromY = this.toScreenY(this.pathY[index]);
					int toX = this.toScreenX(this.pathX[index + 1]);
					int toY = this.toScreenY(this.pathY[index + 1]);
					// A segment is drawn unless both ends lie beyond the same view edge.
					if ((fromX > 0 || toX > 0) && (fromX - this.viewWidth < 0 || toX - this.viewWidth < 0)
							&& (fromY - this.height < 0 || toY - this.height < 0) && (fromY > 0 || toY > 0)) {
						if (this.pathLength > 0 && this.following) {
							// While following a route the line widens with scale, capped at 16.
							this.canvas.textPaint.setStrokeWidth(Math.min(this.scale + 2, 16));
						} else {
							this.canvas.textPaint.setStrokeWidth(2.0F);
						}
						this.canvas.drawSegment(fromX, fromY, toX, toY);
					}
				}
			}
		}
		this.canvas.textPaint.setStrokeWidth(1.0F);
		if (this.markerCount > 2) {
			Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.raw.ic_menu_myplaces);
			// Markers start at index 2. Those on the start or end point are skipped because
			// drawTurnIcons puts flags there.
			for (int marker = 2; marker < this.markerCount; marker++) {
				int markerX = this.itemX[marker];
				int markerY = this.itemY[marker];
				if ((markerX != this.startX || markerY != this.startY) && (markerX != this.endX || markerY != this.endY)) {
					int screenX;
					int screenY;
					if (this.following) {
						this.rotatePoint(markerX, markerY);
						screenX = this.toScreenX(this.rotatedX);
						screenY = this.toScreenY(this.rotatedY);
					} else {
						screenX = this.toScreenX(this.itemX[marker]);
						screenY = this.toScreenY(this.itemY[marker]);
					}
					if (screenX >= 0 && screenX - this.viewWidth <= 0 && screenY - this.height <= 0 && screenY >= 0) {
						this.canvas.drawBitmapAligned(bitmap, screenX - 5, screenY - 15, 3);
					}
				}
			}
		}
	}

	// Lowers the heap key of a node and moves it up the heap.
	private final void decreaseKey(int key, int cost) {
		// The heap lives in pathX (node keys) and pathY (priorities), 1-based, with the parent of
		// p at p >> 1, so a route search overwrites the route point buffers. If key is absent the
		// scan stops at heapSize + 1.
		int position;
		for (position = 1; position <= this.heapSize && this.pathX[position] != key; position++) {}
		this.pathY[position] = cost;
		// Climbs while not larger than the parent, so equal priorities also move up.
		for (; position != 1 && this.pathY[position] <= this.pathY[position >> 1]; position >>= 1) {
			int swapKey = this.pathX[position >> 1];
			this.pathX[position >> 1] = this.pathX[position];
			this.pathX[position] = swapKey;
			int swapCost = this.pathY[position >> 1];
			this.pathY[position >> 1] = this.pathY[position];
			this.pathY[position] = swapCost;
		}
	}

	/**
	 * World to screen: divides by 8, 16 or 32 for zoomLevel 0, -1 or anything else. scale 4, value
	 * 100, zoom 0 gives 50.
	 */
	private final int scaleDistance(int value) {
		return this.zoomLevel == 0 ? this.scale * value / 8
				: this.zoomLevel == -1 ? this.scale * value / 16 : this.scale * value / 32;
	}

	private final void drawHeadingArrow() {
		// The compass sits at the top right, inset by fontIndex * 2. A new rotated bitmap is built
		// on every call.
		int x = this.viewWidth - this.compassBitmap.getWidth() / 2 - this.fontIndex * 2;
		int y = this.compassBitmap.getHeight() / 2 + this.fontIndex * 2;
		this.iconMatrix.setRotate(-this.angle);
		Bitmap bitmap = Bitmap.createBitmap(this.compassBitmap, 0, 0, this.compassBitmap.getWidth(),
				this.compassBitmap.getHeight(), this.iconMatrix, true);
		this.canvas.drawBitmapAligned(bitmap, x, y, 3);
	}

	// Best-first route search; each open entry holds {cost, cost + estimate, node path...}.
	private final boolean findRoute(int startNode, int endNode) {
		// Entry layout: [0] cost so far, [1] cost plus the getNodeAltitude estimate, [2..] nodes
		// from startNode on. open is keyed by node; the heap orders by [1], so its top pathX[1] is
		// expanded next.
		Hashtable open = new Hashtable();
		Hashtable closed = new Hashtable();
		this.pathLength = 0;
		this.heapSize = 0;
		int[] startEntry = new int[3];
		int length = startEntry.length;
		startEntry[0] = 0;
		startEntry[1] = startEntry[0] + this.getNodeAltitude(startNode);
		startEntry[length - 1] = startNode;
		open.put(new Integer(startNode), startEntry);
		this.pushPoint(startNode, startEntry[1]);
		while (!open.isEmpty()) {
			// enabled2 is checked once per expansion, so setting it cancels the search between
			// nodes.
			if (!this.enabled2) {
				int node = this.pathX[1];
				Integer nodeKey = new Integer(node);
				int[] entry = (int[]) open.get(nodeKey);
				int entryLength = entry.length;
				int estimate = entry[1];
				if (node - endNode == 0) {
					this.pathLength = 0;
					this.pathIds = null;
					this.pathShorts = null;
					this.pathCount = 0;
					for (int index = 2; index < entryLength; index++) {
						this.hashKeys[this.pathLength] = entry[index];
						this.pathLength++;
						// hashKeys has 1025 slots; a path reaching 1023 nodes aborts with message
						// 18 and no route.
						if (1023 - this.pathLength == 0) {
							this.pathLength = 0;
							this.cursor.id = 0;
							this.statusText = this.getMessage(18);
							this.distance = 0;
							return false;
						}
					}
					this.distance = approxDistance(this.startX, this.startY, this.endX, this.endY);
					// Unless allowLongRoute, a straight-line span over 5000 leaves pathLength at
					// 0, while the method still returns true.
					if (!this.allowLongRoute && this.distance > 5000) {
						this.pathLength = 0;
						this.cursor.id = 0;
					}
					if (this.mapType == 1) {
						this.statusText = this.getMessage(19);
						// estimate is read as seconds here: 3725 gives hours 1 and minutes 2 (62 %
						// 60).
						this.infoText = this.getMessage(20) + Integer.toString(estimate / 3600) + ":"
								+ Integer.toString(estimate / 60 % 60) + this.getMessage(21);
					} else {
						this.statusText = this.getMessage(22);
						this.infoText = this.getMessage(23) + this.formatDistance(estimate);
					}
					this.distance = estimate;
					return true;
				}
				open.remove(nodeKey);
				this.siftDown();
				closed.put(nodeKey, new Integer(estimate));
				this.loadNodeEdges(node);
				for (int edge = 0; this.pointCount - edge > 0; edge++) {
					int neighbor = this.colC[edge];
					// Once the path has two nodes, the edge straight back to the previous node is
					// skipped; closed nodes are never reopened.
					if ((entryLength <= 3 || entry[entryLength - 2] - neighbor != 0)
							&& closed.get(new Integer(neighbor)) == null) {
						int baseCost = entry[0];
						short rawCost = this.edgeCost[edge];
						int edgeLength;
						int divisor;
						// A negative stored cost marks an edge that uses divisor 20 instead of 10.
						if (rawCost < 0) {
							edgeLength = -rawCost;
							divisor = 20;
						} else {
							edgeLength = rawCost;
							divisor = 10;
						}
						// Beyond 20000 the excess counts eightfold: 20500 becomes 20000 + 500 * 8
						// = 24000.
						if (edgeLength > 20000) {
							edgeLength -= 20000;
							edgeLength = (edgeLength << 3) + 20000;
						}
						if (this.mapType == 1) {
							// In mode 1 this is length / divisor plus maxLabelLength per edge:
							// (300 + 5 * 10) / 10 = 35.
							edgeLength = (edgeLength + this.maxLabelLength * divisor) / divisor;
						}
						int newCost = baseCost + edgeLength;
						int[] existing = (int[]) open.get(new Integer(neighbor));
						if (existing == null) {
							int[] newEntry = new int[entryLength + 1];
							System.arraycopy(entry, 0, newEntry, 0, entryLength);
							newEntry[entryLength] = neighbor;
							newEntry[0] = newCost;
							newEntry[1] = newCost + this.getNodeAltitude(neighbor);
							open.put(new Integer(neighbor), newEntry);
							this.pushPoint(neighbor, newEntry[1]);
						} else if (newCost < existing[0]) {
							int[] newEntry = new int[entryLength + 1];
							System.arraycopy(entry, 0, newEntry, 0, entryLength);
							newEntry[entryLength] = neighbor;
							newEntry[0] = newCost;
							newEntry[1] = newCost + this.getNodeAltitude(neighbor);
							open.remove(new Integer(neighbor));
							open.put(new Integer(neighbor), newEntry);
							this.decreaseKey(neighbor, newEntry[1]);
						}
					}
				}
				continue;
			}
			// Search was cancelled.
			this.pathIds = null;
			this.pathShorts = null;
			this.pathCount = 0;
			return false;
		}
		// The open set ran out without reaching endNode.
		this.statusText = this.getMessage(24);
		this.distance = 0;
		return false;
	}

	/**
	 * Same formula as scaleDistance; used for y values.
	 */
	private final int scaleDistanceInverse(int value) {
		return this.zoomLevel == 0 ? this.scale * value / 8
				: this.zoomLevel == -1 ? this.scale * value / 16 : this.scale * value / 32;
	}

	private final String formatRemaining(int destX, int destY) {
		// This text uses 36000 units per hour and 600 per minute, unlike findRoute: 37200 gives
		// "1:2".
		this.distance = approxDistance(this.toWorldX(this.cursorX2), this.yToTime(this.cursorY2), destX, destY);
		this.infoBottomText = Integer.toString(this.distance / 36000) + ":" + Integer.toString(this.distance / 600 % 60)
				+ this.labelA;
		return this.formatDistance(this.distance);
	}

	// Draws the turn arrow, the start and end flags, and a pointer toward an off-screen destination.
	private final void drawTurnIcons() {
		// The arrow is drawn 48 px above the cursor. The sound starts on every redraw while
		// alertShown and mediaReady hold.
		if (this.following) {
			int arrowX = this.viewWidth >> 1;
			int arrowY = this.cursorY2 - 48;
			if (this.arrowState == 0) {
				if (this.alertShown && this.mediaReady) {
					this.playerStraight.start();
				}
				this.canvas.drawBitmapAligned(this.arrowImage, arrowX, arrowY, 3);
			} else if (this.arrowState == -1 || this.arrowState == -2) {
				if (this.alertShown && this.mediaReady) {
					this.leftSound.start();
				}
				arrowX += 5;
				// This parses as (arrowX * 2 - width) >> 1: viewWidth 240 and width 40 give (250 -
				// 40) >> 1 = 105.
				this.canvas.drawBitmapAligned(this.arrowImageLeft, arrowX * 2 - this.arrowImageLeft.getWidth() >> 1, arrowY, 3);
			} else if (this.arrowState == 1 || this.arrowState == 2) {
				if (this.alertShown && this.mediaReady) {
					this.effectPlayer.start();
				}
				arrowX -= 5;
				// With the same numbers: (230 + 40) >> 1 = 135.
				this.canvas.drawBitmapAligned(this.arrowImageRight, arrowX * 2 + this.arrowImageRight.getWidth() >> 1, arrowY, 3);
			}
		}
		// -1 means no start point is set.
		if (this.startX != -1) {
			int screenX;
			int screenY;
			if (this.following) {
				this.rotatePoint(this.startX, this.startY);
				screenX = this.toScreenX(this.rotatedX);
				screenY = this.toScreenY(this.rotatedY);
			} else {
				screenX = this.toScreenX(this.startX);
				screenY = this.toScreenY(this.startY);
			}
			if (screenX >= 0 && screenX - this.viewWidth <= 0 && screenY - this.height <= 0 && screenY >= 0) {
				Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.raw.flagstart);
				this.canvas.drawBitmapAligned(bitmap, screenX - 2, screenY + 2, 36);
			}
		}
		if (this.endX != -1) {
			int screenX;
			int screenY;
			if (this.following) {
				this.rotatePoint(this.endX, this.endY);
				screenX = this.toScreenX(this.rotatedX);
				screenY = this.toScreenY(this.rotatedY);
			} else {
				screenX = this.toScreenX(this.endX);
				screenY = this.toScreenY(this.endY);
			}
			if (screenX >= 0 && screenX - this.viewWidth <= 0 && screenY - this.height <= 0 && screenY >= 0) {
				Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.raw.flagend);
				this.canvas.drawBitmapAligned(bitmap, screenX - 2, screenY + 2, 36);
			} else if (!this.following) {
				this.canvas.textPaint.setColor(this.colors[7] - 16777216);
				if (this.scrollX - this.scaleDistance(this.endX) >= 0) {
					if (this.scaleDistanceInverse(this.endY) - this.scrollY >= 0) {
						this.canvas.drawPolyline(this.fontIndex + 10, this.fontIndex * 3 + 10, this.fontIndex + 22,
								this.fontIndex * 3 + 10, this.fontIndex + 10, this.fontIndex * 3 + 22);
					} else if (this.scrollY - this.height - this.scaleDistanceInverse(this.endY) >= 0) {
						this.canvas.drawPolyline(this.fontIndex + 10, this.height - this.fontIndex - 10 - 30, this.fontIndex + 22,
								this.height - this.fontIndex - 10 - 30, this.fontIndex + 10, this.height - this.fontIndex - 22 - 30);
					} else {
						this.canvas.drawPolyline(this.fontIndex + 10, this.height >> 1, this.fontIndex + 18,
								(this.height >> 1) - 8, this.fontIndex + 18, (this.height >> 1) + 8);
					}
				} else if (this.scaleDistance(this.endX) - this.scrollX - this.viewWidth >= 0) {
					if (this.scaleDistanceInverse(this.endY) - this.scrollY >= 0) {
						this.canvas.drawPolyline(this.viewWidth - this.fontIndex - 10, this.fontIndex * 3 + 10,
								this.viewWidth - this.fontIndex - 22, this.fontIndex * 3 + 10,
								this.viewWidth - this.fontIndex - 10, this.fontIndex * 3 + 22);
					} else if (this.scrollY - this.height - this.scaleDistanceInverse(this.endY) >= 0) {
						this.canvas.drawPolyline(this.viewWidth - this.fontIndex - 10, this.height - this.fontIndex - 10 - 30,
								this.viewWidth - this.fontIndex - 22, this.height - this.fontIndex - 10 - 30,
								this.viewWidth - this.fontIndex - 10, this.height - this.fontIndex - 22 - 30);
					} else {
						this.canvas.drawPolyline(this.viewWidth - this.fontIndex - 10, this.height >> 1,
								this.viewWidth - this.fontIndex - 18, (this.height >> 1) - 8,
								this.viewWidth - this.fontIndex - 18, (this.height >> 1) + 8);
					}
				} else if (this.scaleDistanceInverse(this.endY) - this.scrollY >= 0) {
					this.canvas.drawPolyline(this.viewWidth >> 1, this.fontIndex * 3 + 10, (this.viewWidth >> 1) - 8,
							this.fontIndex * 3 + 18, (this.viewWidth >> 1) + 8, this.fontIndex * 3 + 18);
				} else if (this.scrollY - this.height - this.scaleDistanceInverse(this.endY) >= 0) {
					this.canvas.drawPolyline(this.viewWidth >> 1, this.height - this.fontIndex - 10 - 30,
							(this.viewWidth >> 1) - 8, this.height - this.fontIndex - 18 - 30,
							(this.viewWidth >> 1) + 8, this.height - this.fontIndex - 18 - 30);
				}
			}
		}
	}

	/**
	 * Inverse of scaleDistance, adding the scroll offset first: scrollX 0, value 50, scale 4, zoom
	 * 0 gives 100. scale 0 would divide by zero.
	 */
	private final int toWorldX(int value) {
		return this.zoomLevel == 0 ? (this.scrollX + value) * 8 / this.scale
				: this.zoomLevel == -1 ? (this.scrollX + value) * 16 / this.scale : (this.scrollX + value) * 32 / this.scale;
	}
}
