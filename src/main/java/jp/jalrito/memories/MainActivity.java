/*
 * Loads the native library when the class is first used. On create it records the files folder,
 * makes its tmp subfolder and installs a GLSurfaceView as the content, with an ES 2 context,
 * MainChooser's config and a GLRenderer. Pause and resume are passed on to the view so its render
 * thread stops and restarts with the activity.
 */
package jp.jalrito.memories;

import android.opengl.GLSurfaceView;
import android.os.Bundle;

import java.io.File;

/**
 * The launcher activity: a GL view whose renderer hands every frame to the native engine, framed
 * by the margin images that MarginImageActivity lays out.
 */
public class MainActivity extends MarginImageActivity
{
	static {
		System.loadLibrary("memories");
	}

	/** GL_RENDERER of the current context, set by GLRenderer once a surface exists. */
	public static String	mGpuName;
	/** The app's files folder; downloads go to its tmp/ by default. */
	public static String	LocalData_Path;

	private GLSurfaceView	mGLView;

	public static MainActivity getInstance() {
		// The cast assumes the instance stored by the base class is a MainActivity.
		return (MainActivity)m_Instance;
	}

	/** This build reports payments to PartyTrack. */
	public boolean IsUsePartyTrack() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalData_Path = getFilesDir().getPath();
		// mkdirs returns false when the folder already exists; the result is ignored so later
		// launches carry on.
		new File(LocalData_Path + "/tmp").mkdirs();

		mGLView = new GLSurfaceView(this);
		// The client version and config chooser must be set before setRenderer starts the render
		// thread, because GLSurfaceView rejects them afterwards.
		mGLView.setEGLContextClientVersion(2);
		mGLView.setEGLConfigChooser(new MainChooser());
		mGLView.setRenderer(new GLRenderer(this));
		setContentView(mGLView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mGLView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
	}
}
