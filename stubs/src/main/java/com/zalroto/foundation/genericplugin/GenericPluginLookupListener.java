/* Stand-in for the outside com.zalroto.foundation.genericplugin.GenericPluginLookupListener (not
 * shipped with this project): hears the lookups of a generic plug-in (the Accountant does). */
package com.zalroto.foundation.genericplugin;

import java.util.EventListener;

public interface GenericPluginLookupListener extends EventListener
{
	public void pluginLookup(GenericPluginLookupEvent evt);
}
