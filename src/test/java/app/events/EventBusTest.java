/*
 * Exercises EventBus through chained calls that log into calls: plain listeners hear each emit of
 * their event, once listeners only the first, other events reach neither, and each removal drops
 * one matching registration, once listeners too, until removeAll clears the event.
 */
package app.events;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class EventBusTest {
  private final EventBus bus = new EventBus();
  private final List<String> calls = new ArrayList<>();

  private EventBus.Callback recorder(String name) {
    // Logs the recorder's name joined to the first parameter, so "x2" means listener x heard
    // emit("a", 2).
    return params -> calls.add(name + params[0]);
  }

  @Test
  public void emitReachesListenersAndOnceListenersOnlyOnce() {
    bus.addListener("a", recorder("x")).addOnceListener("a", recorder("once"));
    bus.emit("a", 1).emit("a", 2).emit("b", 3);
    assertEquals(List.of("x1", "once1", "x2"), calls);
  }

  @Test
  public void removalTakesOneMatchAndFindsWrappedOnceListeners() {
    EventBus.Callback twice = recorder("t");
    EventBus.Callback once = recorder("o");
    bus.addListener("a", twice).addListener("a", twice).addOnceListener("a", once);
    bus.removeListener("a", twice).removeListener("a", once).emit("a", 1);
    assertEquals(List.of("t1"), calls);
    bus.removeAll("a").emit("a", 2);
    assertEquals(List.of("t1"), calls);
  }
}
