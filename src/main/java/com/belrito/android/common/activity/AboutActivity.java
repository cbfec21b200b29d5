/*
 * Shows the about layout. On tablets it first turns the activity window into a floating panel over
 * a half-dimmed background, sized to 80% of the display. The window is set up before the content
 * is inflated.
 */
package com.belrito.android.common.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class AboutActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ClientCommonApplication.setScreenshotFlags(this);
		
		if (ClientCommonApplication.getInstance().isTablet()) {
			final Window window = getWindow();
			final WindowManager wm = getWindowManager();
			window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			final WindowManager.LayoutParams params = window.getAttributes();
			// Keeps the panel fully opaque while the background behind it is dimmed by half.
			params.alpha = 1.0f;
			params.dimAmount = 0.5f;
			window.setAttributes(params);
			final Point size = new Point();

			wm.getDefaultDisplay().getSize(size);

			// Compound assignment narrows the float product back to int. For example, a 1920x1200
			// display becomes a 1536x960 panel.
			size.x*=0.8f;
			size.y*=0.8f;
			window.setLayout(size.x, size.y);
		}
		
		setContentView(R.layout.about);
		
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The toolbar up arrow behaves like back, and the call still falls through to the
		// superclass handler.
		if(item.getItemId() == android.R.id.home){
			this.onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
	


}
