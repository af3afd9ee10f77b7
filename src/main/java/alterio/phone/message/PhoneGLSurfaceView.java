/*
 * A GLSurfaceView whose renderer is set in the constructor, so its GL thread starts with the view;
 * in the default continuous mode every frame fills the surface with opaque black, and the viewport
 * follows each size change.
 */
package alterio.phone.message;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 进入 Unity 之前显示的 GL 视图，渲染器只清屏
 */
public class PhoneGLSurfaceView extends GLSurfaceView {
	public PhoneGLSurfaceView(Context context) {
		super(context);
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				// Set once per surface; onDrawFrame's clear uses this colour.
				gl.glClearColor(0f, 0f, 0f, 1f);
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				gl.glViewport(0, 0, width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			}
		});
	}
}
