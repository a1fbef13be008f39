/*
 * Wraps an activity's resources so that the lookup of the name "liteversion" fails, which makes
 * the subclasses run the code path taken when that identifier is absent. Session and Editor each
 * build the wrapper lazily and return the same instance on every later call.
 */
package com.siemens.smartclient;

import android.content.res.Resources;

/**
 * The screens as the full build runs them: the same resources without the "liteversion" bool, so
 * that tests begin behind the lite checks.
 */
public class FullBuild {

	static Resources withoutLite(final Resources r) {
		return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
			@Override
			public int getIdentifier(String name, String defType, String defPackage) {
				// Returning 0 is what getIdentifier reports for a missing resource, for any type
				// or package asked for under this name.
				return "liteversion".equals(name) ? 0 : super.getIdentifier(name, defType, defPackage);
			}
		};
	}

	public static class Session extends VncCanvasActivity {
		private Resources resources;

		@Override
		public Resources getResources() {
			// The wrapper is created on first use, and every later call returns that same
			// instance.
			if (resources == null) {
				resources = withoutLite(super.getResources());
			}
			return resources;
		}
	}

	public static class Editor extends EditConnectionActivity {
		private Resources resources;

		@Override
		public Resources getResources() {
			if (resources == null) {
				resources = withoutLite(super.getResources());
			}
			return resources;
		}
	}
}
