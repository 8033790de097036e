/*
 * Produces one half of a turn around the vertical axis. Outgoing types rotate a view until it is
 * edge-on and then hide it; incoming types stay hidden and then rotate a view from edge-on to
 * face-on. An OUT and an IN type run over the same time on two views hand over at interpolatedTime
 * 0.5, with the OUT view reaching 90 degrees just as the IN view appears. Each frame builds a 3D
 * camera matrix, moves its pivot to the view center and applies it to the transformation.
 */
package com.android.wifidirect;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class RotateAnimation extends Animation {
	
	private final int mType;
	private final int mWidth;
	private final int mHeight;
	
	public static final int TYPE_OUT_FORWARD = 1;
	public static final int TYPE_IN_FORWARD = 2;
	public static final int TYPE_OUT_BACKWARD = 3;
	public static final int TYPE_IN_BACKWARD = 4;
	
	private final Camera mCamera = new Camera();
	private final Matrix mTmpMatrix = new Matrix();
	private static final float ALPHA_CLEAR = 0.0f;
	/**
	 * Z distance at full progress; halfway through, the view is pushed 600 units back.
	 */
	private static final int DEPTH = 1200;
	
	/**
	 * width and height are the view's size and set the pivot; they are halved with integer
	 * division, so a width of 101 pivots at 50.
	 */
	public RotateAnimation(int type, int width, int height) {
		mType = type;
		mWidth = width;
		mHeight = height;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		
		// Resets the matrix and sets alpha to 1, so an unknown type leaves the view untransformed.
		t.clear();
		
		final Matrix matrix;
		
		switch(mType) {
		case TYPE_OUT_FORWARD:
			if(interpolatedTime < 0.5f) {
				// save and restore keep each frame's translation and rotation from adding to the
				// next frame's.
				mCamera.save();
				// At 0.25 the view sits 300 units back and is turned 45 degrees; at 0.5 it is
				// edge-on and stays hidden from then on.
				mCamera.translate(0.0f, 0.0f, interpolatedTime * DEPTH);
				mCamera.rotateY(interpolatedTime * 180.0f);
				mCamera.getMatrix(mTmpMatrix);
				mCamera.restore();
				
				// Moving the origin to the center before the camera matrix and back after it makes
				// the turn happen about the view's middle rather than its top-left corner.
				mTmpMatrix.preTranslate(-mWidth/ 2, -mHeight / 2);
				mTmpMatrix.postTranslate(mWidth/ 2, mHeight / 2);
				
				matrix = t.getMatrix();
				matrix.postConcat(mTmpMatrix);
				t.setAlpha(1.0f);
			} else {
				t.setAlpha(ALPHA_CLEAR);
			}
			break;
		case TYPE_IN_FORWARD:
			if(interpolatedTime < 0.5f) {
				t.setAlpha(ALPHA_CLEAR);
			} else {
				mCamera.save();
				mCamera.translate(0.0f, 0.0f, (1.0f - interpolatedTime) * DEPTH);
				// Goes from 270 degrees at 0.5 to 360 at 1, facing front, while the depth shrinks
				// from 600 to 0.
				mCamera.rotateY(180.0f + interpolatedTime * 180.0f);
				mCamera.getMatrix(mTmpMatrix);
				mCamera.restore();
				
				mTmpMatrix.preTranslate(-mWidth/ 2, -mHeight / 2);
				mTmpMatrix.postTranslate(mWidth/ 2, mHeight / 2);
				
				matrix = t.getMatrix();
				matrix.postConcat(mTmpMatrix);
				t.setAlpha(1.0f);
			}
			break;
		case TYPE_OUT_BACKWARD:
			if(interpolatedTime < 0.5f) {
				mCamera.save();
				mCamera.translate(0.0f, 0.0f, interpolatedTime * DEPTH);
				// The negative angle turns the other way, reaching -90 degrees at 0.5.
				mCamera.rotateY(-interpolatedTime * 180.0f);
				mCamera.getMatrix(mTmpMatrix);
				mCamera.restore();
				
				mTmpMatrix.preTranslate(-mWidth/ 2, -mHeight / 2);
				mTmpMatrix.postTranslate(mWidth/ 2, mHeight / 2);
				
				matrix = t.getMatrix();
				matrix.postConcat(mTmpMatrix);
				t.setAlpha(1.0f);
			} else {
				t.setAlpha(ALPHA_CLEAR);
			}
			break;
		case TYPE_IN_BACKWARD:
			if(interpolatedTime < 0.5f) {
				t.setAlpha(ALPHA_CLEAR);
			} else {
				mCamera.save();
				mCamera.translate(0.0f, 0.0f, (1.0f - interpolatedTime) * DEPTH);
				// Goes from 90 degrees at 0.5 down to 0 at 1, mirroring TYPE_OUT_BACKWARD.
				mCamera.rotateY((1.0f - interpolatedTime) * 180.0f);
				mCamera.getMatrix(mTmpMatrix);
				mCamera.restore();
				
				mTmpMatrix.preTranslate(-mWidth/ 2, -mHeight / 2);
				mTmpMatrix.postTranslate(mWidth/ 2, mHeight / 2);
				
				matrix = t.getMatrix();
				matrix.postConcat(mTmpMatrix);
				t.setAlpha(1.0f);
			}
			break;
		}
		super.applyTransformation(interpolatedTime, t);
	}
}
