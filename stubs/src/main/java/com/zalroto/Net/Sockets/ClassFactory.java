/* Stand-in for the outside com.zalroto.Net.Sockets.ClassFactory (not shipped with this project):
 * the project only makes one and hands it to the Dispatcher; it asks nothing of it. */
package com.zalroto.Net.Sockets;

public class ClassFactory
{
}
