/*
 * Decodes ViewResources' placeholder image through the application's resources and checks that it
 * gives a bitmap with a non-empty size.
 */
package app.audio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewResourcesTest {
  @Test
  public void placeholderImageDecodes() {
    Bitmap bitmap = BitmapFactory.decodeResource(
        RuntimeEnvironment.getApplication().getResources(), ViewResources.placeholderImageRes);
    assertNotNull(bitmap);
    // Both sides must be positive, so a bitmap that decodes but is empty fails.
    assertTrue(bitmap.getWidth() > 0 && bitmap.getHeight() > 0);
  }
}
