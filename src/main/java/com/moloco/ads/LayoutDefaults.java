package com.moloco.ads;

import android.view.Gravity;
import android.widget.FrameLayout;

public interface LayoutDefaults {
	
	/**
	 * A single shared instance, centered with wrap_content. Interface fields are implicitly static
	 * final.
	 */
	FrameLayout.LayoutParams defaultLayoutParams =
      new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
          FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
}
