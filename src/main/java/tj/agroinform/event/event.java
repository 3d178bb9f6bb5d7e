/*
 * Declares the event class with no fields or methods, so it holds no data.
 */
package tj.agroinform.event;

public class event {
}
