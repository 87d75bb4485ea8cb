/*
 * Pairs a source label with an integer priority. The static factories build the five preset
 * pairings, each from a matching constant.
 */
package cz.dorvezo.libsoftphone.account;

import android.support.annotation.NonNull;

public final class AccountNodeAttributes {

	/**
	 * Ascending order: defaults 0, provisioning 10, external provisioning 20, gui 40, system 100.
	 */
	public final static int PRIORITY_SYSTEM = 100;
	public final static int PRIORITY_GUI = 40;
	public final static int PRIORITY_EXTERNAL_PROVISIONING = 20;
	public final static int PRIORITY_PROVISIONING = 10;
	public final static int PRIORITY_DEFAULT = 0;

	@NonNull
	public String source;

	public int priority;

	/**
	 * Both fields are public and not final, so callers can change them after construction.
	 */
	public AccountNodeAttributes(@NonNull String source, int priority) {
		this.priority = priority;
		this.source = source;
	}

	/**
	 * Each factory call returns a new instance, so changing one result never affects another.
	 */
	public static AccountNodeAttributes system(){
		return new AccountNodeAttributes("system", PRIORITY_SYSTEM);
	}

	public static AccountNodeAttributes gui() {
		return new AccountNodeAttributes("gui", PRIORITY_GUI);
	}
	
	public static AccountNodeAttributes externalProvisioning() {
		return new AccountNodeAttributes("extProv", PRIORITY_EXTERNAL_PROVISIONING);
	}

	public static AccountNodeAttributes provisioning() {
		return new AccountNodeAttributes("provisioning", PRIORITY_PROVISIONING);
	}
	
	public static AccountNodeAttributes defaults() {
		return new AccountNodeAttributes("defaults", PRIORITY_DEFAULT);
	}
	
	
	
}
