package com.zalroto.DDServer;

/**
 * This command displays the server and data version.
 */

public class VersionCommand
    extends VersionStatsCommand
{
}
