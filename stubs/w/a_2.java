// Stand-in for the push SDK's upload runtime, used by NotificationTask kind 1.
package w;

/**
 * The sink's failure.
 */
public final class a_2 extends Exception {
}
