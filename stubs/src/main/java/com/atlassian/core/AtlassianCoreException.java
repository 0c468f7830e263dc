// Stand-in for the issue tracker host: a checked failure of the host's core.
package com.atlassian.core;

public class AtlassianCoreException extends Exception {
}
