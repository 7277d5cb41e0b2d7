package com.zalroto.DDServer;

/**
 * This command displays the server statistics.
 */

public final class StatsCommand 
    extends VersionStatsCommand
{
}
