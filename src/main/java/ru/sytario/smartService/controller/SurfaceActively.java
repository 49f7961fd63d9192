/*
 * Contract for a component that hands out a SurfaceView and a Surface.
 */
package ru.sytario.smartService.controller;

import android.view.Surface;
import android.view.SurfaceView;

public interface SurfaceActively
{
	public SurfaceView getSurfaceView();
	public Surface getSurface();
}
