/*
 * Exposes DataModel's build environment, whose enum ordinal serves as the platform number, so
 * reordering the constants changes that number.
 */
package com.galraro.android.delegate;

import com.galraro.android.data.BuildEnvironment;
import com.galraro.android.model.DataModel;

public abstract class PlatformDelegate {
	
	public static BuildEnvironment getBuildEnvironment() {
		return DataModel.buildEnvironment;
	}
	
	public static int getPlatform() {
		return getBuildEnvironment().ordinal();
	}

}
