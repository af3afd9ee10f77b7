/*
 * Looks up resource ids by name in the context's own package through Resources.getIdentifier, with
 * one thin wrapper per resource type.
 */
package com.alterio.autoupdate;

import android.content.Context;

/**
 * 按名字取资源 id，更新模块不直接引用应用的 R
 */
public class ResourceUtil {
	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getStringId(Context context, String name) {
		return getIdentifier(context, name, "string");
	}

	public static int getDrawableId(Context context, String name) {
		return getIdentifier(context, name, "drawable");
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	private static int getIdentifier(Context context, String name, String type) {
		// getIdentifier returns 0 when no resource has that name and type, so callers get 0 rather
		// than an exception.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
