/*
 * Holds the settings shared between the editor and the plotter: the editor's model, the user
 * functions, the names of the functions to plot, center, x range, zoom, draw flags, line and point
 * sizes, and colors read from resources. One constructor takes the model and functions and clones
 * the functions through update. The other passes its own empty maps to the editor's prepareModel
 * and leaves functionsToPlot null. Marking the bundle updated invalidates the editor it was built
 * with.
 */
package org.brineto;

import android.content.Context;
import android.graphics.PointF;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bordl.utils.evaluation.UserFunction;

public class PlotterBundle {

	private List<String> functionsToPlot;
	/**
	 * Both maps start empty so the editor-only constructor has maps to hand to prepareModel;
	 * update replaces them.
	 */
	private Map<String, Object> model = new HashMap<>();
	private Map<String, UserFunction> functions = new HashMap<>();
	/**
	 * Null until setCenter is first called.
	 */
	private PointF center;
	private float from;
	private float to;
	/**
	 * Zoom starts at 1 on both axes.
	 */
	private float zoomX = 1;
	private float zoomY = 1;

	private boolean drawNames = true;
	private boolean drawMinimums = false;
	private boolean drawMaximums = false;
	private boolean drawZeros = false;
	private boolean drawAxisNumbers = true;

	private float lineWidth = 3;
	private float pointLineWidth = 3;
	private float pointRadius = 5;

	private int[] graphColors;
	private int backgroundColor;
	private int axisColor;
	private int numbersColor;

    /**
     * Starts false and changes only through setUpdated.
     */
    private boolean updated = false;

	private Editor editor;

	public PlotterBundle(Context context, Editor editor, Map<String, Object> model, Map<String, UserFunction> functions, List<String> functionsToPlot) {
        this.editor = editor;
		// The model is kept by reference, not copied; update assigns it again right after.
		this.model = model;
		this.functionsToPlot = functionsToPlot;
		this.update(model, functions);
        this.initColors(context);
	}

	/**
	 * изначальное создание билдла, находим все функции, которые есть в блоке
	 */
	public PlotterBundle(Context context, Editor editor) {
		this.editor = editor;
		// Hands this bundle's empty maps to the editor.
		editor.prepareModel(model, functions);
        this.initColors(context);
	}

    public boolean isUpdated() {
        return updated;
    }

    public void invalidateEditor() {
        editor.invalidate();
    }

    /**
     * Only true triggers editor.invalidate(); false just clears the flag.
     */
    public void setUpdated(boolean updated) {
        this.updated = updated;
		if (updated) this.invalidateEditor();
    }

    public float getFrom() {
		return from;
	}

	public void setFrom(float from) {
		this.from = from;
	}
	
	public float getTo() {
		return to;
	}
	
	public void setTo(float to) {
		this.to = to;
	}

	public float getZoomX() {
		return zoomX;
	}

	public void setZoomX(float zoomX) {
		this.zoomX = zoomX;
	}
	
	public float getZoomY() {
		return zoomY;
	}
	
	public void setZoomY(float zoomY) {
		this.zoomY = zoomY;
	}

	public List<String> getFunctionsToPlot() {
		return functionsToPlot;
	}

    private void initColors(Context context) {
        this.backgroundColor = context.getResources().getColor(R.color.background);
        this.axisColor = context.getResources().getColor(R.color.axis);
        this.numbersColor = context.getResources().getColor(R.color.traceLabels);
        // Exactly four graph colors, so getGraphColor accepts indexes 0 to 3 and throws
        // ArrayIndexOutOfBoundsException beyond that.
        this.graphColors = new int[]{
		        context.getResources().getColor(R.color.graph_1),
		        context.getResources().getColor(R.color.graph_2),
		        context.getResources().getColor(R.color.graph_3),
		        context.getResources().getColor(R.color.graph_4)};
    }

	/**
	 * @param x x-координата центра координатной плоскости
	 * @param y y-координата центра координатной плоскости
	 */
	public void setCenter(float x, float y) {
		// Reuses the existing PointF, so a reference returned earlier by getCenter sees the new
		// values.
		if (center != null) {
			center.set(x, y);
		} else {
			center = new PointF(x, y);
		}
	}
	
	/**
	 * @return координаты центра координатной плоскости
	 */
	public PointF getCenter() {
		// Returns the live object, or null if setCenter was never called.
		return center;
	}

	/**
	 * @return документ
	 */
	public Map<String, Object> getModel() {
		return model;
	}

	/**
	 * @return функции в документе
	 */
	public Map<String, UserFunction> getFunctions() {
		return functions;
	}

	/**
	 * Обновление документа и функций
	 *
	 * @param model documnet of editor
	 * @param newFunctions functions in current document
	 */
	public void update(Map<String, Object> model, Map<String, UserFunction> newFunctions) {
		this.model = model;
        // A new map holds clone() of each function, so the caller's map is not shared; an empty
        // input gives an empty map.
        this.functions = new HashMap<>();
		for (Map.Entry<String, UserFunction> entry : newFunctions.entrySet()) {
			this.functions.put(entry.getKey(), entry.getValue().clone());
		}
	}

	public void setFunctionsToPlot(List<String> functionsToPlot) {
		this.functionsToPlot = functionsToPlot;
	}

	public boolean isDrawNames() {
		return drawNames;
	}

	public void setDrawNames(boolean drawNames) {
		this.drawNames = drawNames;
	}

	public boolean isDrawMinimums() {
		return drawMinimums;
	}

	public void setDrawMinimums(boolean drawMinimums) {
		this.drawMinimums = drawMinimums;
	}

	public boolean isDrawMaximums() { return this.drawMaximums; }

	public void setDrawMaximums(boolean drawMaximums) { this.drawMaximums = drawMaximums; }

	public boolean isDrawZeros() { return drawZeros; }

	public void setDrawZeros(boolean drawZeros) {
		this.drawZeros = drawZeros;
	}

	/**
	 * Each switch method flips its flag and returns the new value.
	 */
	public boolean switchDrawZeros() {
		this.drawZeros = !this.drawZeros;
		return this.drawZeros;
	}

	public boolean switchDrawMinimums() {
		this.drawMinimums = !this.drawMinimums;
		return this.drawMinimums;
	}

	public boolean switchDrawMaximums() {
		this.drawMaximums = !this.drawMaximums;
		return this.drawMaximums;
	}

	public float getLineWidth() { return lineWidth; }

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public float getPointLineWidth() {
		return pointLineWidth;
	}

	public float getPointRadius() {
		return pointRadius;
	}

	public void setPointLineWidth(float pointLineWidth) {
		this.pointLineWidth = pointLineWidth;
	}

	public void setPointRadius(float pointRadius) {
		this.pointRadius = pointRadius;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public int getNumbersColor() {
		return numbersColor;
	}

	public int getGraphColor(final int index) {
		return graphColors[index];
	}

	public int getAxisColor() { return this.axisColor; }

	public void setAxisColor(int axisColor) {
		this.axisColor = axisColor;
	}

	public void setNumbersColor(int numbersColor) {
		this.numbersColor = numbersColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public boolean isDrawAxisNumbers() {
		return drawAxisNumbers;
	}

	public void setDrawAxisNumbers(boolean drawAxisNumbers) {
		this.drawAxisNumbers = drawAxisNumbers;
	}
}
