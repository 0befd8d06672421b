/*
 * Holds a media URI, request headers and a tile layout. A TileLayout is one main Tile plus
 * sub-tiles, and each Tile is a label and a rectangle given as fractions of the full area. The
 * static block builds the tiles of four such arrangements.
 */
package app.abr;

import android.graphics.RectF;
import android.net.Uri;

import java.util.Collections;
import java.util.Map;

/**
 * Tile layout configurations.
 */
public class MediaDescription {

  /**
   * main and subTiles are kept as given. Nothing here checks that the regions stay within 0..1 or
   * do not overlap.
   */
  public static class TileLayout {

    public static class Tile {

      public final String label;
      public final RectF region;

      public Tile(String label, RectF region) {
        this.label = label;
        // The region is copied, so later changes to the caller's RectF do not move the tile.
        this.region = new RectF(region);
      }
    }

    public final Tile main;
    public final Tile[] subTiles;

    public TileLayout(Tile main, Tile[] subTiles) {
      this.main = main;
      // subTiles is stored as given, not copied.
      this.subTiles = subTiles;
    }
  }

  static {
    // Regions are (left, top, right, bottom) fractions of the full area in 0..1. Here main fills
    // the top half, and sub1..sub4 split the bottom half into a 2x2 grid of 0.5 by 0.25 cells.
    new TileLayout.Tile("main", new RectF(0f, 0f, 1f, 0.5f));
    new TileLayout.Tile("sub1", new RectF(0f, 0.5f, 0.5f, 0.75f));
    new TileLayout.Tile("sub2", new RectF(0.5f, 0.5f, 1f, 0.75f));
    new TileLayout.Tile("sub3", new RectF(0f, 0.75f, 0.5f, 1f));
    new TileLayout.Tile("sub4", new RectF(0.5f, 0.75f, 1f, 1f));

    // Main fills the top 80%, and four cells 0.25 wide and 0.2 tall run along the bottom; for
    // example, sub2 spans x 0.25..0.5 and y 0.8..1.0.
    new TileLayout.Tile("main", new RectF(0f, 0f, 1f, 0.8f));
    new TileLayout.Tile("sub1", new RectF(0f, 0.8f, 0.25f, 1.0f));
    new TileLayout.Tile("sub2", new RectF(0.25f, 0.8f, 0.5f, 1.0f));
    new TileLayout.Tile("sub3", new RectF(0.5f, 0.8f, 0.75f, 1.0f));
    new TileLayout.Tile("sub4", new RectF(0.75f, 0.8f, 1f, 1f));

    // Main is a 2/3 by 2/3 square at the top left. Five 1/3 cells run along its bottom and right
    // edges.
    new TileLayout.Tile("main", new RectF(0f, 0f, 2f / 3f, 2f / 3f));
    new TileLayout.Tile("sub1", new RectF(0f, 2f / 3f, 1f / 3f, 1f));
    new TileLayout.Tile("sub2", new RectF(1f / 3f, 2f / 3f, 2f / 3f, 1f));
    new TileLayout.Tile("sub3", new RectF(2f / 3f, 2f / 3f, 1f, 1f));
    new TileLayout.Tile("sub4", new RectF(2f / 3f, 1f / 3f, 1f, 2f / 3f));
    new TileLayout.Tile("sub5", new RectF(2f / 3f, 0f, 1f, 1f / 3f));

    // Main fills the top 3/5. Six cells of 1/3 by 1/5 form two rows below it: sub1 to sub3 on y
    // 0.6..0.8, and sub4 to sub6 on y 0.8..1.
    new TileLayout.Tile("main", new RectF(0f, 0f, 1f, 3f / 5f));
    new TileLayout.Tile("sub1", new RectF(0f, 3f / 5f, 1f / 3f, 4f / 5f));
    new TileLayout.Tile("sub2", new RectF(1f / 3f, 3f / 5f, 2f / 3f, 4f / 5f));
    new TileLayout.Tile("sub3", new RectF(2f / 3f, 3f / 5f, 1f, 4f / 5f));
    new TileLayout.Tile("sub4", new RectF(0f, 4f / 5f, 1f / 3f, 1f));
    new TileLayout.Tile("sub5", new RectF(1f / 3f, 4f / 5f, 2f / 3f, 1f));
    new TileLayout.Tile("sub6", new RectF(2f / 3f, 4f / 5f, 1f, 1f));
  }

  /**
   * uri and layout are stored as given; only headers is wrapped.
   */
  public final Uri uri;
  public final Map<String, String> headers;
  public final TileLayout layout;

  public MediaDescription(Uri uri, Map<String, String> headers, TileLayout layout) {
    this.uri = uri;
    // A null map becomes an empty map. Otherwise this is a read-only view, so later changes to the
    // passed map still show through.
    this.headers = (headers == null) ? Collections.emptyMap() : Collections.unmodifiableMap(headers);
    this.layout = layout;
  }
}
