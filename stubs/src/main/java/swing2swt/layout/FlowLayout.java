/*
 * STAND-IN for swing2swt's FlowLayout (not served by any registry): a small working SWT layout that
 * puts the children in rows, left to right, each row aligned as asked.
 */
package swing2swt.layout;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Wraps children into rows at their preferred sizes and starts a new row when the next child would
 * overflow the width; unlike Swing's FlowLayout, there is no RIGHT, and any align value other than
 * CENTER packs rows to the left.
 */
public class FlowLayout extends Layout {
	public static final int LEFT = 0;
	public static final int CENTER = 1;

	private final int align, hgap, vgap;

	public FlowLayout(int align, int hgap, int vgap) {
		this.align = align;
		this.hgap = hgap;
		this.vgap = vgap;
	}

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		int width = hgap, height = 0;
		for (Control c : composite.getChildren()) {
			Point p = c.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
			width += p.x + hgap;
			height = Math.max(height, p.y);
		}
		return new Point(wHint != SWT.DEFAULT ? wHint : width, hHint != SWT.DEFAULT ? hHint : height + 2 * vgap);
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {
		Rectangle area = composite.getClientArea();
		List<Control> row = new ArrayList<Control>();
		int y = area.y + vgap, rowWidth = hgap, rowHeight = 0;
		for (Control c : composite.getChildren()) {
			Point p = c.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
			if (!row.isEmpty() && rowWidth + p.x + hgap > area.width) {
				place(row, area, y, rowWidth, flushCache);
				y += rowHeight + vgap;
				row.clear();
				rowWidth = hgap;
				rowHeight = 0;
			}
			row.add(c);
			rowWidth += p.x + hgap;
			rowHeight = Math.max(rowHeight, p.y);
		}
		place(row, area, y, rowWidth, flushCache);
	}

	private void place(List<Control> row, Rectangle area, int y, int rowWidth, boolean flushCache) {
		int x = area.x + hgap + (align == CENTER ? Math.max(0, (area.width - rowWidth) / 2) : 0);
		for (Control c : row) {
			Point p = c.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
			c.setBounds(x, y, p.x, p.y);
			x += p.x + hgap;
		}
	}
}
