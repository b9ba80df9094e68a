/*
 * Tracks the model transform for a scene-graph walk as a running product of pushed matrices, and
 * keeps view and projection matrices beside it. Each push stores the matrix and multiplies it into
 * the model matrix on the right. Each pop multiplies by the inverse of the popped matrix, which
 * undoes the push without keeping copies of earlier states. Any model change marks the model-view
 * and model-view-projection products stale, and they are recomputed on the next request for
 * either.
 */
package com.ixdaria.mobilestorm.scenegraph;

import android.opengl.Matrix;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.exception.ExceptionHandler;

import java.util.Stack;

public class MatrixStack
{
	private Analytics analytics;
	private ExceptionHandler exceptionHandler;
	
	private Stack<float[]> modelMatrixStack;
	
	private float[] modelMatrix;
	private float[] viewMatrix;
	private float[] projectionMatrix;
	private float[] modelViewMatrix;
	private float[] modelViewProjectionMatrix;
	
	/**
	 * Scratch target for Matrix.multiplyMM, whose result array must not overlap its inputs; after
	 * each product it swaps roles with modelMatrix, so no array is allocated per push or pop.
	 */
	private float[] multiplicationSwapMatrix;
	
	/**
	 * Set by every model-matrix change and cleared only by calculateDerivedMatrices.
	 */
	private boolean needToCalculateDerivedMatrices;
	
	public MatrixStack()
	{
		// Get our dependency injected properties
		DependencyInjector.requestInjection(this, "Analytics", "analytics");
		DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
		
		modelMatrixStack = new Stack<float[]>();
		
		// Create our matrices
		modelMatrix = new float[16];
		viewMatrix = new float[16];
		projectionMatrix = new float[16];
		modelViewMatrix = new float[16];
		modelViewProjectionMatrix = new float[16];
		
		multiplicationSwapMatrix = new float[16];
		
		// Initialize the model matrix to the identity matrix
		Matrix.setIdentityM(modelMatrix, 0);
		
		needToCalculateDerivedMatrices = true;
	}
	
	public void resetModelMatrixToIdentity()
	{
		// Report an error if the model matrix stack still holds matrices at this point
		Matrix.setIdentityM(modelMatrix, 0);
		needToCalculateDerivedMatrices = true;
		if(!modelMatrixStack.isEmpty())
		{
			analytics.trackError("90w37rh03");
		}
	}

	/**
	 * Example: with model T(1,0,0), pushing S(2,2,2) gives T·S, so a vertex at (1,0,0) is scaled
	 * to (2,0,0) and then moved to (3,0,0).
	 */
	public void pushModelMatrix(float[] matrix)
	{
		try
		{
			modelMatrixStack.push(matrix);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			// An index error from the push is rethrown with the stack size in its message; if even
			// the size query throws, that is passed to exceptionHandler and the message falls back
			// to a fixed text.
			String stackDescription = null;
			
			try
			{
				stackDescription = "Stack: length=" + modelMatrixStack.size();
			}
			catch (Throwable t)
			{
				exceptionHandler.handleException(t);
				stackDescription = "Unknown stack";
			}
			
			throw new RuntimeException(stackDescription, e);
		}
		
		Matrix.multiplyMM(multiplicationSwapMatrix, 0, modelMatrix, 0, matrix, 0);
		// Swapping instead of copying means an array returned earlier by getModelMatrix may later
		// become the scratch buffer.
		float[] temp = multiplicationSwapMatrix;
		multiplicationSwapMatrix = modelMatrix;
		modelMatrix = temp;
		
		needToCalculateDerivedMatrices = true;
	}

    public float[] popModelMatrix()
    {
		float[] matrix = modelMatrixStack.pop();
		// The popped array is overwritten with its own inverse, and that inverse is returned;
		// continuing the example, T·S·S⁻¹ restores T.
		Matrix.invertM(matrix, 0, matrix, 0);
		Matrix.multiplyMM(multiplicationSwapMatrix, 0, modelMatrix, 0, matrix, 0);
		float[] temp = multiplicationSwapMatrix;
		multiplicationSwapMatrix = modelMatrix;
		modelMatrix = temp;
		
		needToCalculateDerivedMatrices = true;
        
        return matrix;
    }

    public void popModelMatrixWithKnownInverse(float[] matrix)
    {
        // Use the supplied inverse instead of computing it
		modelMatrixStack.pop();
		Matrix.multiplyMM(multiplicationSwapMatrix, 0, modelMatrix, 0, matrix, 0);

		float[] temp = multiplicationSwapMatrix;
		multiplicationSwapMatrix = modelMatrix;
		modelMatrix = temp;

		needToCalculateDerivedMatrices = true;
    }

	public void pushTranslationModelMatrix(float x, float y, float z)
	{
		float[] matrix = new float[16];
		Matrix.setIdentityM(matrix, 0);
		Matrix.translateM(matrix, 0, x, y, z);
		pushModelMatrix(matrix);
	}

	public void pushRotationModelMatrix(float angle, float x, float y, float z)
	{
		float[] matrix = new float[16];
		Matrix.setIdentityM(matrix, 0);
		Matrix.setRotateM(matrix, 0, angle, x, y, z);
		pushModelMatrix(matrix);
	}

	public void pushScaleModelMatrix(float x, float y, float z)
	{
		float[] matrix = new float[16];
		Matrix.setIdentityM(matrix, 0);
		Matrix.scaleM(matrix, 0, x, y, z);
		pushModelMatrix(matrix);
	}
	
	/**
	 * Model is applied first, then view, then projection: modelView = view·model and
	 * modelViewProjection = projection·modelView.
	 */
	private void calculateDerivedMatrices()
	{
		Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
		Matrix.multiplyMM(modelViewProjectionMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);
		
		needToCalculateDerivedMatrices = false;
	}
	
	public void setAnalytics(Analytics analytics)
	{
		this.analytics = analytics;
	}
	
	public void setExceptionHandler(ExceptionHandler exceptionHandler)
	{
		this.exceptionHandler = exceptionHandler;
	}
	
	public float[] getModelMatrix()
	{
		return modelMatrix;
	}
	
	public float[] getViewMatrix()
	{
		return viewMatrix;
	}
	
	public float[] getProjectionMatrix()
	{
		return projectionMatrix;
	}
	
	public float[] getModelViewMatrix()
	{
		if(needToCalculateDerivedMatrices)
		{
			calculateDerivedMatrices();
		}
		
		return modelViewMatrix;
	}
	
	public float[] getModelViewProjectionMatrix()
	{
		if(needToCalculateDerivedMatrices)
		{
			calculateDerivedMatrices();
		}
		
		return modelViewProjectionMatrix;
	}
}
