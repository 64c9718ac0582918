package dortatia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The peak meter of the library, as its demo window shows it. */
class PeakMeterTest {

  @Test
  void aHistoryOfOneOrNoneStillShowsTheNewestValue() {
    for (int size : new int[] {1, 0}) {
      PeakMeter meter = new PeakMeter();
      meter.setHistorySize(size);
      meter.setValue(50);
      assertEquals(50, meter.getPeakValue());
    }
  }
}
