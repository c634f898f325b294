package borland.datastore;

import java.util.EventListener;

/**
 * A class in which instances of derived classes are used to link up event listeners.
 */

abstract class EventListenerChain {
  /**
   * The new link becomes the head and is returned; callers must keep the result.
   */
  static final EventListenerChain add(EventListenerChain head, EventListenerChain added) {
    if (head != null)
      added.setNext(head);
    return added;
  }

  static final EventListenerChain remove(EventListenerChain head, EventListener unwanted) {
    // Returns null when unwanted was the only link, and the head unchanged when it is absent.
    EventListenerChain previous = head;
    for (EventListenerChain current = head; current != null; current = current.getNext()) {
      // Listeners are compared by identity, not equals.
      if (current.getListener() == unwanted) {
        previous.setNext(current.getNext());
        if (current == head)
          return current.getNext(); // a new head
        else
          return head; // it didn't change
      }
      else
        previous = current;
    }
    return head; // it wasn't in the list.
  }

  public EventListenerChain find(EventListener wanted) {
    for (EventListenerChain current = this; current != null; current = current.getNext()) {
      if (current.getListener() == wanted)
        return current;
    }
    return null;
  }

  abstract EventListener getListener();

  abstract void setNext(EventListenerChain next);

  abstract EventListenerChain getNext();
}
