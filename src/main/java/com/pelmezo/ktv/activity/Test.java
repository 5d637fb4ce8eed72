/*
 * An ActivityGroup that only shows the text layout when it is created.
 */
package com.pelmezo.ktv.activity;

import android.app.ActivityGroup;
import android.os.Bundle;

public class Test extends ActivityGroup{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text);
	}
}
