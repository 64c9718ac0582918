/*
 * Checks that registering the persistence delegates once, before any encoder exists, lets a later
 * XMLEncoder write a Path2D.Double that XMLDecoder reads back with the same bounds.
 */
package dortatia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.Path2D;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/** The persistence delegates that save shapes with the bean encoder. */
class PersistenceDelegatesRegisterTest {

  @Test
  void delegatesRegisteredOnceServeAnEncoderMadeLater() {
    // Registration happens before the encoder is built, so the delegates must outlive any one
    // encoder instance.
    PersistenceDelegatesRegister.registerAllPersistenceDelegates();
    Path2D.Double path = new Path2D.Double();
    path.moveTo(1, 2);
    path.lineTo(30, 40);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try (XMLEncoder encoder = new XMLEncoder(bos)) {
      encoder.writeObject(path);
    }
    try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(bos.toByteArray()))) {
      // Bounds are compared because Path2D does not override equals; the path from (1,2) to
      // (30,40) has bounds x 1, y 2, width 29, height 38.
      assertEquals(path.getBounds2D(), ((Path2D.Double) decoder.readObject()).getBounds2D());
    }
  }
}
