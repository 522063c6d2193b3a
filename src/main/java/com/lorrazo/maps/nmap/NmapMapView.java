package com.lorrazo.maps.nmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a map renderer (the map SDK is not rebuilt). It is a plain View that keeps its
 * centre, its zoom level and its overlays' markers, and draws each marker at its place relative to
 * the centre on a plain background. There are no tiles and no map service behind it.
 *
 * Scale: 256 * 2^zoom pixels (dp) for 360 degrees; longitudes are shortened by cos(latitude).
 */
public class NmapMapView extends View {

    /** A layer of markers; the default marker is used for items without their own. */
    public static class Overlay {
        public Drawable defaultMarker;
        public List<NmapOverlayItem> items;

        public Overlay(Drawable defaultMarker, List<NmapOverlayItem> items) {
            this.defaultMarker = defaultMarker;
            this.items = items != null ? items : new ArrayList<NmapOverlayItem>();
        }
    }

    private NmapGeoPoint center = new NmapGeoPoint(0, 0);
    private int zoom = 12;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float density;

    public NmapMapView(Context context) {
        super(context);
        initView();
    }

    public NmapMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public NmapMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        density = getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Centres the map on gp. */
    public void moveTo(NmapGeoPoint gp) {
        center = gp;
        invalidate();
    }

    public NmapGeoPoint getCenter() {
        return center;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
        invalidate();
    }

    /** Centre and zoom as "lngE6,latE6,zoom", e.g. "116397308,39916820,12". */
    public String getViewInfo() {
        return Math.round(center.getX() * 1e6) + "," + Math.round(center.getY() * 1e6) + "," + zoom;
    }

    /** Takes centre and zoom from a "lngE6,latE6[,zoom]" text; a shorter text changes nothing. */
    public void setViewInfo(String info) {
        String[] ss = info == null ? new String[0] : info.split(",");
        if (ss.length < 2)
            return;
        center = new NmapGeoPoint(Long.parseLong(ss[0].trim()) / 1e6, Long.parseLong(ss[1].trim()) / 1e6);
        if (ss.length > 2)
            zoom = Integer.parseInt(ss[2].trim());
        invalidate();
    }

    public void addOverlay(Overlay overlay) {
        if (!overlays.contains(overlay))
            overlays.add(overlay);
        invalidate();
    }

    public void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        invalidate();
    }

    public void clearOverlays() {
        overlays.clear();
        invalidate();
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    private double pixelsPerDegree() {
        return 256.0 * Math.pow(2, zoom) / 360.0 * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFEFEBE3);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // a small cross marks the centre
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(density);
        canvas.drawLine(cx - 6 * density, cy, cx + 6 * density, cy, paint);
        canvas.drawLine(cx, cy - 6 * density, cx, cy + 6 * density, paint);

        double ppd = pixelsPerDegree();
        double lngScale = Math.cos(Math.toRadians(center.getY()));
        int size = (int) (32 * density);
        for (Overlay ov : overlays) {
            for (NmapOverlayItem item : ov.items) {
                NmapGeoPoint p = item.getPoint();
                if (p == null)
                    continue;
                int x = (int) (cx + (p.getX() - center.getX()) * lngScale * ppd);
                int y = (int) (cy - (p.getY() - center.getY()) * ppd);
                Drawable marker = item.getMarker() != null ? item.getMarker() : ov.defaultMarker;
                if (marker != null) {
                    // the point is the bottom centre of the marker
                    marker.setBounds(x - size / 2, y - size, x + size / 2, y);
                    marker.draw(canvas);
                } else {
                    paint.setColor(Color.RED);
                    canvas.drawCircle(x, y, 6 * density, paint);
                }
                String title = item.getTitle();
                if (title != null && title.length() > 0) {
                    paint.setColor(Color.DKGRAY);
                    canvas.drawText(title, x, y + paint.getTextSize() + 2 * density, paint);
                }
            }
        }
    }
}
