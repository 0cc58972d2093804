/*
 * Keeps callbacks per string event id and calls them in the order they were added when that event
 * is emitted. Adding, removing and emitting share one concurrent map of concurrent queues. A
 * once-listener wraps a callback, removes itself on its first call, and can still be removed by
 * passing the original callback.
 */
package app.events;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

public class EventBus {

  public interface Callback
  {
    public void call(Object... params);
  }

  // Lock free linked lists
  private ConcurrentMap<String, ConcurrentLinkedQueue<Callback>> listeners = new ConcurrentHashMap<String, ConcurrentLinkedQueue<Callback>>();

  /**
   * Matching the wrapped callback lets removeListener cancel a once registration using the
   * original callback.
   */
  private static boolean isSameListener(Callback registered, Callback test)
  {
    return registered.equals(test)
        || (registered instanceof OnceListener
        && ((OnceListener)registered).listener.equals(test));
  }

  public EventBus emit(String eventId, Object... params)
  {
    ConcurrentLinkedQueue<Callback> eventListeners = this.listeners.get(eventId);

    // The queue iterator tolerates removals during the loop, such as a once-listener removing
    // itself.
    if(eventListeners != null)
      for(Callback callback : eventListeners)
        callback.call(params);

    return this;
  }

  public EventBus clearAll()
  {
    this.listeners.clear();
    return this;
  }

  public EventBus removeAll(String eventId)
  {
    this.listeners.remove(eventId);
    return this;
  }

  public EventBus removeListener(String eventId, Callback callback)
  {
    ConcurrentLinkedQueue<Callback> eventListeners = this.listeners.get(eventId);

    if(eventListeners != null)
    {
      for(Iterator<Callback> it = eventListeners.iterator(); it.hasNext();)
      {
        Callback registered = it.next();

        // Only the first match is removed, so a callback added twice stays registered once.
        if(isSameListener(registered, callback))
        {
          it.remove();
          break;
        }
      }
    }

    return this;
  }

  public EventBus addListener(String eventId, Callback callback)
  {
    // lazy get the listeners for the event
    ConcurrentLinkedQueue<Callback> eventListeners = this.listeners.get(eventId);
    if(eventListeners == null)
    {
      eventListeners = new ConcurrentLinkedQueue<Callback>();
      // If another thread stored a queue first, putIfAbsent returns it and that queue is used, so
      // no callback is lost.
      ConcurrentLinkedQueue<Callback> firstListeners = this.listeners.putIfAbsent(eventId, eventListeners);
      if(firstListeners != null)
        eventListeners = firstListeners;
    }

    eventListeners.add(callback);
    return this;
  }

  public EventBus addOnceListener(String eventId, Callback callback)
  {
    return addListener(eventId, new OnceListener(eventId, callback));
  }

  private class OnceListener implements Callback
  {
    public final String event;
    public final Callback listener;

    public OnceListener(String event, Callback listener)
    {
      this.event = event;
      this.listener = listener;
    }

    public void call(Object... params)
    {
      // Removing before the call keeps a nested emit of the same event from running this callback
      // again.
      removeListener(this.event, this);
      this.listener.call(params);
    }
  }
}
