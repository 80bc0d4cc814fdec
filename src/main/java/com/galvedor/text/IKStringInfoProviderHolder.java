package com.galvedor.text;

/**
 * Hands out the default KString info provider.
 */
public interface IKStringInfoProviderHolder {

	IKStringInfoProvider getKStringInfoProvider();
}
