/*
 * Holds the on/off switches for features and plugins; the static checks read the shared
 * AppConfig.appSettings instance rather than any particular object. Both checks allow when no
 * settings are loaded or the key is absent. Otherwise a stored 0 means off and any other number
 * means on.
 */
package com.pelvevik.autorunmarket.bean;

import java.util.HashMap;

import com.pelvevik.autorunmarket.config.AppConfig;

public class AppSettings
{
	public boolean enabled;
	public HashMap<String, Integer> featureSwitches;
	public HashMap<String, Integer> pluginSwitches;
	public int retryCount;
	public int failCount;

	public AppSettings() {
		this.enabled = true;
		this.featureSwitches = new HashMap<String, Integer>();
		this.pluginSwitches = new HashMap<String, Integer>();
		this.retryCount = 0;
		this.failCount = 0;
	}

	/**
	 * Example: with featureSwitches {camera=0, backup=2}, camera gives false, backup gives true,
	 * and locate gives true because it is absent.
	 */
	public static boolean isFeatureEnabled(String key) {
		final AppSettings info = AppConfig.appSettings;
		if (info == null) {
			return isDefaultAllowed();
		}
		final HashMap<String, Integer> map = info.featureSwitches;
		if (map == null || !map.containsKey(key)) {
			return isAlwaysAllowed();
		}
		return map.get(key) != 0;
	}

	/**
	 * Same rules as isFeatureEnabled, applied to pluginSwitches.
	 */
	public static boolean isPluginEnabled(String key) {
		final AppSettings info = AppConfig.appSettings;
		if (info == null) {
			return isDefaultAllowed();
		}
		final HashMap<String, Integer> map = info.pluginSwitches;
		if (map == null || !map.containsKey(key)) {
			return isAlwaysAllowed();
		}
		return map.get(key) != 0;
	}

	/**
	 * Both fallbacks return true, so a switch that is unknown or not yet loaded counts as on.
	 */
	public static boolean isAlwaysAllowed() {
		return true;
	}

	public static boolean isDefaultAllowed() {
		return true;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public interface TabKeys
	{
		public static final String TAB_MARKET = "market";
		public static final String TAB_UPLOAD = "upload";
		public static final String TAB_SETTING = "setting";
		public static final String TAB_MORE = "more";
	}

	public interface FeatureKeys
	{
		public static final String KEY_NET_PROXY = "net_proxy";
		public static final String KEY_DEVICE_ASSIST = "device_assist";
		public static final String KEY_SET_ROOT = "set_root";
		public static final String KEY_FTP_DOWN = "ftp_down";
		public static final String KEY_PLUGIN = "plugin";
		public static final String KEY_CONTACT = "contact";
		public static final String KEY_SET_CAMERA = "set_camera";
		public static final String KEY_CAMERA = "camera";
		public static final String KEY_BACKUP = "backup";
		public static final String KEY_LOCATE = "locate";
		public static final String KEY_AUTO_RUN = "auto_run";
		public static final String KEY_GAME_PROTECT = "game_protect";
	}

	public interface SettingKeys
	{
		public static final String KEY_SETTING = "setting";
		public static final String KEY_AUTO_INPUT = "auto_input";
		public static final String KEY_STATUS_BAR = "status_bar";
		public static final String KEY_WATCH_DEVICE = "watch_device";
		public static final String KEY_SET_INPUT = "set_input";
		public static final String KEY_SET_RESOLUTION = "set_resolution";
	}
}
