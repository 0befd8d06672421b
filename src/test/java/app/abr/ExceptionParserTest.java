/*
 * Checks the error codes ExceptionParser gives once MediaLibraryInitializer.initialize() has
 * registered its bundles, with each test initializing before it parses. Causes are looked through,
 * and setting the static VendorConfig.vendor to OKSUSU remaps the codes.
 */
package app.abr;

import static org.junit.Assert.assertEquals;

import com.lantalia.media.MediaLibraryInitializer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.SocketTimeoutException;

/** Error codes once the SDK is initialized as the player initializes it, with no download. */
@RunWith(RobolectricTestRunner.class)
public class ExceptionParserTest {

  @After
  public void resetVendor() {
    // The vendor is static and would otherwise carry the OKSUSU remapping into later tests.
    VendorConfig.vendor = null;
  }

  @Test
  public void theRegisteredBundlesGiveTheirCodes() {
    MediaLibraryInitializer.initialize();
    assertEquals(-110, ExceptionParser.parseException(new SocketTimeoutException()).errorCode);
    assertEquals(-1004, ExceptionParser.parseException(new IOException("reset")).errorCode);
    assertEquals(-101404, ExceptionParser.parseException(
        new HttpErrors.InvalidResponseCodeException(new HttpErrors.Response(404, "Not Found"))).errorCode);
    assertEquals(-1007, ExceptionParser.parseException(new ParserException("bad atom")).errorCode);
    assertEquals(-100859, ExceptionParser.parseException(new CodedIOException(-100859, "license")).errorCode);
  }

  @Test
  public void aCauseOfHigherPriorityWinsAndOksusuRemapsTheCode() {
    MediaLibraryInitializer.initialize();
    // The timeout is only the cause here, yet its -110 wins over anything the outer
    // IllegalStateException would give.
    assertEquals(-110, ExceptionParser.parseException(
        new IllegalStateException(new SocketTimeoutException())).errorCode);
    VendorConfig.vendor = VendorType.OKSUSU;
    // Under OKSUSU the same timeout that gave -110 gives -1016.
    assertEquals(-1016, ExceptionParser.parseException(new SocketTimeoutException()).errorCode);
    // A DNP error keeps its own code as the fallback, which the OKSUSU mapping puts first.
    assertEquals(-1210000, ExceptionParser.parseException(
        new DnpDataSource.DnpException(new IOException(), -1210000L)).errorCode);
  }
}
