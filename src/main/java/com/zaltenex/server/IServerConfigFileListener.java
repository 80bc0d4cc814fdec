package com.zaltenex.server;

/**
 * Told when a server configuration file changed: edited (its dirty state or verification errors) or saved.
 */
public interface IServerConfigFileListener {
	void onServerConfigFileUpdated(ServerConfigFile file);
}
