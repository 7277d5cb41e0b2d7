/* Stand-in for the outside com.zalroto.Common.LPTTypeConstants (not shipped with this project):
 * GPFType implements it; the project's code uses none of its constants, so it stays empty. */
package com.zalroto.Common;

public interface LPTTypeConstants
{
}
