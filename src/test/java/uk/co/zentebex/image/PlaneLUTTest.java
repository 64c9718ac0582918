package uk.co.zentebex.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import org.junit.jupiter.api.Test;

/** The colour a plane's sample gets from its normalisation range, for samples of more than 8 bits. */
class PlaneLUTTest {

  @Test
  void wideSamplesFindTheirPlaceOnTheRamp() {
    PlaneLUT ramp = new PlaneLUT(Color.black, Color.white, true, 0, 1000, 1.0);
    assertEquals(153, ramp.lookup(600) & 0xff, 1); // 255 * 600 / 1000
    assertEquals(Color.white.getRGB(), ramp.lookup(1000));

    // a range of no width is a step at its value
    PlaneLUT step = new PlaneLUT(Color.black, Color.white, true, 2000, 2000, 1.0);
    assertEquals(Color.black.getRGB(), step.lookup(1000));
    assertEquals(Color.white.getRGB(), step.lookup(2040));
  }
}
