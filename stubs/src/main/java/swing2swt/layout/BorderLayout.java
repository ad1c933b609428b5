/*
 * STAND-IN for swing2swt's BorderLayout (not served by any registry): a small working SWT layout.
 * Children's layout data is one of the region constants; NORTH takes the top, EAST and WEST the sides
 * and CENTER the rest.
 */
package swing2swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Places one visible child per region, and the last one found wins: NORTH goes across the top,
 * WEST and EAST sit below it at their preferred widths, and CENTER fills the rest; unlike Swing's
 * BorderLayout, there is no SOUTH region.
 */
public class BorderLayout extends Layout {
	public static final String NORTH = "North";
	public static final String CENTER = "Center";
	public static final String EAST = "East";
	public static final String WEST = "West";

	private final int hgap, vgap;

	public BorderLayout(int hgap, int vgap) {
		this.hgap = hgap;
		this.vgap = vgap;
	}

	private static Control find(Composite composite, String region) {
		Control found = null;
		for (Control c : composite.getChildren())
			if (region.equals(c.getLayoutData() == null ? CENTER : c.getLayoutData()) && c.getVisible())
				found = c;
		return found;
	}

	private static Point size(Control c, boolean flushCache) {
		return c == null ? new Point(0, 0) : c.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
	}

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		Point n = size(find(composite, NORTH), flushCache), c = size(find(composite, CENTER), flushCache);
		Point e = size(find(composite, EAST), flushCache), w = size(find(composite, WEST), flushCache);
		int width = Math.max(n.x, w.x + c.x + e.x + (w.x > 0 ? hgap : 0) + (e.x > 0 ? hgap : 0));
		int height = n.y + (n.y > 0 ? vgap : 0) + Math.max(c.y, Math.max(w.y, e.y));
		return new Point(wHint != SWT.DEFAULT ? wHint : width, hHint != SWT.DEFAULT ? hHint : height);
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {
		Rectangle area = composite.getClientArea();
		int top = area.y, left = area.x, right = area.x + area.width, bottom = area.y + area.height;
		Control north = find(composite, NORTH);
		if (north != null) {
			int h = size(north, flushCache).y;
			north.setBounds(left, top, area.width, h);
			top += h + vgap;
		}
		Control west = find(composite, WEST);
		if (west != null) {
			int w = size(west, flushCache).x;
			west.setBounds(left, top, w, bottom - top);
			left += w + hgap;
		}
		Control east = find(composite, EAST);
		if (east != null) {
			int w = size(east, flushCache).x;
			east.setBounds(right - w, top, w, bottom - top);
			right -= w + hgap;
		}
		Control center = find(composite, CENTER);
		if (center != null)
			center.setBounds(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
	}
}
