package me.pplay.thirdpayplugin.service;

/**
 * Passed to PluginService.platEx to receive a command code and a payload.
 */
public interface PluginCallBack {
	void result( int cmd, Object obj ) ;
}
