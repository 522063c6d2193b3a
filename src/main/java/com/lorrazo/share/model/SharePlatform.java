/*
 * One share target, made of an internal name, a display label and an icon resource.
 */
package com.lorrazo.share.model;

public class SharePlatform {
	
	protected String name;
	protected String label;
	protected int iconRes;
	public int getIconRes() {
		return iconRes;
	}
	public SharePlatform(String name, String label, int iconRes) {
		this.name = name;
		this.label = label;
		this.iconRes = iconRes;
	}
	public String getName() {
		return name;
	}
	public String getLabel() {
		return label;
	}
	@Override
	public boolean equals(Object o) {
		if (o==this) return true;
		if (o instanceof SharePlatform) {
			SharePlatform p = ((SharePlatform)o);
		    return p.getName().equals(this.name);
		}
		return false;
	}
}
