/*
 * Draws one child of an EffectsLayout through a Camera 3D transform that follows the horizontal
 * scroll, to make page-turn effects. setFlog picks the effect and the degrees per screen (angle).
 * drawScreen stores width, scroll and screen index in fields, saves the canvas and camera, and
 * dispatches on flog to a SpecialEffects method that turns scroll into a face angle, rotates or
 * moves the camera and draws the child. Each dispatched method restores both saves itself, on the
 * skip path too. drawScreen1 is a standalone variant that keeps its values in locals and builds
 * the transform with one switch.
 */
package com.welnotro.launcher.view;

import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;
import android.view.View;

public class  ScrollLayout{
	/**
	 * Scratch values written by drawScreen and read by the SpecialEffects methods in the same
	 * call; they are only valid during that call.
	 */
	float currentDegree;
	float faceDegree;
	float centerX;
	float centerY;
	int faceIndex ;
	int scrollWidth;
	int width;
	int scrollX;
	EffectsLayout mEffectsLayout;
	private Camera mCamera;
    private Matrix mMatrix;
    /**
     * Degrees of rotation per full screen width; it stays 0 until setFlog runs, so every face
     * angle is 0 and no effect shows.
     */
    private float angle=0f;
    /**
     * Effect selector set by setFlog; values 0 to 14 have cases, others fall to the defaults.
     */
    private int flog=0;

	/**
	 * Leaves the layout, camera and matrix null; only the one-argument constructor sets up what
	 * the drawing methods use.
	 */
	public ScrollLayout(){

	}

	public ScrollLayout(EffectsLayout effectsLayout) {
		mEffectsLayout = effectsLayout;
		mCamera = new Camera();
		mMatrix = new Matrix();
	}
	/**
	 * Unlike drawScreen, it returns before saving anything when the face is out of range, so it
	 * has nothing to restore on that path.
	 */
	public void drawScreen1(Canvas canvas, int whichScreen, long drawingTime) {
		final int N = mEffectsLayout.getWidth();
		final int scrollWidth = (whichScreen) * N;
		final int scrollX = mEffectsLayout.getScrollX();
		final int faceIndex = (whichScreen);
		// Scroll is mapped linearly to degrees: with width 720 and angle 90, scrollX 360 gives 45.
		float currentDegree = (mEffectsLayout.getScrollX() * (angle / N));
		final float faceDegree;
		// Effect 8 uses the absolute difference, so screens on both sides of the current one tilt
		// the same way.
		if(flog==8){
			faceDegree = Math.abs(currentDegree
					- faceIndex * angle);
		}else{
			faceDegree = (currentDegree - faceIndex * angle);
		}

		// Faces turned more than 90° away would show their back, so they are not drawn.
		if (faceDegree > 90 || faceDegree < -90) {
			return;
		}

		// The pivot is the shared edge of two neighbouring screens: with width 720 and scrollX
		// 360, screen 0 gives 0 + 720 and screen 1 gives 720, so both turn about x = 720.
		float centerX = (scrollWidth < scrollX ? (scrollWidth + N) : scrollWidth);
		float centerY;
		// Effect 6 pivots on the top edge, effect 7 on the bottom edge, all others on the vertical
		// middle.
		if(flog==6){
			centerY=0;
		}else if(flog==7){
			centerY = mEffectsLayout.getHeight();
		}else{
			centerY = mEffectsLayout.getHeight() / 2;
		}

		View child = mEffectsLayout.getChildAt(whichScreen);

		Camera camera = mCamera;
		final Matrix matrix = mMatrix;
		canvas.save();
		camera.save();
		switch (flog) {
			case 2:
				camera.rotateY(-faceDegree);
				break;
			case 3:
				camera.rotateY(-faceDegree);
				break;
			case 4:
				camera.rotateX(-faceDegree);
				break;
			case 5:
				camera.rotateX(-faceDegree);
				camera.rotateY(-faceDegree);
				break;
			case 6:
				camera.rotateZ(-faceDegree);
				break;
			case 7:
				camera.rotateY(-faceDegree);
				camera.rotateZ(-faceDegree);
				camera.rotateY(-faceDegree);
				break;
			case 8:
				camera.rotateY(-faceDegree);
				break;
			case 9:
				// Moves along z by twice the face angle, truncated to an int first, instead of
				// rotating.
				camera.translate(0f, 0f, (int) -faceDegree << 1);
				break;
			default:
				camera.rotateY(-faceDegree);
				break;
		}
		// The camera is restored at once after its matrix is read, so the rotation never builds up
		// from one draw to the next.
		camera.getMatrix(matrix);
		camera.restore();
		// Shifting the pivot to the origin before the camera matrix and back after it makes the
		// rotation turn about (centerX, centerY), not the canvas origin.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
		canvas.concat(matrix);
		mEffectsLayout.drawChild(canvas, child, drawingTime);
		canvas.restore();

		// Logs the layout values for each screen drawn.
		Log.i("info", "width = " + N + " , scrollWidth = " + scrollWidth
				+ " , scrollX = " + scrollX);
		Log.i("info", "currentDegree = " + currentDegree + " , faceDegree = "
				+ ((int) faceDegree >> 1) + " , centerX = " + centerX
				+ " , centerY = " + centerY);

	}

	/**
	 * Each case's method restores the canvas and camera saved below, on both its draw path and its
	 * skip path, so the saves must stay paired with them.
	 */
	public void drawScreen(Canvas canvas, int whichScreen, long drawingTime) {

		width = mEffectsLayout.getWidth();
		scrollWidth = (whichScreen) * width;
		scrollX = mEffectsLayout.getScrollX();

		faceIndex = (whichScreen);
		// Worked example: width 720, angle 90, scrollX 360 gives 45°; screen 0 then gets 45,
		// screen 1 gets -45, and screen 2 gets -135 and is skipped.
		currentDegree = (mEffectsLayout.getScrollX() * (angle / width));
		View child = mEffectsLayout.getChildAt(whichScreen);

		canvas.save();
		mCamera.save();
		// Cases 1 and 10 to 14 reuse effects 0 and 9.
		switch(flog){
		case 0:SpecialEffects0(canvas,child,drawingTime);break;
		case 1:SpecialEffects0(canvas,child,drawingTime);break;
		case 2:SpecialEffects2(canvas,child,drawingTime);break;
		case 3:SpecialEffects3(canvas,child,drawingTime);break;
		case 4:SpecialEffects4(canvas,child,drawingTime);break;
		case 5:SpecialEffects5(canvas,child,drawingTime);break;
		case 6:SpecialEffects6(canvas,child,drawingTime);break;
		case 7:SpecialEffects7(canvas,child,drawingTime);break;
		case 8:SpecialEffects8(canvas,child,drawingTime);break;
		case 9:SpecialEffects9(canvas,child,drawingTime);break;
		case 10:SpecialEffects9(canvas,child,drawingTime);break;
		case 11:SpecialEffects9(canvas,child,drawingTime);break;
		case 12:SpecialEffects9(canvas,child,drawingTime);break;
		case 13:SpecialEffects9(canvas,child,drawingTime);break;
		case 14:SpecialEffects9(canvas,child,drawingTime);break;
		default:SpecialEffects0(canvas,child,drawingTime);break;
		}

	}
	
	
	//默认(Y轴旋转特效)
	 public void SpecialEffects0(Canvas canvas,View child,long drawingTime)
	 {
		// Face angle of this screen relative to the scroll position; it is 0 when the screen is
		// exactly in view.
		faceDegree = (currentDegree - faceIndex * angle);
		// Out-of-range faces skip drawing, but both saves made in drawScreen must still be
		// restored here.
		if (faceDegree > 90 || faceDegree < -90) {
			mCamera.restore();
			canvas.restore();
			return;
		}

		centerX = (scrollWidth < scrollX ? (scrollWidth + width) : scrollWidth);
		centerY = mEffectsLayout.getHeight() / 2;

		// Turning by the negated face angle about the y axis swings the page toward its neighbour
		// as the scroll moves.
		mCamera.rotateY(-faceDegree);
		mCamera.getMatrix(mMatrix);
		mCamera.restore();
		mMatrix.preTranslate(-centerX,-centerY);
		mMatrix.postTranslate(centerX,centerY);
		canvas.concat(mMatrix);
		mEffectsLayout.drawChild(canvas, child, drawingTime);
		canvas.restore();
	 }

	   public void SpecialEffects1(Canvas canvas,View child,long drawingTime)
	   {

	   }

	//横向旋转
	public void SpecialEffects2(Canvas canvas,View child,long drawingTime)
	{
		faceDegree = (currentDegree - faceIndex * angle);
		if (faceDegree > 90 || faceDegree < -90) {
			mCamera.restore();
			canvas.restore();
			return;
		}

		centerX = (scrollWidth < scrollX ? (scrollWidth + width) : scrollWidth);
		centerY = mEffectsLayout.getHeight() / 2;

		mCamera.rotateY(-faceDegree);
		mCamera.getMatrix(mMatrix);
		mCamera.restore();
		mMatrix.preTranslate(-centerX,-centerY);
		mMatrix.postTranslate(centerX,centerY);
		canvas.concat(mMatrix);
		mEffectsLayout.drawChild(canvas, child, drawingTime);
		canvas.restore();
	}
	 //纵向旋转
		public void SpecialEffects3(Canvas canvas,View child,long drawingTime)
		{
			// Set by setFlog, effect 3 uses angle 180, so with width 720 and scrollX 360 screen 0
			// is at 90°, at the limit, and any further scroll hides it.
			faceDegree = (currentDegree - faceIndex * angle);
			if (faceDegree > 90 || faceDegree < -90) {
				mCamera.restore();
				canvas.restore();
				return;
			}
			centerX = (scrollWidth < scrollX ? (scrollWidth + width) : scrollWidth);

			centerY = mEffectsLayout.getHeight() / 2;

			mCamera.rotateY(-faceDegree);
			mCamera.getMatrix(mMatrix);
			mCamera.restore();
			mMatrix.preTranslate(-centerX,-centerY);
			mMatrix.postTranslate(centerX,centerY);
			canvas.concat(mMatrix);
			mEffectsLayout.drawChild(canvas, child, drawingTime);
			canvas.restore();
		}
		
		 //翻转膜式特效
		public void SpecialEffects4(Canvas canvas,View child,long drawingTime)
		{
			faceDegree = (currentDegree - faceIndex * angle);
			if (faceDegree > 90 || faceDegree < -90) {
				mCamera.restore();
				canvas.restore();
				return;
			}

			centerX = (scrollWidth < scrollX ? (scrollWidth + width) : scrollWidth);
			centerY = mEffectsLayout.getHeight() / 2;
			// Rotates about the x axis, so pages tip forward or back while the pivot stays at the
			// screen seam.
			mCamera.rotateX(-faceDegree);
			mCamera.getMatrix(mMatrix);
			mCamera.restore();
			mMatrix.preTranslate(-centerX,-centerY);
			mMatrix.postTranslate(centerX,centerY);
			canvas.concat(mMatrix);
			mEffectsLayout.drawChild(canvas, child, drawingTime);
			canvas.restore();
		 }
		 	//翻转CD角度
			public void SpecialEffects5(Canvas canvas,View child,long drawingTime)
			{
				faceDegree = (currentDegree - faceIndex * angle);
				if (faceDegree > 90 || faceDegree < -90) {
					mCamera.restore();
					canvas.restore();
					return;
				}

				centerX = (scrollWidth < scrollX ? (scrollWidth + width) : scrollWidth);
				centerY = mEffectsLayout.getHeight() / 2;
				// Rotates about both x and y by the same angle, so the page tilts on a diagonal.
				mCamera.rotateX(-faceDegree);
				mCamera.rotateY(-faceDegree);
				mCamera.getMatrix(mMatrix);
				mCamera.restore();
				mMatrix.preTranslate(-centerX,-centerY);
				mMatrix.postTranslate(centerX,centerY);
				canvas.concat(mMatrix);
				mEffectsLayout.drawChild(canvas, child, drawingTime);
				canvas.restore();
			 }
		 	//旋转木马
			public void SpecialEffects6(Canvas canvas,View child,long drawingTime)
			{
				faceDegree = (currentDegree - faceIndex * angle);
				if (faceDegree > 90 || faceDegree < -90) {
					mCamera.restore();
					canvas.restore();
					return;
				}

				centerX = (scrollWidth < scrollX ? (scrollWidth + width) : scrollWidth);
				// A top-edge pivot with a z rotation makes pages swing like a pendulum hung from
				// the top.
				centerY = 0;

				mCamera.rotateZ(-faceDegree);
				mCamera.getMatrix(mMatrix);
				mCamera.restore();
				mMatrix.preTranslate(-centerX,-centerY);
				mMatrix.postTranslate(centerX,centerY);
				canvas.concat(mMatrix);
				mEffectsLayout.drawChild(canvas, child, drawingTime);
				canvas.restore();
			}
			
			
			//螺旋旋转
			public void SpecialEffects7(Canvas canvas,View child,long drawingTime)
			{
				faceDegree = (currentDegree - faceIndex * angle);
				if (faceDegree > 90 || faceDegree < -90) {
					mCamera.restore();
					canvas.restore();
					return;
				}
				centerX = (scrollWidth < scrollX ? (scrollWidth + width) : scrollWidth);
				// The pivot sits on the bottom edge, and the y, z, y rotations combine around it.
				centerY = mEffectsLayout.getHeight();

				mCamera.rotateY(-faceDegree);
				mCamera.rotateZ(-faceDegree);
				mCamera.rotateY(-faceDegree);
				mCamera.getMatrix(mMatrix);
				mCamera.restore();
				mMatrix.preTranslate(-centerX,-centerY);
				mMatrix.postTranslate(centerX,centerY);
				canvas.concat(mMatrix);
				mEffectsLayout.drawChild(canvas, child, drawingTime);
				canvas.restore();
			}
			
			public void SpecialEffects8(Canvas canvas,View child,long drawingTime)
			{
				// Absolute value keeps the angle from 0 to 180, so the lower check never fires and
				// only the upper bound skips a face.
				faceDegree = (Math.abs(currentDegree
						- faceIndex * angle));
				if (faceDegree > 90 || faceDegree < -90) {
					mCamera.restore();
					canvas.restore();
					return;
				}

				centerX = (scrollWidth < scrollX ? (scrollWidth + width) : scrollWidth);
				centerY = mEffectsLayout.getHeight() / 2;

				mCamera.rotateY(-faceDegree);
				mCamera.getMatrix(mMatrix);
				mCamera.restore();
				mMatrix.preTranslate(-centerX,-centerY);
				mMatrix.postTranslate(centerX,centerY);
				canvas.concat(mMatrix);
				mEffectsLayout.drawChild(canvas, child, drawingTime);
				canvas.restore();
			}
			
			 public void SpecialEffects9(Canvas canvas,View child,long drawingTime) 
			 {
				faceDegree = (currentDegree - faceIndex * angle);
				if (faceDegree > 90 || faceDegree < -90) {
					mCamera.restore();
					canvas.restore();
					return;
				}

				centerX = (scrollWidth < scrollX ? (scrollWidth + width) : scrollWidth);
				centerY = mEffectsLayout.getHeight() / 2;
				// Pushes the page along z by four times the face angle, for example -180 at 45°,
				// so pages move in depth instead of turning.
				mCamera.translate(0f, 0f, -faceDegree * 4f);
				mCamera.getMatrix(mMatrix);
				mCamera.restore();
				mMatrix.preTranslate(-centerX,-centerY);
				mMatrix.postTranslate(centerX,centerY);
				canvas.concat(mMatrix);
				mEffectsLayout.drawChild(canvas, child, drawingTime);
				canvas.restore();
			}
			
			public void SpecialEffects10(Canvas canvas,View child,long drawingTime)
			{

			}
			
			public void SpecialEffects11(Canvas canvas,View child,long drawingTime)
			{

			}
			
			public void SpecialEffects12(Canvas canvas,View child,long drawingTime)
			{

			}
			
			public void SpecialEffects13(Canvas canvas,View child,long drawingTime)
			{

			}

			public void SpecialEffects14(Canvas canvas,View child,long drawingTime)
			{

			}
			
			
			
			public void setFlog(int value){
				Log.i("sdf", "setFlog()中flog的值 = "+value);
				flog=value;
				// Only effect 3 uses 180° per screen; all others use 90°, which sets how quickly
				// pages turn as scrolling goes on.
				switch(flog){
					case 0:
						angle=90f;
						break;
					case 1:
						angle=90f;
						break;
					case 2:
						angle=90f;
						break;
					case 3:
						angle=180f;
						break;
					case 4:
						angle=90f;
						break;
					case 5:
						angle=90f;
						break;
					case 6:
						angle=90f;
						break;
					case 7:
						angle=90f;
						break;
					case 8:
						angle=90f;
						break;
					case 9:
						angle=90f;
						break;
					case 10:
						angle=90f;
						break;
					case 11:
						angle=90f;
						break;
					case 12:
						angle=90f;
						break;
					case 13:
						angle=90f;
						break;
					case 14:
						angle=90f;
						break;
					default:
						angle=90f;
						break;

				}
			}


}
