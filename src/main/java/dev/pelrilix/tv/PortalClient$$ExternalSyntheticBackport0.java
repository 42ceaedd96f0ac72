/*
 * An empty public final class with no members.
 */
package dev.pelrilix.tv;

public final class PortalClient$$ExternalSyntheticBackport0 {
}
