/*
 * Defines an empty final class; instances carry no data and have no behaviour.
 */
package throwable;

public final class ReservedF {}
