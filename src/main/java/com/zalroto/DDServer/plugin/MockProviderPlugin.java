/*
 * Plugin for the mock provider whose hooks do nothing: configure has no settings to read, and
 * createProvider hands back no provider.
 */
package com.zalroto.DDServer.plugin;

import com.zalroto.DDServer.IPInfoProvider;
import com.zalroto.DDServer.IPInfoProviderFactory;
import com.zalroto.DDServer.License;

/**
 * {@link com.zalroto.DDServer.IPInfoProviderFactory.Plugin IPInfoProviderFactory.Plugin}
 * for the {@link MockProvider MockProvider}.
 */
public class MockProviderPlugin
    implements IPInfoProviderFactory.Plugin {


    //--------------------------------------------------------------------
    // plugin
    //--------------------------------------------------------------------

    public void configure() throws Exception {
        // not applicable
    }

    /**
     * Returns null for every name and license, so callers of this plugin never receive a provider
     * instance.
     */
    public IPInfoProvider createProvider (String pName, License pLicense) {
        return null;
    }
}
