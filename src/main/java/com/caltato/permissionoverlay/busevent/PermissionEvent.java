package com.caltato.permissionoverlay.busevent;

import java.util.ArrayList;

/** The answer to an overlay permission request: granted, or the permissions denied. */
public class PermissionEvent {
	private final boolean permission;
	private final ArrayList<String> deniedPermissions;

	public PermissionEvent(boolean permission, ArrayList<String> deniedPermissions) {
		this.permission = permission;
		this.deniedPermissions = deniedPermissions;
	}

	public boolean hasPermission() {
		return permission;
	}

	public ArrayList<String> getDeniedPermissions() {
		return deniedPermissions;
	}
}
