/*
 * Holds fourteen one-shot countdowns indexed by id: startTimer stores now plus duration as a
 * deadline, and isRunning reports true until that deadline has passed, then clears the timer.
 */
package mk.mking;

public final class Timers
{
  public long[] times = null;
  public boolean[] active = null;

  public Timers() {
    init();
  }

  private void init()
  {
    this.times = new long[14];
    this.active = new boolean[14];
    for (int i = 0; i < 14; i++) {
      this.times[i] = 0L;
      this.active[i] = false;
    }
  }

  public final void startTimer(byte timerId, long durationMs) {
    // Ids 14 and above are ignored.
    if (timerId < 14) {
      this.times[timerId] = (System.currentTimeMillis() + durationMs);
      this.active[timerId] = true;
    }
  }

  public final boolean isRunning(byte timerId) {
    if (timerId >= 14)
      return false;
    if (!this.active[timerId])
      return false;
    // The strict comparison means a timer still counts as running at its exact deadline
    // millisecond.
    if (System.currentTimeMillis() > this.times[timerId]) {
      this.active[timerId] = false;
      return false;
    }
    return true;
  }
}
