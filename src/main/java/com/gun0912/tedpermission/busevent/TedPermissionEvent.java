package com.gun0912.tedpermission.busevent;

import java.util.ArrayList;

/** The answer to a runtime permission request: granted, or the permissions denied. */
public class TedPermissionEvent {
	private final boolean permission;
	private final ArrayList<String> deniedPermissions;

	public TedPermissionEvent(boolean permission, ArrayList<String> deniedPermissions) {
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
