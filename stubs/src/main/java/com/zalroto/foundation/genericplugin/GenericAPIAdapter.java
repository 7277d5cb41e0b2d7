/* Stand-in for the outside com.zalroto.foundation.genericplugin.GenericAPIAdapter (not shipped
 * with this project): the common base of the client APIs a Dispatcher serves (the connector's
 * own APIs and the generic plug-ins); the callers use no member of it. */
package com.zalroto.foundation.genericplugin;

public abstract class GenericAPIAdapter
{
}
