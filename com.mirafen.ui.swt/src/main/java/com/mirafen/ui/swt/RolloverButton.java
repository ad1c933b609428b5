package com.mirafen.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Label-based button that swaps images on hover, press and release.
 */
public class RolloverButton {

	private Label control;
	private Image image;
	private Image onMouseOverImage;
	private Image onMouseDownImage;

	/**
	 * Constructor of RolloverButton.
	 * @param parent parent of this component.
	 * @param image {@link Image} of this component.
	 * @throws {@link NullPointerException} if {@param parent}
	 * or {@param image} are null.
	 */
	public RolloverButton(Composite parent, Image image) {
		this(parent,SWT.NONE,image);
		
	}
	public RolloverButton(Composite parent, int style, Image image) {

		// Both arguments are checked before any widget is created, so a null leaves nothing
		// half-built.
		if (parent == null || image == null)
			throw new NullPointerException("Arguments can not be null");
		
		this.control = new Label(parent, style);
		this.image = image;
		this.control.setImage(image);
		this.control.setCursor(SWTUIUtilities.handCursor);
		attachListeners();
		
	}

	/**
	 * Getter for image of this button.
	 * @return {@link Image}
	 */
	public Image getImage() {
		return this.image;
	}

	/**
	 * Setter for image of this button.
	 * @param image {@link Image} to set.
	 */
	public void setImage(Image image) {
		// Only stores the image. The label keeps its current picture until the next MouseExit or
		// MouseUp.
		this.image = image;
		
	}

	/**
	 * Getter for onMouseOverImage of this button.
	 * @return {@link Image}
	 */
	public Image getOnMouseOverImage() {
		return this.onMouseOverImage;
	}
	
	/**
	 * Setter for onMouseOverImage of this button.
	 * @param onMouseOverImage {@link Image}
	 */
	public void setOnMouseOverImage(Image onMouseOverImage) {
		this.onMouseOverImage = onMouseOverImage;
	}

	/**
	 * Getter for onMouseDownImage of this button.
	 * @return {@link Image}
	 */
	public Image getOnMouseDownImage() {
		return this.onMouseDownImage;
	}

	/**
	 * Setter for onMouseDownImage of this button.
	 * @param onMouseDownImage {@link Image}
	 */
	public void setOnMouseDownImage(Image onMouseDownImage) {
		this.onMouseDownImage = onMouseDownImage;
	}

	/**
	 * Sets the background color of the button.
	 * @param color {@link Color} to set.
	 */
	public void setBackground(Color color) {
		control.setBackground(color);
	}

	/**
	 * Sets the ToolTip Text.
	 * @param text {@link String} to be shown in the tooltip.
	 */
	public void setToolTipText(String text) {
		control.setToolTipText(text);
	}

	/**
	 * Adds button listener.
	 * @param listener {@link SelectionListener} to insert.
	 */
	public void addSelectionListener(final SelectionListener listener) {
		
		// Each call adds another mouse listener. Selection fires on mouse-up only, after focus
		// moves to the label.
		control.addMouseListener(new MouseListener() {
    			
			@Override
			public void mouseUp(MouseEvent e) {
				// The synthetic event carries only the widget, so listeners must not rely on other
				// Event fields.
				Event event = new Event();
				event.widget = control;
				control.forceFocus();
				listener.widgetSelected(new SelectionEvent(event));
			}			
			@Override
			public void mouseDown(MouseEvent e) {	
			}			
			@Override
			public void mouseDoubleClick(MouseEvent e) {				
			}
									
		});
	}
	
	
	
	/**
	 * Gets all listeners of given type.
	 * <p>
	 * See {@link SWT} for event type constants.
	 * 
	 * @param eventType listener type. 
	 */
	public Listener[] getListeners(int eventType){
		return control.getListeners(eventType);
		
	}

	private void attachListeners() {
		
		control.addListener(SWT.MouseEnter, new Listener() {

			@Override
			public void handleEvent(Event event) {
				if (onMouseOverImage != null)
					control.setImage(onMouseOverImage);

			}
		});

		control.addListener(SWT.MouseExit, new Listener() {

			@Override
			public void handleEvent(Event event) {
				if (image != null)
					control.setImage(image);

			}
		});

		control.addListener(SWT.MouseDown, new Listener() {

			@Override
			public void handleEvent(Event event) {
				if (onMouseDownImage != null)
					control.setImage(onMouseDownImage);

			}
		});

		control.addListener(SWT.MouseUp, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// After release the pointer is taken to still be over the button, so the hover
				// image wins. The base image is the fallback.
				if (onMouseOverImage != null)
					control.setImage(onMouseOverImage);
				else if (image != null) // in case onMouseOverImage is not set
										// use image instead
					control.setImage(image);

			}
		});

	}

	/**
	 * Sets the layout data of this component.
	 * @param layoutData
	 */
	public void setLayoutData(Object layoutData) {
		control.setLayoutData(layoutData);
	}
	
}
